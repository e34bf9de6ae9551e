/*
 * Logs and reports an app upgrade once per process. A package-replaced broadcast for another
 * package is ignored; any other broadcast passes through. The first broadcast that passes logs the
 * build version and sends an "Update App" statistic through Prefs with the application's default
 * tracker. Any exception is caught and logged, so none reaches the system.
 */
package com.fenvidex.phone2crm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.Tracker;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.Prefs;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;

public class UpgradeBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "UpgradeBroadcastReceiver ";
    /**
     * Static, so once set it stays true for the life of the process, and later broadcasts only
     * log.
     */
    static boolean lunched = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(LOG_TAG, "onReceive() ; " + lunched, 5);

            if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                // Check the URI of the app package, which is available in the intent
                Uri uri = intent.getData();
                // For a package URI, the scheme-specific part is the package name, so it can be
                // compared with this app's package name.
                String appName = uri.getSchemeSpecificPart();
                if (!appName.equals(context.getPackageName())) {
                    return;
                }
            }

            if (!lunched) {
                Log.d(LOG_TAG, "onReceive() CRM app was upgraded; Build = " + context.getString(R.string.about_version), 5);
                lunched = true;
                Tracker mTracker = ((Phone2CrmApplication) Phone2CrmApplication.getAppContext()).getDefaultTracker();
                Prefs.getPrefsPtr().sendStatistic(mTracker, "Update App", "Updating App", null, 1L);
            }
        }catch (Exception e){
            Log.e(LOG_TAG, "onReceive() Error - " + e.getMessage(), 5);
        }
    }
}
