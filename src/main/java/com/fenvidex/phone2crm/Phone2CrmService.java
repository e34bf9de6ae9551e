/*
 * Runs as a foreground service that watches the phone state and, when logSMS is on, the SMS store.
 * When a call ends, or a newer SMS row appears, the newest call-log or SMS row is read and passed
 * to LogCallEvent. LogCallEvent picks the number's rule, or the general "rule" preference.
 * Depending on the rule it does nothing, saves the call to the CRM in SaveCallTask, or opens
 * CreateCallLogActivity or DialogActivity. lastCallId and lastSmsId hold the newest row already
 * handled, so each row is processed once.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Следит за звонками (и SMS при включенном logSMS) и по правилу номера
 * спрашивает, открывает экран записи, ничего не делает или сохраняет звонок в CRM сам.
 */
public class Phone2CrmService extends Service {
    private static final String LOG_TAG = "Phone2CrmService";
    private static final String CHANNEL_ID = "phone2crm_service";
    private static final int NOTIFICATION_ID = 1002;
    // журнал звонков пишется чуть позже окончания звонка
    static final long CALL_LOG_DELAY_MS = 1500;
    static final Uri SMS_URI = Uri.parse("content://sms");
    // правила: 0 - не спрашивать, 1 - спрашивать, 2 - не сохранять, 3 - сохранять автоматически
    static final int RULE_NEVER_ASK = 0;
    static final int RULE_NEVER_SAVE = 2;
    static final int RULE_SAVE_AUTOMATICALLY = 3;
    /**
     * Marks "no per-number rule found". It differs from every rule value and from -1, which
     * getPrefsIntByKey returns for an unset "rule".
     */
    private static final int NO_RULE = -10;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while the service is
     * not running.
     */
    private static Phone2CrmService instance = null;
    /**
     * Main-looper handler: delays the call-log check and delivers the SMS observer's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastCallId = -1;
    private long lastSmsId = -1;
    /**
     * Previous call state, so that only a change from ringing or off-hook to idle counts as the
     * end of a call.
     */
    private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    private ContentObserver smsObserver = null;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // The call log is written shortly after the phone goes idle, so the check is delayed
            // by CALL_LOG_DELAY_MS. An idle event that follows another idle event is ignored.
            if (state == TelephonyManager.CALL_STATE_IDLE && lastCallState != TelephonyManager.CALL_STATE_IDLE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkNewCall();
                    }
                }, CALL_LOG_DELAY_MS);
            }
            lastCallState = state;
        }
    };

    public static Phone2CrmService getInstance() {
        return instance;
    }

    /**
     * From Android O on, the service must be started with startForegroundService, and onCreate
     * then calls startForeground. Calling this again while running delivers a new onStartCommand,
     * which rereads logSMS.
     */
    public static void startServiceOrUpdate(Context context) {
        Intent intent = new Intent(context, Phone2CrmService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .build();
        // Called in onCreate so the foreground requirement of startForegroundService is met right
        // after the start.
        startForeground(NOTIFICATION_ID, notification);
        // Records the newest existing call so that calls made before the service started are not
        // logged.
        lastCallId = newestId(CallLog.Calls.CONTENT_URI, Manifest.permission.READ_CALL_LOG);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        Log.d(LOG_TAG, "onCreate", 5);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // настройка logSMS могла измениться
        boolean logSms = Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false);
        // The observer is registered only when logSMS is on and none exists, and removed only when
        // logSMS is off, so repeated starts never register it twice.
        if (logSms && smsObserver == null) {
            // Takes the newest SMS as the baseline, so older messages are not logged when logging
            // is switched on.
            lastSmsId = newestId(SMS_URI, Manifest.permission.READ_SMS);
            smsObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    checkNewSms();
                }
            };
            getContentResolver().registerContentObserver(SMS_URI, true, smsObserver);
        } else if (!logSms && smsObserver != null) {
            getContentResolver().unregisterContentObserver(smsObserver);
            smsObserver = null;
        }
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (smsObserver != null)
            getContentResolver().unregisterContentObserver(smsObserver);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the largest _id at the uri, or -1 when the permission is missing, the query returns
     * null or the table is empty.
     */
    private long newestId(Uri uri, String permission) {
        if (!granted(permission))
            return -1;
        long id = -1;
        Cursor c = getContentResolver().query(uri, new String[]{"_id"}, null, null, "_id DESC");
        if (c != null) {
            if (c.moveToFirst())
                id = c.getLong(0);
            c.close();
        }
        return id;
    }

    // новейшая запись журнала звонков, один раз (как FaqFragment.logCalls)
    void checkNewCall() {
        if (!granted(Manifest.permission.READ_CALL_LOG))
            return;
        String[] projection = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
                CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE};
        Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, "_ID DESC");
        if (c == null)
            return;
        // Only the newest row is read, and only when its id differs from the last one handled.
        if (c.moveToFirst() && c.getLong(0) != lastCallId) {
            lastCallId = c.getLong(0);
            // Maps the projection order: id, number, date, duration, type, cached name, number
            // label, number type; there is no prefix and no message body for a call.
            LogCallEvent(lastCallId, c.getString(1), "", c.getLong(2), c.getLong(3), c.getInt(4),
                    c.getString(5), c.getString(6), c.getInt(7), false, "");
        }
        c.close();
    }

    void checkNewSms() {
        if (!granted(Manifest.permission.READ_SMS))
            return;
        Cursor c = getContentResolver().query(SMS_URI, new String[]{"_id", "address", "date", "type", "body"},
                null, null, "_id DESC");
        if (c == null)
            return;
        // An SMS is handled only when its id is greater than the last one handled.
        if (c.moveToFirst() && c.getLong(0) > lastSmsId) {
            lastSmsId = c.getLong(0);
            // Messages carry no duration and no number label; the SMS "type" column goes into the
            // type parameter and the body is passed as messageBody.
            LogCallEvent(lastSmsId, c.getString(1), "", c.getLong(2), 0, c.getInt(3), null, "", 0, true, c.getString(4));
        }
        c.close();
    }

    /**
     * Звонок (сообщение) закончен: правило номера, иначе общее правило
     */
    public void LogCallEvent(long id, String number, String preFix, long date, long duration, int type, String name,
                             String numberLabel, int numberType, boolean isMessage, String messageBody) {
        int rule = NO_RULE;
        // With GlobalRule on, per-number rules are skipped and only the general "rule" preference
        // applies.
        if (!Prefs.getPrefsPtr().getPrefsBoolByKey("GlobalRule", false))
            rule = DBManager.getInfoFromRulesForNumber(null,
                    TextUtils.isEmpty(number) || number.startsWith("-") ? "0000000" : number, name, true);
        // Example: no per-number rule and "rule" never saved gives -1, which the switch sends to
        // the default case and DialogActivity.
        if (rule == NO_RULE)
            rule = Prefs.getPrefsPtr().getPrefsIntByKey("rule");
        Log.d(LOG_TAG, "LogCallEvent; id = " + id + " rule = " + rule, 5);

        ContactInfo ci = new ContactInfo();
        ci.Set(id, 0, number, name, preFix, date, duration, type, messageBody, isMessage, "");
        ci.callHistoryId = id;
        ci.callHistoryName = name;
        switch (rule) {
            case RULE_NEVER_SAVE:
                break;
            case RULE_SAVE_AUTOMATICALLY:
                // Outside debug mode, automatic saving requires a current subscription; otherwise
                // the call is only logged as not saved.
                if (!Utils.isDebugMode(this) && Prefs.getPrefsPtr().needGetSubscription())
                    Log.d(LOG_TAG, "LogCallEvent; no subscription, not saved", 5);
                else
                    new SaveCallTask(this, ci).execute();
                break;
            case RULE_NEVER_ASK:
                startActivity(callIntent(CreateCallLogActivity.class, ci));
                break;
            default:
                // The default case covers rule 1, the unset -1 and any other value: the user is
                // asked through DialogActivity.
                startActivity(callIntent(DialogActivity.class, ci));
                break;
        }
    }

    private Intent callIntent(Class<?> cls, ContactInfo ci) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service; the
        // extra keys must match those the opened activities read.
        return new Intent(this, cls)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("phone", ci.number)
                .putExtra("name", ci.name)
                .putExtra("callHistoryName", ci.callHistoryName)
                .putExtra("date", ci.date)
                .putExtra("duration", ci.duration)
                .putExtra("directionType", ci.directionType)
                .putExtra("callHistoryId", ci.callHistoryId)
                .putExtra("messsageBody", ci.description)
                .putExtra("isMessage", ci.isMessage);
    }

    /**
     * Сохранение без вопросов: контакт находится в CRM по номеру (или создается),
     * звонок ставится в очередь records как по кнопке Create.
     */
    private static class SaveCallTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final ContactInfo ci;

        SaveCallTask(Context context, ContactInfo ci) {
            // Keeps the application context, so the task does not keep the service alive after it
            // is destroyed.
            this.context = context.getApplicationContext();
            this.ci = ci;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONArray found = CrmData.getConfigureCRM().searchObjectEvent(context,
                        Utils.getStringForPathSearch(ci.number), true);
                // The first search match is used; its "Id" and "Name" become the contact of the
                // call.
                if (found != null && found.length() > 0) {
                    JSONObject contact = found.getJSONObject(0);
                    ci.crmId = contact.getString("Id");
                    ci.name = contact.getString("Name");
                    ci.accountType = 1;
                } else {
                    // Without a name, the number itself becomes the first name of the new contact.
                    ci.firstName = TextUtils.isEmpty(ci.name) ? ci.number : ci.name;
                    ci.lastName = "";
                    // An "accountKey" of 0 gives account type 0; any other value, including an
                    // unset -1, gives 1.
                    ci.accountType = Prefs.getPrefsPtr().getPrefsIntByKey("accountKey") == 0 ? 0 : 1;
                    // A reply that is not JSON or lacks "id" or "name" throws, and the task
                    // returns false.
                    JSONObject created = new JSONObject(CrmData.getConfigureCRM().createContactInCrm(context, ci));
                    ci.crmId = created.getString("id");
                    ci.name = created.getString("name");
                }
                return true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "SaveCallTask E: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean found) {
            // found is true only when a contact was found or created and crmId has been set.
            if (!found) {
                Toast.makeText(context, R.string.call_log_creating_error, Toast.LENGTH_LONG).show();
                return;
            }
            // Queues the upload with the call-history id and the contact JSON, records the call in
            // the local calls table, then starts LineService.
            Intent intent = new Intent(context, BackgroundServiceJobIntent.class).setAction("3")
                    .putExtra("history_id", String.valueOf(ci.callHistoryId))
                    .putExtra("type", 4)
                    .putExtra("contactInfo", ci.getJson().toString());
            BackgroundServiceJobIntent.enqueueWork(context, intent);
            CreateCallLogActivity.logToLocalDB(ci, "call");
            LineService.enqueueWork(context, new Intent(context, LineService.class));
        }
    }
}
