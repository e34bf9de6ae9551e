/*
 * Drives the settings screens under Robolectric and checks what they store and show. Fragments are
 * opened with host(), and views are found in the activity it returns. Widgets are changed or
 * clicked directly, and the result is read back from Prefs, CrmData or DBManager, or from the next
 * activity that Robolectric recorded as started. Screens reached through an intent are built from
 * that recorded intent, so each test follows the path a user takes, for example from
 * ConfigurationFragment to AuthActivity or SubscriptionActivity. Dialogs are answered with
 * clickPositive() or through ShadowDialog.getLatestDialog(), and idle() is called before
 * assertions that depend on work still pending.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.appcoins.sdk.billing.helpers.AppcoinsBillingStubHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestSupport {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingsAreSavedAndShownAgain() throws Exception {
        Activity a = host(new ConfigurationFragment());
        ((RadioButton) a.findViewById(R.id.save_automatically)).setChecked(true);
        // Checking save_automatically shows the auto_entity section.
        assertEquals(View.VISIBLE, a.findViewById(R.id.auto_entity).getVisibility());
        ((RadioButton) a.findViewById(R.id.contact_rb)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.globalRuleCBox)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.cbDeleteAfterUpload)).setChecked(true);
        ((RadioButton) a.findViewById(R.id.save_to_main_memory)).setChecked(true);
        // Each widget change is stored at once, with no save step: here rule becomes 3, accountKey
        // becomes 1, and the global-rule and delete-after-upload flags are set.
        assertEquals(3, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));
        assertEquals(1, Prefs.getPrefsPtr().getPrefsIntByKey("accountKey"));
        assertTrue(Prefs.getPrefsPtr().getPrefsBoolByKey("GlobalRule", false));
        assertTrue(Prefs.getPrefsPtr().getDeleteAfterUpload());
        // With these choices lead_rb is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.lead_rb).getVisibility());

        // A 3072-byte recording, 3 × 1024, is written into the records folder; the next screen
        // shows it as " 3 " in audiosize.
        File calls = new File(FileHelper.getFilePath() + FileHelper.RECORDS_PATH);
        calls.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(calls, "call_to_Ann_7.3gp"));
        out.write(new byte[3072]);
        out.close();

        // A new fragment reads the stored values back into the same widgets.
        a = host(new ConfigurationFragment());
        assertTrue(((RadioButton) a.findViewById(R.id.save_automatically)).isChecked());
        assertTrue(((RadioButton) a.findViewById(R.id.contact_rb)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.globalRuleCBox)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.cbDeleteAfterUpload)).isChecked());
        TextView size = (TextView) a.findViewById(R.id.audiosize);
        assertTrue(size.getText().toString(), size.getText().toString().contains(" 3 "));

        // Clear asks for confirmation; after the positive answer the folder is empty and the same
        // TextView shows " 0 ".
        a.findViewById(R.id.clear_button).performClick();
        clickPositive();
        assertEquals(0, calls.list().length);
        assertTrue(size.getText().toString().contains(" 0 "));
    }

    /**
     * Follows the settings button to AuthActivity, building it from the exact intent that the
     * fragment started for a result.
     */
    private ActivityController<AuthActivity> openAuthFromSettings() {
        Activity a = host(new ConfigurationFragment());
        a.findViewById(R.id.open_new_activity_button).performClick();
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, next.intent).setup();
    }

    /**
     * Puts the key into the password field, presses the login button, then calls idle() so the
     * login can complete before the caller asserts.
     */
    private void login(AuthActivity auth, String key) {
        TextInputLayout password = (TextInputLayout) auth.findViewById(R.id.auth_password);
        password.getEditText().setText(key);
        auth.findViewById(R.id.auth_button).performClick();
        idle();
    }

    @Test
    public void loginFromSettingsAndLogOut() {
        ActivityController<AuthActivity> controller = openAuthFromSettings();
        AuthActivity auth = controller.get();
        // For this CRM only the password field is shown; the login field is gone.
        assertEquals(View.GONE, auth.findViewById(R.id.auth_login).getVisibility());
        assertEquals(View.VISIBLE, auth.findViewById(R.id.auth_password).getVisibility());
        login(auth, KEY);
        // A good key finishes AuthActivity with RESULT_OK and stores the key as the CRM password.
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(CrmData.isLogged());
        assertEquals(KEY, CrmData.getCrmPassword());
        // no wallet was bound, so none is unbound
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).getUnboundServiceConnections().contains(auth.mServiceConn));

        Activity a = host(new ConfigurationFragment());
        // Back in settings the status reads online; logging out and confirming clears the login
        // and the stored password.
        assertEquals("online", ((TextView) a.findViewById(R.id.loginStatus)).getText().toString());
        a.findViewById(R.id.log_out_button).performClick();
        clickPositive();
        assertFalse(CrmData.isLogged());
        assertEquals("", CrmData.getCrmPassword());
    }

    @Test
    public void loginRefusesWrongAndEmptyKeys() {
        AuthActivity auth = openAuthFromSettings().get();
        TextInputLayout password = (TextInputLayout) auth.findViewById(R.id.auth_password);
        // An empty key gets error_field_required and a wrong one gets invalidApiKey, both on the
        // password field, and the activity stays open.
        login(auth, "");
        assertEquals(app.getString(R.string.error_field_required), password.getError().toString());
        login(auth, "wrong");
        assertEquals(app.getString(R.string.invalidApiKey), password.getError().toString());
        assertFalse(auth.isFinishing());
        assertFalse(CrmData.isLogged());
    }

    @Test
    public void testConnectionShowsCrmResult() {
        // The connection test uses the stored account: with KEY the first mark reads Success.
        CrmData.saveCrmAccountInfo("", "", KEY, "", "", false);
        ConnectionActivity c = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        c.findViewById(R.id.button_test).performClick();
        idle();
        assertEquals("Success", ((TextView) c.findViewById(R.id.test_mark_1)).getText().toString());
        // no Play services here: the Drive row says so
        assertEquals("BAD", ((TextView) c.findViewById(R.id.test_item_2)).getText().toString());

        CrmData.saveCrmAccountInfo("", "", "wrong", "", "", false);
        // A new activity is built so the second run uses the key that was just saved, and the
        // first mark reads Fail.
        c = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        c.findViewById(R.id.button_test).performClick();
        idle();
        assertEquals("Fail", ((TextView) c.findViewById(R.id.test_mark_1)).getText().toString());
    }

    @Test
    public void ftpTargetIsStoredShownAndCleared() {
        ActivityController<FtpCofigActivity> ftp = Robolectric.buildActivity(FtpCofigActivity.class).setup();
        ((EditText) ftp.get().findViewById(R.id.ftp_ip)).setText("127.0.0.1");
        ((EditText) ftp.get().findViewById(R.id.ftp_port)).setText("2121");
        ((EditText) ftp.get().findViewById(R.id.ftp_login)).setText("rec");
        ((EditText) ftp.get().findViewById(R.id.ftp_password)).setText("secret");
        ((EditText) ftp.get().findViewById(R.id.ftp_folder)).setText("calls/");
        // Pressing Up stores the typed fields and selects ftp as the voice cloud.
        ftp.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("ftp", Prefs.getPrefsPtr().getVoiceCloud());
        assertEquals("2121", Prefs.getPrefsPtr().getFtpPort());
        assertEquals("calls/", Prefs.getPrefsPtr().getFtpFolder());
        // opened again, a folder typed and then emptied is stored empty
        EditText folder = (EditText) Robolectric.buildActivity(FtpCofigActivity.class).setup().get().findViewById(R.id.ftp_folder);
        // No Up press follows here, so the empty folder is stored as the text changes.
        folder.setText("calls/2026/");
        folder.setText("");
        assertEquals("", Prefs.getPrefsPtr().getFtpFolder());

        CloudConfigureActivity cloud = Robolectric.buildActivity(CloudConfigureActivity.class).setup().get();
        // CloudConfigureActivity shows the stored FTP address; its clear button resets the ftp
        // flag and the IP, then opens FtpCofigActivity for a new target.
        assertEquals("FTP address is : 127.0.0.1", ((TextView) cloud.findViewById(R.id.cloud_text)).getText().toString());
        Button ftpButton = (Button) cloud.findViewById(R.id.button_ftp_clear);
        assertEquals(app.getString(R.string.g_drive_clear_credential, app.getString(R.string.ftp)), ftpButton.getText().toString());
        ftpButton.performClick();
        assertFalse(Prefs.getPrefsPtr().getFtp());
        assertEquals("", Prefs.getPrefsPtr().getFtpIp());
        assertEquals(FtpCofigActivity.class.getName(),
                shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());

        // no Play services here: tapping Google Drive shows their error dialog and stores no target
        cloud.findViewById(R.id.google_drive_auth).performClick();
        assertEquals(app.getString(com.google.android.gms.R.string.common_google_play_services_install_title),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertNotEquals("googledrive", Prefs.getPrefsPtr().getVoiceCloud());
    }

    @Test
    public void subscriptionIsBoughtOnlyWhenTheWalletReportsIt() {
        Activity a = host(new ConfigurationFragment());
        // The subscribe button starts SubscriptionActivity, which is built from the recorded
        // intent.
        a.findViewById(R.id.subscribe_button).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        SubscriptionActivity s = Robolectric.buildActivity(SubscriptionActivity.class, next).setup().get();
        TextView status = (TextView) s.findViewById(R.id.subscription_status);
        assertEquals(app.getString(R.string.subscription_none), status.getText().toString());
        // Buying while the billing stub reports no paid purchase shows subscription_not_bought and
        // keeps needGetSubscription true.
        s.findViewById(R.id.buy_button).performClick();
        assertEquals(app.getString(R.string.subscription_not_bought), status.getText().toString());
        assertTrue(Prefs.getPrefsPtr().needGetSubscription());

        long now = System.currentTimeMillis();
        // The purchase has purchaseState 0 and ends 30 days, 30 × 86 400 000 ms, after now; a
        // SubscriptionActivity built after this sees it, clears needGetSubscription and shows the
        // end time.
        AppcoinsBillingStubHelper.setPaidSubscription("{\"productId\":\"" + SubscriptionActivity.SUBSCRIPTION_SKU
                + "\",\"purchaseState\":0,\"purchaseTime\":" + now + ",\"expiryTimeMillis\":" + (now + 86400000L * 30) + "}");
        s = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        s.findViewById(R.id.buy_button).performClick();
        assertFalse(Prefs.getPrefsPtr().needGetSubscription());
        assertTrue(((TextView) s.findViewById(R.id.subscription_status)).getText().toString()
                .startsWith("Subscription active until"));
    }

    @Test
    public void expiredSubscriptionIsNeededAgain() {
        // A purchase that ended a day ago, bought 30 days before that, leaves the subscription
        // still needed after a buy attempt.
        long past = System.currentTimeMillis() - 86400000L;
        AppcoinsBillingStubHelper.setPaidSubscription("{\"productId\":\"" + SubscriptionActivity.SUBSCRIPTION_SKU
                + "\",\"purchaseState\":0,\"purchaseTime\":" + (past - 86400000L * 30) + ",\"expiryTimeMillis\":" + past + "}");
        SubscriptionActivity s = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        s.findViewById(R.id.buy_button).performClick();
        assertTrue(Prefs.getPrefsPtr().needGetSubscription());
    }

    @Test
    public void aboutShowsVersionAndOtherCrmLinks() {
        Activity a = host(new AboutFragment());
        assertEquals("1.0.114", ((TextView) a.findViewById(R.id.about_version)).getText().toString());
        a.findViewById(R.id.more_apps).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, next).setup().get();
        ExpandableListView list = (ExpandableListView) about.findViewById(R.id.listViewAboutExp);
        // Each group is one CRM; group 0's first child has two links, and each click starts an
        // ACTION_VIEW intent for its URL.
        assertEquals(28, list.getExpandableListAdapter().getGroupCount());
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("amoCRM", ((TextView) group.findViewById(R.id.titleCrmGroup)).getText().toString());
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        child.findViewById(R.id.salescompany).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://vendor.example/crm/amocrm", view.getDataString());
        child.findViewById(R.id.bcr_for).performClick();
        assertEquals("http://appmaker.example/products/business-card-reader-amocrm.html",
                shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void rulesAreListedChangedAndDeleted() {
        DBManager.changeTableRules(null, 0, "+1 555 000 1234", "Ann", "", 0, 1, true);
        DBManager.changeTableRules(null, 0, "+1 555 000 9999", "Bob", "", 0, 2, true);
        Activity a = host(new RulesFragment());
        ListView list = (ListView) a.findViewById(R.id.rules_list);
        assertEquals(2, list.getAdapter().getCount());
        // The list has one row for each stored rule; the first row's text contains
        // rule_always_ask.
        assertTrue(list.getAdapter().getItem(0).toString().contains(app.getString(R.string.rule_always_ask)));

        // Clicking a rule opens a list dialog; picking item 3 stores rule value 3, which the
        // lookup by bare digits finds.
        list.performItemClick(null, 0, 0);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 3, 3);
        idle();
        assertEquals(3, DBManager.getInfoFromRulesForNumber(null, "15550001234", "", true));

        // A long press on row 1 asks to delete it; after confirming, Bob's number has no rule
        // (-10) and one row is left.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        clickPositive();
        assertEquals(-10, DBManager.getInfoFromRulesForNumber(null, "15550009999", "", true));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void permissionsShowGrantedAndAskForMissing() {
        // Only READ_CALL_LOG is granted, so the list marks it granted and RECORD_AUDIO missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Activity a = host(new PermissionFragment());
        ListView list = (ListView) a.findViewById(R.id.permission_list);
        String all = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            all += list.getAdapter().getItem(i) + "\n";
        assertTrue(all, all.contains("READ_CALL_LOG: granted"));
        assertTrue(all, all.contains("RECORD_AUDIO: missing"));
        a.findViewById(R.id.permission_request).performClick();
        // Robolectric records the permission request as an activity started for result; the asked
        // names show that RECORD_AUDIO is requested and the granted one is left out.
        String[] asked = shadowOf(a).getNextStartedActivityForResult().intent
                .getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
        assertFalse(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_CALL_LOG));
    }

    @Test
    public void supportSendsTheZippedLogsByMail() {
        // Write access to storage is granted and one line is written through the app's Log before
        // the support screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.fenvidex.phone2crm.tools.Log.i("SettingsTest", "a line for the log");
        Activity a = host(new SupportFragment());
        a.findViewById(R.id.support_send).performClick();
        // The send button starts a chooser wrapping a mail intent addressed to Prefs' log address,
        // with a .zip stream attached.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Prefs.getPrefsPtr().getEmailLog(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(String.valueOf(mail.getParcelableExtra(Intent.EXTRA_STREAM)).contains(".zip"));
    }
}
