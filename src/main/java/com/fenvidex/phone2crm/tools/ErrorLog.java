package com.fenvidex.phone2crm.tools;

/**
 * Последняя ошибка обращения к CRM (одна на процесс)
 */
public class ErrorLog {
    private static String message = "";
    private static String field = "";

    public static synchronized void clear() {
        message = "";
        field = "";
    }

    public static synchronized boolean isError() {
        return message.length() > 0;
    }

    public static synchronized void set(int code, String message, String details) {
        set(code, message, details, "");
    }

    // code, details - код HTTP и подробности, как их передает ConfigureCRM; field - поле авторизации, к которому относится ошибка
    public static synchronized void set(int code, String message, String details, String field) {
        ErrorLog.message = message == null ? "" : message;
        ErrorLog.field = field == null ? "" : field;
    }

    public static synchronized String get() {
        return message;
    }

    public static synchronized String getField() {
        return field;
    }
}
