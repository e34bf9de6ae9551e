/*
 * Pushes locally stored records that are not yet sent (status 0) to BackgroundServiceJobIntent,
 * then keeps a repeating alarm that wakes NetworkChangeReceiver. Work arrives through the static
 * enqueueWork, and onHandleWork runs it on the JobIntentService worker thread. When the device is
 * online, sendUnsavedCalls turns each pending row into its own BackgroundServiceJobIntent job, and
 * the alarm is then rescheduled. When offline, only the alarm is scheduled and a flag is set in
 * Prefs. scheduleAlarm and cancelAlarm build matching PendingIntents, so a cancel removes the
 * alarm that a schedule created.
 */
package com.fenvidex.phone2crm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.fenvidex.phone2crm.receivers.NetworkChangeReceiver;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

public class LineService extends JobIntentService {
    private final int LABEL_ABOUT_CALL_DATA_SAVED = 0;
    /**
     * JobIntentService expects every enqueue for this service class to use the same job id.
     */
    static final int JOB_ID = 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
    }

    public static void enqueueWork(Context context, Intent work) {
            Log.d(LOG_TAG,"enqueueWork");
            // Delegates to JobIntentService with this class and JOB_ID, so each intent is queued
            // and handled one at a time by onHandleWork.
            enqueueWork(context, LineService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null) {
            if (Utils.isOnline(this)) {

                Log.d(LOG_TAG, "onHandleIntent");
                sendUnsavedCalls();

                scheduleAlarm();
            } else {
                // The alarm is scheduled in both branches, so the receiver keeps waking up
                // whatever the network state. The Prefs flag records that unsent records may still
                // be waiting.
                scheduleAlarm();
                Prefs.getPrefsPtr().setUnsavedRecordsCheck(true);
            }
        }
    }



    final String TAG = LOG_TAG;

    // Wakes NetworkChangeReceiver about once a minute
    public void scheduleAlarm() {

        Intent intent = new Intent(getApplicationContext(), NetworkChangeReceiver.class);

        // Request code 12345 with FLAG_UPDATE_CURRENT gives back the same PendingIntent on every
        // call, so AlarmManager replaces the earlier alarm instead of adding a second one.
        final PendingIntent pIntent = PendingIntent.getBroadcast(this, 12345, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        long firstMillis = System.currentTimeMillis(); 


        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP wakes the device, with the first run at the current time and then about every
        // 60 * 1000 = 60000 ms. Because the alarm is inexact, the system may shift and batch the
        // runs.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis,
                60 * 1000, pIntent);
    }


    public void cancelAlarm() {

        Intent intent = new Intent(getApplicationContext(), NetworkChangeReceiver.class);
        // The intent and request code must match scheduleAlarm exactly, or the PendingIntent would
        // not match and cancel would leave the alarm in place.
        final PendingIntent pIntent = PendingIntent.getBroadcast(this, 12345, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
    }

    private boolean sendUnsavedCalls() {
        Log.d(LOG_TAG, "sendUnsavedCalls start");


        // The query reads only status 0 rows, highest type first. Columns are 0 _id, 1 path, 2
        // type, 3 destination, and the switch below reads them by these indexes.
        Cursor c = DBManager.getInstance().openDatabase()
                .rawQuery("select _id,path,type,destination from records where status=0 ORDER BY type DESC", null);


        // Maps the voice cloud preference to the action used for recording jobs: "googledrive"
        // gives "1", "ftp" gives "2", "crm" gives "5". Any other preference keeps the initial
        // value.
        String voiceCloud = "";
        if (Prefs.getPrefsPtr().getVoiceCloud().equals("googledrive")) {
            Log.d(LOG_TAG, "sendUnsavedCalls to googledrive");
            voiceCloud = "1";
        }
        else if (Prefs.getPrefsPtr().getVoiceCloud().equals("ftp")) {
            Log.d(LOG_TAG, "sendUnsavedCalls to ftp");
            voiceCloud = "2";
        }
        else if (Prefs.getPrefsPtr().getVoiceCloud().equals("crm")) {
            Log.d(LOG_TAG, "sendUnsavedCalls to crm");
            voiceCloud = "5";
        }

        int numRows = c.getCount();

        // The dump goes to the log only. dumpCursorToString restores the cursor position
        // afterwards, so the loop below still starts before the first row.
        String resultData = DatabaseUtils.dumpCursorToString(c);
        Log.d("cursornewdump", resultData);


        while (c.moveToNext()) {

            String type;
            type = c.getString(2) ;

            int id = c.getInt(0);
            Intent actionIntent = new Intent();

            // Types "3" and "4" send the path column as JSON with the destination as contactInfo
            // under action "4". Types "0" and "1" send the file path with action voiceCloud. Other
            // types are skipped and keep status 0.
            switch (type) {
                case "3":
                    String number = c.getString(3);
                    String json = c.getString(1);
                    Intent i = new Intent(this, BackgroundServiceJobIntent.class)
                            .putExtra("jo", json)
                            .putExtra("contactInfo", number)
                            .putExtra("id", id)
                            .setAction("4");
                    BackgroundServiceJobIntent.enqueueWork(getApplicationContext(),i);
                    break;
                case "0":
                    actionIntent = new Intent(getApplicationContext(),BackgroundServiceJobIntent.class)
                    .putExtra("history_id", c.getString(0))
                    .putExtra("id", id)
                    .putExtra("path", c.getString(1));
                    actionIntent.setAction(voiceCloud);
                    BackgroundServiceJobIntent.enqueueWork(getApplicationContext(),actionIntent);
                    break;
                case "4":
                    number = c.getString(3);
                    json = c.getString(1);
                    Intent sms_intent = new Intent(this, BackgroundServiceJobIntent.class)
                            .putExtra("jo", json)
                            .putExtra("contactInfo", number)
                            .putExtra("id", id)
                            .setAction("4");
                    BackgroundServiceJobIntent.enqueueWork(this, sms_intent);
                    break;
                case "1":
                    actionIntent = new Intent(getApplicationContext(),BackgroundServiceJobIntent.class)
                    .putExtra("history_id", c.getString(0))
                    .putExtra("id", id)
                    .putExtra("path", c.getString(1));
                    actionIntent.setAction(voiceCloud);
                    BackgroundServiceJobIntent.enqueueWork(getApplicationContext(),actionIntent);
                    break;
                default:
                    break;
            }

        }

        // The cursor and the DBManager database opened at the start are both released here before
        // returning.
        if (c != null) {
            c.close();
            DBManager.getInstance().closeDatabase();
            return false;
        }

        

        c.close();
        DBManager.getInstance().closeDatabase();
        return true;
    }


    private static final String LOG_TAG = "LineService";

}
