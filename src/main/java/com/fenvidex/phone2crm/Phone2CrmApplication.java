/*
 * Process entry point. onCreate stores the application as a static context, then initializes
 * preferences, the database manager, CRM data and the server configuration in that order.
 * getAppContext returns null until then. getDefaultTracker creates one analytics tracker on first
 * use and shares it with every caller.
 */
package com.fenvidex.phone2crm;

import android.app.Application;
import android.content.Context;

import com.fenvidex.phone2crm.tools.ServerConfiguration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class Phone2CrmApplication extends Application {
    private static final String TRACKING_ID = "UA-000000-1";
    private static Context appContext = null;
    private Tracker mTracker;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Prefs.initializeInstance(this);
        DBManager.initializeInstance(new DB(this));
        new CrmData(this, getResources().getBoolean(R.bool.isMultiCrm));
        new ServerConfiguration(this).refreshSet(false);
    }

    public synchronized Tracker getDefaultTracker() {
        // Because the method is synchronized, two threads asking at once still get the same single
        // tracker.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
