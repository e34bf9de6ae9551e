/*
 * Base activity that, on creation, reports the screen to the application's analytics tracker,
 * starts and binds the AppCoins wallet billing service, and loads an icon font. The anonymous
 * service connection stores the billing interface in mService once it is bound. When no wallet is
 * installed, a stub binder is handed straight to that connection instead of binding. Analytics
 * activity start and stop are reported in onStart and onStop. onDestroy unbinds only when a wallet
 * is installed, which matches the case where bindService was actually called.
 */
package com.fenvidex.phone2crm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.appcoins.billing.AppcoinsBilling;
import com.appcoins.sdk.billing.helpers.AppcoinsBillingStubHelper;
import com.appcoins.sdk.billing.helpers.IBinderWalletNotInstalled;
import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.phone2crm.tools.Log;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static so the static helper startWalletWhenNotInstalled can reach a connection. Each new
     * instance overwrites it during field initialization, so it holds the connection of the most
     * recently constructed activity.
     */
    private static volatile ServiceConnection mOnServiceConnectedClassAppCoins;

    /**
     * Null until onServiceConnected runs and reset to null on disconnect, so callers must check it
     * before use.
     */
    AppcoinsBilling mService;
    // also kept in the static field so the not-installed wallet stub can be delivered to it
    ServiceConnection mServiceConn = mOnServiceConnectedClassAppCoins = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder here is either the real wallet's or the IBinderWalletNotInstalled stub,
            // and both are wrapped the same way.
            mService = AppcoinsBillingStubHelper.Stub.asInterface(service);
        }
    };


    private static final String LOG_TAG = "BaseActivity";
    public Tracker mTracker;
    NotificationManager mNotificationManager;
    private Typeface face = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PendingIntent contentIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        Phone2CrmApplication application = ((Phone2CrmApplication) getApplication());
        mTracker = application.getDefaultTracker();
        // Uses the concrete subclass's simple name, so each subclass is reported as its own
        // screen.
        mTracker.setScreenName(this.getClass().getSimpleName());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share")
                .build());
        Log.d(LOG_TAG, "mTracker: " + mTracker + "; " + this.getClass().getSimpleName());

        Intent serviceIntent = new Intent("com.appcoins.wallet.iab.action.BIND");
        serviceIntent.setPackage("com.appcoins.wallet");

        // Any failure to start the service is only logged, and the binding below still proceeds.
        try {
            // From Android O, background service starts are restricted, so startForegroundService
            // is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "startService billing may Fix https://tracker.example/issues/5be1a534f8b88c2963c9455d?time=last-ninety-days ");
            Log.e(LOG_TAG, "startService billing " + e.getMessage());
        }
        bindServiceProxyWallet(this, serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        face = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
    }


    @Override
    protected void onStart() {
        super.onStart();
        try {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onStart; E: " + e.getMessage(), 1);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors bindServiceProxyWallet, which binds nothing when no wallet is installed.
        // Unbinding an unregistered connection would throw IllegalArgumentException.
        if (mServiceConn != null && WalletUtils.hasWalletInstalled()) unbindService(mServiceConn);
    }

    /**
     * Returns true in the stub case, so the caller sees success either way; otherwise it returns
     * bindService's result.
     */
    private static boolean bindServiceProxyWallet(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        if (!WalletUtils.hasWalletInstalled()) {
            startWalletWhenNotInstalled();
            return true;
        }

        return context.bindService(intent, serviceConnection, flags);
    }

    private static void startWalletWhenNotInstalled() {
        ComponentName componentName = new ComponentName("", "");
        IBinder service = new IBinderWalletNotInstalled();

        // Delivers the stub synchronously, so mService is already non-null when onCreate returns,
        // even without a wallet. This relies on the static field having been set by this
        // instance's field initializer before onCreate runs.
        mOnServiceConnectedClassAppCoins.onServiceConnected(componentName, service);
    }
}
