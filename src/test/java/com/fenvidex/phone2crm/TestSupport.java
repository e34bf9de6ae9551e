package com.fenvidex.phone2crm;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import act.ActServer;

/**
 * Robolectric makes a new Application for every test, while the app's singletons are static:
 * forget them after each test so that the next Application.onCreate sets them up again.
 */
public abstract class TestSupport {
    static final String KEY = "api-key-1";
    /** The ACT! stand-in, known to the account as its CRM url. */
    ActServer act;

    @Before
    public void startAct() throws Exception {
        // A new server for every test, stopped in resetSingletons.
        act = new ActServer(KEY);
        // Points the account at this test's server, not yet logged in.
        CrmData.saveCrmAccountInfo(act.url(), "", "", "", "", false);
    }

    /** AsyncTasks run their background part at once, on the test's thread. */
    @Before
    public void runAsyncTasksInline() {
        // Tasks passed to the executor run synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Hosts a drawer fragment in content_frame, as MainActivity does. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The same id MainActivity uses, so fragments replace into it unchanged.
            frame.setId(R.id.content_frame);
            setContentView(frame);
        }
    }

    public static Activity host(Fragment fragment) {
        Activity activity = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow applies the fragment at once; idle() then runs what its lifecycle posted.
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        idle();
        return activity;
    }

    /** Logs in with the stand-in's key. */
    public static void login() {
        CrmData.saveCrmAccountInfo("", "", KEY, KEY, "", false);
        CrmData.setLogged(true);
    }

    /** The wallet reports a paid month, and SubscriptionActivity records it, as a purchase would. */
    public static void subscribe() {
        long now = System.currentTimeMillis();
        // Expiry is 30 days after now: 86400000 × 30 = 2,592,000,000 ms; purchaseState 0.
        com.appcoins.sdk.billing.helpers.AppcoinsBillingStubHelper.setPaidSubscription("{\"productId\":\""
                + SubscriptionActivity.SUBSCRIPTION_SKU + "\",\"purchaseState\":0,\"purchaseTime\":" + now
                + ",\"expiryTimeMillis\":" + (now + 86400000L * 30) + "}");
        // The click makes SubscriptionActivity read the purchase and record it.
        Robolectric.buildActivity(SubscriptionActivity.class).setup().get().findViewById(R.id.buy_button).performClick();
    }

    /** A follow-up call for tomorrow, as NewCall's form saves it (config_data_send "call" with values). */
    public static org.json.JSONObject followUp() throws Exception {
        org.json.JSONObject jo = new org.json.JSONObject(com.fenvidex.phone2crm.tools.Utils.getDataFromRawResource(
                org.robolectric.RuntimeEnvironment.getApplication(), R.raw.config_data_send)).getJSONObject("call");
        // Starts one day from now and ends one hour (3600000 ms) later.
        long start = System.currentTimeMillis() + 86400000L;
        jo.getJSONObject("fromDateText").put("value", start);
        jo.getJSONObject("fromTimeText").put("value", start);
        jo.getJSONObject("toDateText").put("value", start + 3600000L);
        jo.getJSONObject("toTimeText").put("value", start + 3600000L);
        jo.getJSONObject("titleEdit").put("value", "Send the quote");
        jo.getJSONObject("detailEdit").put("value", "10 units");
        return jo;
    }

    /** Presses the positive button of the dialog on screen, framework or AppCompat. */
    public static void clickPositive() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Any other dialog type throws ClassCastException; with no dialog, d is null and getButton
        // throws.
        if (d instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetSingletons() throws Exception {
        act.stop();
        // Fields are found by name, so a renamed field fails here with NoSuchFieldException.
        reset(DBManager.class, "instance");
        reset(CrmData.class, "instance");
        reset(Prefs.class, "instance");
        GlobalVariables.audioRec = null;
        WorkQueue.clear();
        // The next test starts without a paid subscription.
        com.appcoins.sdk.billing.helpers.AppcoinsBillingStubHelper.setPaidSubscription(null);
        // Undoes the inline executor set in runAsyncTasksInline.
        ShadowPausedAsyncTask.reset();
    }

    private static void reset(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
