/*
 * Runs on each broadcast it receives and does nothing while the device is offline. When online, it
 * clears the unsaved-records flag, logging once if the flag was set, and queues work for
 * LineService.
 */
package com.fenvidex.phone2crm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvidex.phone2crm.LineService;
import com.fenvidex.phone2crm.Prefs;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

/**
 * Будится будильником LineService (раз в минуту) и сменой сети:
 * при наличии сети отправляет очередь записей через LineService.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "NetworkChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Utils.isOnline(context))
            return;
        if (Prefs.getPrefsPtr().getUnsavedRecordsCheck()) {
            Log.d(LOG_TAG, "onReceive; online again, records were left unsaved", 5);
            // Clearing the flag here means the log line appears only on the first online broadcast
            // after the flag was set.
            Prefs.getPrefsPtr().setUnsavedRecordsCheck(false);
        }
        // Work is queued even when the flag was already false, so each broadcast received while
        // online starts one LineService job.
        LineService.enqueueWork(context, new Intent(context, LineService.class));
    }
}
