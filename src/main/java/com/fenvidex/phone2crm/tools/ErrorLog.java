package com.fenvidex.phone2crm.tools;

/**
 * Последняя ошибка обращения к CRM (одна на процесс)
 */
public class ErrorLog {
    private static int code = 0;
    private static String message = "";
    private static String details = "";
    private static String field = "";

    public static synchronized void clear() {
        code = 0;
        message = "";
        details = "";
        field = "";
    }

    public static synchronized boolean isError() {
        return message.length() > 0;
    }

    public static synchronized void set(int code, String message, String details) {
        set(code, message, details, "");
    }

    // field - поле авторизации, к которому относится ошибка
    public static synchronized void set(int code, String message, String details, String field) {
        ErrorLog.code = code;
        ErrorLog.message = message == null ? "" : message;
        ErrorLog.details = details == null ? "" : details;
        ErrorLog.field = field == null ? "" : field;
    }

    public static synchronized String get() {
        return message;
    }

    public static synchronized int getCode() {
        return code;
    }

    public static synchronized String getField() {
        return field;
    }
}
