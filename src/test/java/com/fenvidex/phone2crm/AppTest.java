/*
 * Drives the app end to end under Robolectric. Calls, SMS and contacts are seeded through
 * PhoneProviders, screens are built with activity controllers, and the assertions read views,
 * started intents, dialogs, toasts and the records table. setUp registers the providers, grants
 * the permissions and logs in before every test, so each test starts from a logged-in account.
 * Call tests start Phone2CrmService first and then replay a finished call through the shadow
 * TelephonyManager. The next started activity then shows whether the app asked, opened the log
 * screen or stayed silent. Automatic saves are checked only after WorkQueue.runAll() has drained
 * the queued work.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.cache.CallsList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

import device.PhoneProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends TestSupport {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. A call placed 3 * DAY back falls in
     * a dated group, neither Today nor Yesterday.
     */
    static final long DAY = 86400000L;
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any activity or service is built, because the tests seed calls, SMS and
        // contacts through PhoneProviders right after setUp.
        PhoneProviders.register();
        // Granted up front so the screens and the service can read the call log, SMS and contacts,
        // write storage and record audio in every test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // login() comes from TestSupport. Every test in this class assumes a logged-in account.
        login();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 s in all, because SplashScreen may start
     * its next activity later than setup() returns. peekNextStartedActivity leaves the intent
     * queued, and getNextStartedActivity then takes it. It gives null if the wait ran out.
     */
    private Intent waitForNextActivity(Activity from) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(from).peekNextStartedActivity() == null; i++)
            Thread.sleep(25);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * The fragment now in content_frame, the area that the drawer items replace.
     */
    private Fragment shown(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void firstStartShowsPrivacyThenMainScreenAndTheDrawerOpensEachScreen() throws Exception {
        // Seeded before the splash screen so that the first main screen has one call to show, at
        // group 0, child 0.
        PhoneProviders.addCall(app, "15550001234", System.currentTimeMillis() - 60000, 42, CallLog.Calls.INCOMING_TYPE, "Ann Lee");
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = waitForNextActivity(splash);
        // On a first start the privacy screen comes before the main screen.
        assertEquals(AccessActivity.class.getName(), next.getComponent().getClassName());

        Activity access = Robolectric.buildActivity(AccessActivity.class, next).setup().get();
        access.findViewById(R.id.access_accept).performClick();
        // Accepting stores showPrivacyPolicyActivity as false. The default true passed to the read
        // makes a missing key fail the assert.
        assertFalse(Prefs.getPrefsPtr().getPrefsBoolByKey("showPrivacyPolicyActivity", true));
        next = shadowOf(access).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertTrue(shown(main) instanceof CallHistoryFragment);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listViewExp);
        // getChildView is called straight on the adapter, so the row is built without laying out
        // the list.
        assertEquals("Ann Lee", ((TextView) list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
                .findViewById(R.id.textViewName)).getText().toString());

        // Cleared so that the next intent read belongs to the second splash screen, not a leftover
        // from the first.
        shadowOf(app).clearNextStartedActivities();
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // With the policy accepted, a second start goes straight to the main screen.
        assertEquals(MainActivity.class.getName(), waitForNextActivity(splash).getComponent().getClassName());

        // items[i] and screens[i] are paired by index. The list ends with nav_call_logs, so the
        // loop leaves the call history showing.
        int[] items = {R.id.nav_rules, R.id.nav_configuration, R.id.nav_support, R.id.nav_user_permissions, R.id.nav_about,
                R.id.nav_sms_logs, R.id.nav_call_logs};
        Class<?>[] screens = {RulesFragment.class, ConfigurationFragment.class, SupportFragment.class,
                PermissionFragment.class, AboutFragment.class, SmsHistoryFragment.class, CallHistoryFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(new RoboMenuItem(items[i]));
            // Fragment commits run later on the looper. Executing the pending transactions lets
            // shown() see the new fragment right away.
            main.getFragmentManager().executePendingTransactions();
            idle();
            assertEquals(screens[i], shown(main).getClass());
        }
        // These three items open no fragment. Buy and user data each start an activity, and data
        // safety shows a dialog with the data_safety_msg text.
        shadowOf(app).clearNextStartedActivities();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_buy));
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_user_data));
        assertEquals(AccessActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_data_safety));
        assertEquals(app.getString(R.string.data_safety_msg), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    private Phone2CrmService service() {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, so the service is
        // running before any call is replayed.
        return Robolectric.buildService(Phone2CrmService.class).create().startCommand(0, 1).get();
    }

    /** A call ends: the phone goes off hook and back to idle, and the call log gets the entry. */
    private Intent finishCall(String number, String cachedName) {
        // Cleared first so the returned intent belongs to this call only. A null result means the
        // app started nothing.
        shadowOf(app).clearNextStartedActivities();
        // The call started 95 s ago and lasted 95 s, which the dialog shows as 01:35 (95 = 60 +
        // 35).
        PhoneProviders.addCall(app, number, System.currentTimeMillis() - 95000, 95, CallLog.Calls.INCOMING_TYPE, cachedName);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // Going from off hook to idle marks the end of the call.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, number);
        // Advances the main looper past Phone2CrmService.CALL_LOG_DELAY_MS with 100 ms to spare,
        // so work the service posted with that delay has run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Phone2CrmService.CALL_LOG_DELAY_MS + 100));
        return shadowOf(app).getNextStartedActivity();
    }

    private void answer(Intent dialogIntent, boolean yes, boolean remember) {
        // Opens the dialog from the asking intent and presses a button. -1 and -2 are the values
        // of DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. With remember set, chBoxRules is
        // ticked first so the answer is kept for later calls from the number. Either answer must
        // finish the activity.
        Activity d = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        if (remember)
            ((android.widget.CheckBox) dialog.findViewById(R.id.chBoxRules)).setChecked(true);
        dialog.getButton(yes ? -1 : -2).performClick();
        idle();
        assertTrue(d.isFinishing());
    }

    @Test
    public void finishedCallIsAskedAboutAndRememberedRulesAreFollowed() {
        // Under saveRules(1), a finished call brings up DialogActivity instead of saving on its
        // own.
        Prefs.getPrefsPtr().saveRules(1);
        service();
        Intent ask = finishCall("15550001234", "Ann Lee");
        assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
        Activity d = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the cached name taken from the call log row.
        assertEquals(app.getString(R.string.save_contact, "Ann Lee"),
                ((TextView) dialog.findViewById(R.id.contact)).getText().toString());
        assertEquals(app.getString(R.string.phone) + ": 15550001234", ((TextView) dialog.findViewById(R.id.phone)).getText().toString());
        assertEquals(app.getString(R.string.duration) + ": 01:35", ((TextView) dialog.findViewById(R.id.duration)).getText().toString());
        // This first dialog is only inspected and then finished. answer() builds a fresh one from
        // the same intent.
        d.finish();

        // A remembered yes opens the log screen for the contact. A MainActivity intent may come
        // first, so it is skipped when present.
        answer(ask, true, true);
        Intent log = shadowOf(app).getNextStartedActivity();
        if (MainActivity.class.getName().equals(log.getComponent().getClassName()))
            log = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateCallLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("Ann Lee", log.getStringExtra("name"));

        // The same number again: the remembered yes skips the dialog and opens
        // CreateCallLogActivity directly.
        Intent next = finishCall("15550001234", "Ann Lee");
        assertEquals(CreateCallLogActivity.class.getName(), next.getComponent().getClassName());

        // A remembered no for another number means its next call starts nothing.
        answer(finishCall("15550009999", null), false, true);
        assertNull(finishCall("15550009999", null));

        // a withheld number's rule is remembered under "0000000"
        answer(finishCall("", null), false, true);
        assertNull(finishCall("", null));
    }

    @Test
    public void unnamedCallerIsAskedAboutWithoutName() {
        Prefs.getPrefsPtr().saveRules(1);
        service();
        // An empty cached name is treated like an unknown caller.
        Robolectric.buildActivity(DialogActivity.class, finishCall("15550009999", "")).setup();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // save_unkn_contact is shown in place of save_contact with a name.
        assertEquals(app.getString(R.string.save_unkn_contact), ((TextView) dialog.findViewById(R.id.contact)).getText().toString());
    }

    private int records() {
        // The row count of the records table. count(*) comes back as the only column of the single
        // row, as a string.
        return Integer.parseInt(DBManager.getSingleRow(null, "select count(*) from records", 1)[0]);
    }

    @Test
    public void savedAutomaticallyOnlyWhenSubscribed() throws Exception {
        // saveRules(3) saves without asking, so finishCall returns null in all three runs below.
        Prefs.getPrefsPtr().saveRules(3);
        act.addContact("Ann", "Lee", "15550001234");
        service();
        assertNull(finishCall("15550001234", "Ann Lee"));
        WorkQueue.runAll();
        // Without a subscription nothing is saved, neither in the local records nor in
        // act.interactions.
        assertEquals(0, records());
        assertTrue(act.interactions.isEmpty());

        subscribe();
        // After subscribe() the same call creates one interaction, and it is linked to the contact
        // by display name.
        assertNull(finishCall("15550001234", "Ann Lee"));
        WorkQueue.runAll();
        assertEquals(1, act.interactions.size());
        assertEquals("Ann Lee", act.interactions.values().iterator().next().getJSONArray("contacts")
                .getJSONObject(0).getString("displayName"));
        // The save gives no log screen either.
        assertNull(shadowOf(app).getNextStartedActivity());

        // the CRM refuses the key: the user is told the call was not logged
        CrmData.saveCrmAccountInfo("", "", "revoked", "", "", false);
        assertNull(finishCall("15550001234", "Ann Lee"));
        WorkQueue.runAll();
        // The count stays at 1: the refused save adds nothing, and the call_log_creating_error
        // toast is shown instead.
        assertEquals(1, act.interactions.size());
        assertEquals(app.getString(R.string.call_log_creating_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownNumberSavedAutomaticallyCreatesTheContact() throws Exception {
        Prefs.getPrefsPtr().saveRules(3);
        subscribe();
        service();
        // No CRM contact has this number. The automatic save creates one with the number as
        // businessPhone and then logs one interaction.
        finishCall("15550007777", "Dora Mar");
        WorkQueue.runAll();
        assertEquals("15550007777", act.contacts.values().iterator().next().getString("businessPhone"));
        assertEquals(1, act.interactions.size());
    }

    @SuppressWarnings("unchecked")
    private List<CallListHistory> tab(MainActivity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        android.support.v4.app.Fragment page = ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
        return ((CallsList) page.getArguments().getParcelable("list")).callListHistories;
    }

    private MainActivity mainScreen() {
        // Marks the privacy screen as seen, so MainActivity opens on its content directly.
        Prefs.getPrefsPtr().savePrefsByKey("showPrivacyPolicyActivity", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The local midnight that began today. */
    private static long midnight() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** ago ms before now, or midnight when today is younger than that: today and past at any hour. */
    private static long today(long ago) {
        // Example: at 00:00:30, today(60000) gives midnight rather than 23:59:30 of the day
        // before, so the entry still lands in the Today group.
        return Math.max(System.currentTimeMillis() - ago, midnight());
    }

    @Test
    public void callHistoryIsGroupedByDayAndTabbedByDirection() {
        long now = System.currentTimeMillis();
        PhoneProviders.addContact(app, "Ann Lee", "+1 555 000 1234");
        // 3 * 3600 s is a three-hour missed call, shown as 03h 00m00s.
        Uri saved = PhoneProviders.addCall(app, "15550005555", now - 3 * DAY, 3 * 3600, CallLog.Calls.MISSED_TYPE, "Old Friend");
        // One hour before midnight, so it falls yesterday at any time of day.
        PhoneProviders.addCall(app, "15550009999", midnight() - 3600000L, 30, CallLog.Calls.OUTGOING_TYPE, "Bob");
        // The cached name is null. The name asserted later comes from the contact added above,
        // whose number is written with a plus sign and spaces.
        PhoneProviders.addCall(app, "15550001234", today(60000), 42, CallLog.Calls.INCOMING_TYPE, null);
        com.fenvidex.phone2crm.structure.ContactInfo ci = new com.fenvidex.phone2crm.structure.ContactInfo();
        // Logging the old call in the local DB under its call log id marks it as already saved.
        ci.callHistoryId = Long.parseLong(saved.getLastPathSegment());
        ci.crmId = "saved-contact";
        CreateCallLogActivity.logToLocalDB(ci, "call");

        MainActivity main = mainScreen();
        List<CallListHistory> all = tab(main, 0);
        // Three day groups, newest first: Today, Yesterday, then the date as dd/MM/yyyy.
        assertEquals(3, all.size());
        assertEquals(app.getString(R.string.today), all.get(0).getGroupName());
        assertEquals(app.getString(R.string.yesterday), all.get(1).getGroupName());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now - 3 * DAY), all.get(2).getGroupName());
        assertEquals("Ann Lee", all.get(0).getContactListInfo().get(0).contactInfo.name);
        // Tab 0 holds every call. Tab 1 finds the outgoing call, tab 3 finds the missed one, and
        // tab 2 has a single group.
        assertEquals("Bob", tab(main, 1).get(0).getContactListInfo().get(0).contactInfo.name);
        assertEquals(1, tab(main, 2).size());
        assertEquals("Old Friend", tab(main, 3).get(0).getContactListInfo().get(0).contactInfo.name);

        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listViewExp);
        shadowOf(app).clearNextStartedActivities();
        // Group 2, child 0 is the call logged above. Its row shows the cloud_sync_ok icon, and a
        // click only shows a toast.
        View savedRow = list.getExpandableListAdapter().getChildView(2, 0, false, null, list);
        assertEquals(R.mipmap.cloud_sync_ok, shadowOf(((ImageView) savedRow.findViewById(R.id.syncStateImageView))
                .getDrawable()).getCreatedFromResId());
        assertTrue(((TextView) savedRow.findViewById(R.id.textViewDateTime)).getText().toString().startsWith("03h 00m00s "));
        // performItemClick takes a flat position, converted here from the packed group and child
        // position.
        list.performItemClick(savedRow, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already in CRM"));

        // Today's call is not saved yet, so clicking it opens CreateCallLogActivity with its
        // number.
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertTrue(((TextView) row.findViewById(R.id.textViewDateTime)).getText().toString().startsWith("00m 42s "));
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateCallLogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("15550001234", open.getStringExtra("phone"));
    }

    @Test
    public void smsHistoryShowsMessagesAndOpensThemForLogging() {
        // logSMS is switched on before the main screen is built.
        Prefs.getPrefsPtr().savePrefsByKey("logSMS", true);
        PhoneProviders.addContact(app, "Ann Lee", "+15550001234");
        PhoneProviders.addSms(app, "+15550001234", today(60000), 1, "see you at 5");
        PhoneProviders.addSms(app, "DHL-Info", today(30000), 1, "parcel on its way");
        // Type 1 is an inbox message and type 2 a sent one, as in Android's SMS provider.
        PhoneProviders.addSms(app, "15550009999", System.currentTimeMillis(), 2, "on my way");
        MainActivity main = mainScreen();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_sms_logs));
        main.getFragmentManager().executePendingTransactions();
        idle();
        shadowOf(app).clearNextStartedActivities();
        // The SMS history has three tabs, where the call history has four.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(2, tab(main, 0).get(0).getContactListInfo().size());
        assertEquals("on my way", tab(main, 1).get(0).getContactListInfo().get(0).contactInfo.description);
        assertEquals("Ann Lee", tab(main, 2).get(0).getContactListInfo().get(0).contactInfo.name);

        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listViewExp);
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // The row's intent carries isMessage and the body of the sent message under the key
        // messsageBody.
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("isMessage", false));
        assertEquals("on my way", open.getStringExtra("messsageBody"));
    }

    @Test
    public void newSmsIsAskedAboutWhenSmsLoggingIsOn() {
        Prefs.getPrefsPtr().savePrefsByKey("logSMS", true);
        // With logSMS on and rule mode 1, a new SMS reaching the running service brings up
        // DialogActivity marked as a message.
        Prefs.getPrefsPtr().saveRules(1);
        service();
        PhoneProviders.addSms(app, "15550001234", System.currentTimeMillis(), 1, "call me back");
        idle();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getBooleanExtra("isMessage", false));
        assertEquals("call me back", ask.getStringExtra("messsageBody"));
    }

    @Test
    public void workOrPrivateAnswerIsStoredOnTheContact() {
        long id = PhoneProviders.addContact(app, "Ann Lee", "15550001234");
        // Starts AskPhoneStatusDialog for a contact that already exists. The positive button
        // stores NUMBER_STATUS_WORK, which is read back by number.
        new ContactManager(app).showAskNumberStatusDialog("15550001234", "Ann Lee", id);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(AskPhoneStatusDialog.class.getName(), ask.getComponent().getClassName());
        Activity d = Robolectric.buildActivity(AskPhoneStatusDialog.class, ask).setup().get();
        clickPositive();
        assertTrue(d.isFinishing());
        assertEquals(ContactManager.NUMBER_STATUS_WORK, new ContactManager(app).getContactInfoByNumber("15550001234").status);

        // asked again, the Private answer replaces the Work one
        Robolectric.buildActivity(AskPhoneStatusDialog.class, ask).setup();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button on the same intent replaces that value with NUMBER_STATUS_PRIVATE.
        idle();
        assertEquals(ContactManager.NUMBER_STATUS_PRIVATE, new ContactManager(app).getContactInfoByNumber("15550001234").status);
    }

    @Test
    public void appUpdateSendsTheStatisticOnce() {
        // delivered to the receiver the manifest registers
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        idle();
        // Three broadcasts are sent: another package's replacement, this app's own
        // MY_PACKAGE_REPLACED, and PACKAGE_REPLACED naming this package.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        idle();
        // ShadowLog collects android.util.Log output. Exactly one line with the upgrade message
        // means only one of the three broadcasts sent the statistic.
        int sent = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains("CRM app was upgraded"))
                sent++;
        assertEquals(1, sent);
    }
}
