package com.fenvidex.phone2crm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.Manifest;
import android.provider.CallLog;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.PhoneProviders;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app in Robolectric as a user first meets it, with a few calls and contacts on the
 * "phone" and the ACT! stand-in as the CRM. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends TestSupport {

    /**
     * Prints the failures and exits with 1 if the test fails, 0 if it passes, so a shell can check
     * the outcome.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        if (!result.wasSuccessful())
            System.out.println(result.getFailures());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static Intent next(Activity from) throws InterruptedException {
        // Waits at most 400 × 25 ms, about 10 seconds, for the activity to start another. peek
        // leaves the intent queued; getNextStartedActivity then takes it, or gives null if none
        // came.
        for (int i = 0; i < 400 && shadowOf(from).peekNextStartedActivity() == null; i++)
            Thread.sleep(25);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The providers and both permissions are set up before any activity is built, so the
        // screens below can read calls and contacts.
        PhoneProviders.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        // Calls go 2 days, 1 day and 10 minutes back (86400000 ms is a day, 600000 ms ten
        // minutes).
        long now = System.currentTimeMillis();
        PhoneProviders.addContact(app, "Ann Lee", "15550001234");
        PhoneProviders.addCall(app, "15550009999", now - 2 * 86400000L, 300, CallLog.Calls.OUTGOING_TYPE, "Bob Stone");
        PhoneProviders.addCall(app, "15550007777", now - 86400000L, 0, CallLog.Calls.MISSED_TYPE, null);
        // This number matches Ann Lee's phone contact and her ACT! contact; the outgoing call has
        // only a cached name, and the missed call has no name.
        PhoneProviders.addCall(app, "15550001234", now - 600000L, 95, CallLog.Calls.INCOMING_TYPE, null);
        act.addContact("Ann", "Lee", "15550001234");
        System.out.println("ACT! stand-in at " + act.url());

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Activity access = Robolectric.buildActivity(AccessActivity.class, next(splash)).setup().get();
        System.out.println("Privacy screen: accepted");
        // Accepting starts MainActivity; the intent that click started is read directly below.
        access.findViewById(R.id.access_accept).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(access).getNextStartedActivity())
                .setup().get();
        // Runs the main-looper work queued during setup, so the list is filled before it is read.
        idle();

        System.out.println(main.getTitle());
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listViewExp);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Builds each group and child view fresh (null convertView), printing the group title,
        // then name | phone | date for each row.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            System.out.println("  " + ((TextView) adapter.getGroupView(g, true, null, list)
                    .findViewById(R.id.titleGroup)).getText());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                android.view.View row = adapter.getChildView(g, c, false, null, list);
                System.out.println("    " + ((TextView) row.findViewById(R.id.textViewName)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.textViewPhone)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.textViewDateTime)).getText());
            }
        }
    }
}
