package com.fenvidex.phone2crm;

public class Constants {
    // искать фото контактов для списка звонков
    public static final boolean USE_PHOTO = false;
    // CRM, в которые запись загружается как файл самой CRM
    public static final String[] CRM_FILE_TO_UPLOAD = {};
    // ключ настройки: прикладывать логи к письму в поддержку
    public static final String SEND_WITH_LOGS = "sendWithLogs";
}
