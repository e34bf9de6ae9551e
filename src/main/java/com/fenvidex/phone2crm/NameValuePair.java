package com.fenvidex.phone2crm;

/**
 * Имя и значение: параметр, заголовок или cookie запроса RestClient
 */
public class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
