/*
 * Wraps the "Prefs" SharedPreferences in one shared instance, which initializeInstance creates
 * from the application context and getPrefsPtr returns. Typed getters and setters read and write
 * single keys, and grouped wrappers cover rules, record storage and FTP, and subscription. A few
 * helpers go beyond preferences: checking CRM login, querying the local calls table and resolving
 * field names from string resources.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;

import com.fenvidex.phone2crm.structure.SubscriptionInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;
import com.google.android.gms.analytics.Tracker;

/**
 * Настройки приложения (SharedPreferences "Prefs").
 * Инициализируется в Phone2CrmApplication.
 */
public class Prefs {
    private static final String LOG_TAG = "Prefs";
    public static final String PREFS_NAME = "Prefs";
    private static final String SUPPORT_EMAIL = "support@appmaker.example";

    /**
     * Created once by initializeInstance and never replaced; getPrefsPtr throws until it exists.
     */
    private static Prefs instance;
    private final Context context;
    private final SharedPreferences prefs;

    private Prefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            // Only the first call creates the instance, and it holds the application context
            // rather than the caller's, so later calls change nothing.
            instance = new Prefs(context.getApplicationContext());
        }
    }

    public static synchronized Prefs getPrefsPtr() {
        if (instance == null) {
            throw new IllegalStateException(Prefs.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    //*** общие методы ****************************************************************************
    public String getPrefsByKey(String key) {
        // Missing keys read as "", so callers cannot tell a missing key from a stored empty
        // string.
        return prefs.getString(key, "");
    }

    public boolean getPrefsBoolByKey(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getPrefsIntByKey(String key) {
        // A missing int reads as -1, which callers such as the service treat as "not set".
        return prefs.getInt(key, -1);
    }

    public long getLongPrefsByKey(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void savePrefsByKey(String key, String value) {
        // apply() writes to disk in the background, but the new value can be read at once through
        // this SharedPreferences object.
        prefs.edit().putString(key, value).apply();
    }

    public void savePrefsByKey(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void savePrefsByKey(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void savePrefsByKey(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    //*** правила ********************************************************************************
    // 0 - Never ask; 1 - Ask every time; 2 - Never save; 3 - Save automatically
    public void saveRules(int rule) {
        savePrefsByKey("rule", rule);
    }

    public void saveRateRules(boolean rateLater) {
        savePrefsByKey("rateLater", rateLater);
    }

    public void setUnsavedRecordsCheck(boolean check) {
        savePrefsByKey("unsavedRecordsCheck", check);
    }

    public boolean getUnsavedRecordsCheck() {
        return getPrefsBoolByKey("unsavedRecordsCheck", false);
    }

    //*** облако для записей *********************************************************************
    public String getVoiceCloud() {
        return getPrefsByKey("voiceCloud");
    }

    public void setVoiceCloud(String cloud) {
        savePrefsByKey("voiceCloud", cloud);
    }

    public String getGoogleDriveAccount() {
        return getPrefsByKey("accountName");
    }

    public boolean getFtp() {
        return getPrefsBoolByKey("ftp", false);
    }

    public void setFtp(boolean ftp) {
        savePrefsByKey("ftp", ftp);
    }

    public String getFtpIp() {
        return getPrefsByKey("ftpIp");
    }

    public void setFtpIp(String ip) {
        savePrefsByKey("ftpIp", ip);
    }

    public String getFtpPort() {
        return getPrefsByKey("ftpPort");
    }

    public void setFtpPort(String port) {
        savePrefsByKey("ftpPort", port);
    }

    public String getFtpLogin() {
        return getPrefsByKey("ftpLogin");
    }

    public void setFtpLogin(String login) {
        savePrefsByKey("ftpLogin", login);
    }

    public String getFtpPassword() {
        return getPrefsByKey("ftpPassword");
    }

    public void setFtpPassword(String password) {
        savePrefsByKey("ftpPassword", password);
    }

    public String getFtpFolder() {
        return getPrefsByKey("ftpFolder");
    }

    public void setFtpFolder(String folder) {
        savePrefsByKey("ftpFolder", folder);
    }

    public boolean getDeleteAfterUpload() {
        return getPrefsBoolByKey("deleteAfterUpload", false);
    }

    public void setDeleteAfterUpload(boolean delete) {
        savePrefsByKey("deleteAfterUpload", delete);
    }

    // true - основная память, false - SD карта
    public boolean getSaveFolder() {
        // Defaults to true, main memory, when the key was never saved.
        return getPrefsBoolByKey("saveFolder", true);
    }

    public void setSaveFolder(boolean mainMemory) {
        savePrefsByKey("saveFolder", mainMemory);
    }

    public boolean isDynamicsGP() {
        return getPrefsBoolByKey("dynamicsGP", false);
    }

    public void setDynamicsGP(boolean gp) {
        savePrefsByKey("dynamicsGP", gp);
    }

    //*** подписка *******************************************************************************
    // нужна подписка: оплаченной нет или ее срок истек
    public boolean needGetSubscription() {
        // An unsaved expiry reads as 0, which is always in the past, so a fresh install needs a
        // subscription. Example: expiry in ms 1000 with current time 2000 gives true.
        return getLongPrefsByKey("subscriptionExpiresMs", 0L) < System.currentTimeMillis();
    }

    public String getSubscriptionExpires() {
        return getPrefsByKey("subscriptionExpires");
    }

    // подписка, о которой сообщил сервис оплаты
    public void setSubscription(SubscriptionInfo info) {
        savePrefsByKey("subscriptionSku", info.getmSubscriptionSku());
        savePrefsByKey("subscriptionStartMs", info.getlDate());
        savePrefsByKey("subscriptionExpiresMs", info.getExpiresDate().getTime());
        // Stores the expiry again as text in the device's default date format, so
        // getSubscriptionExpires can return it as it is.
        savePrefsByKey("subscriptionExpires", DateFormat.getDateInstance().format(info.getExpiresDate()));
        savePrefsByKey("subscriptionAutoRenew", info.ismAutoRenewEnabled());
    }

    public String getEmailLog() {
        return SUPPORT_EMAIL;
    }

    /**
     * true - CRM авторизована; иначе открывает вход в CRM
     */
    public boolean isAuthAndRequestIfNeed() {
        if (CrmData.isLogged())
            return true;
        android.widget.Toast.makeText(context, R.string.need_login, android.widget.Toast.LENGTH_LONG).show();
        // context is the application context, so the activity can only be started with
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(new android.content.Intent(context, AuthActivity.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        return false;
    }

    /**
     * Сохранен ли звонок (сообщение) в CRM: строка в таблице calls
     */
    public boolean isSavedInLocalDB(long id, String storageType) {
        boolean result = false;
        // Each openDatabase is paired with closeDatabase in finally, even when the query throws.
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            Cursor cursor = db.rawQuery("select _id from calls where phone_id = ? and storageType = ?",
                    new String[]{String.valueOf(id), storageType});
            // Saved means any calls row has this phone_id and storageType; errors are logged and
            // reported as false.
            result = cursor.moveToFirst();
            cursor.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "isSavedInLocalDB E: " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * Название поля по его типу (field_type из log_set / save_set)
     */
    public String getNameFieldWithType(String fieldType) {
        if (fieldType == null)
            return "";
        // Looks up the string resource named "field_" plus the type, for example "url" gives
        // field_url; an unknown type gives 0 and "".
        int id = context.getResources().getIdentifier("field_" + fieldType, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public void sendStatistic(Tracker tracker, String screen, String category, String action, long value) {
        // The screen name is set only for a non-empty screen, and the event is sent either way
        // with a null label.
        if (tracker != null && !android.text.TextUtils.isEmpty(screen))
            tracker.setScreenName(screen);
        Utils.sendStatistic(tracker, category, action, null, value);
    }
}
