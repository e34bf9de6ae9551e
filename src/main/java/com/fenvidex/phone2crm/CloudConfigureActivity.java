/*
 * Lets the user pick one upload destination (Google Drive, FTP or the current CRM) and stores that
 * choice in Prefs as the voice cloud value "googledrive", "ftp", "crm" or an empty string for
 * none. onCreate builds the Drive credential and wires three buttons that toggle each destination,
 * and onResume redraws the labels from Prefs after any other screen returns. The Drive path runs
 * through getResultsFromApi, which checks Play Services, then the account, then the network. Each
 * unresolved step opens a dialog, picker or permission request whose callback (onActivityResult,
 * or EasyPermissions rerunning chooseAccount) calls getResultsFromApi again, until MakeRequestTask
 * proves access. The CRM path goes through openNewActivity, which chooses a login screen by CRM
 * type.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class CloudConfigureActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private static final String LOG_TAG = "CloudConfigureActivity";
    /**
     * Shared by getResultsFromApi, chooseAccount, onActivityResult and MakeRequestTask; its
     * selected account name stays null until chooseAccount or the picker result sets it, and that
     * null is what sends getResultsFromApi into chooseAccount.
     */
    GoogleAccountCredential mCredential;
    /**
     * Built in onCreate from mCredential; MakeRequestTask builds and uses its own client instead
     * of this one.
     */
    private Drive mService = null;

    /**
     * Prefs key holding the chosen Drive account name; an empty value is treated as no saved
     * account by chooseAccount.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Request codes that onActivityResult and EasyPermissions use to route results; they must stay
     * distinct from each other and from the 10001 used for AuthActivity.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * OAuth scopes requested for the credential: Drive file metadata plus files the app itself
     * creates or opens.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.metadata",
            "https://www.googleapis.com/auth/drive.file"};

    TextView text;
    LinearLayout crmLayout;
    Button crmButton;
    Button ftp;
    Button googleDriveAuthButton;
    /**
     * Shown by MakeRequestTask before the Drive call and hidden in both its success and cancel
     * paths.
     */
    ProgressDialog mProgress;


    /**
     * Sets up the cloud configuration screen.
     * @param savedInstanceState previously saved instance data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_configure);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.choose_cloud);
        }

        // Read only for the log line below; the switch statements read Prefs again, so they see
        // the same value.
        final String voiceCloud = Prefs.getPrefsPtr().getVoiceCloud();
        // The exponential back-off makes the credential retry token requests with growing delays
        // instead of failing on the first transient error.
        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        mService = new com.google.api.services.drive.Drive.Builder(
                transport, jsonFactory, mCredential)
                .setApplicationName("Drive API Android Quickstart")
                .build();

        text = findViewById(R.id.cloud_text);
        mProgress = new ProgressDialog(this);
        crmLayout = findViewById(R.id.crm_text_layout);
        ftp = findViewById(R.id.button_ftp_clear);
        crmButton = findViewById(R.id.button_crm_clear);
        googleDriveAuthButton = findViewById(R.id.google_drive_auth);

        // The CRM row is made visible only when the current CRM type appears in
        // Constants.CRM_FILE_TO_UPLOAD; otherwise it keeps the visibility set in the layout.
        ArrayList<String> crm_list_to_upload = new ArrayList<>(Arrays.asList(Constants.CRM_FILE_TO_UPLOAD));
        if (crm_list_to_upload.contains(CrmData.getCrmType())) {
            crmLayout.setVisibility(View.VISIBLE);

            // The CRM button doubles as a toggle, so its label depends on the stored destination:
            // with "crm" selected it shows the clear-credential text, otherwise the "upload into"
            // text.
            if (Prefs.getPrefsPtr().getVoiceCloud().equalsIgnoreCase("crm")) {
                crmButton.setText(String.format(getResources().getString(R.string.g_drive_clear_credential), getString(R.string.crm)));
                text.setText(String.format("%s %s", getString(R.string.upload_into), getString(R.string.intro_crm_name)));
            } else {
                crmButton.setText(String.format("%s %s", getString(R.string.upload_into), getString(R.string.intro_crm_name)));
                text.setText(R.string.upload_not_set);
            }

        }

        Log.d(LOG_TAG, "voiceCloudConfiguration voiceCloud = " + voiceCloud, 8);
        // Sets the status text from the stored destination; a value outside the four cases leaves
        // the text as the layout or the CRM block above left it. onResume repeats this same
        // switch.
        switch (Prefs.getPrefsPtr().getVoiceCloud()) {
            case "googledrive":

                String gDriveAccount = Prefs.getPrefsPtr().getPrefsByKey(PREF_ACCOUNT_NAME);
                text.setText(String.format("%s %s", getString(R.string.g_drive_account), gDriveAccount));
                // The account name is logged with its '@' replaced by another string.
                Log.d(LOG_TAG, "onCreate  GDrive acoount is : " + gDriveAccount.replace("@","%4&0"), 5);
                break;
            case "ftp":
                String ftpIP = Prefs.getPrefsPtr().getFtpIp();
                text.setText(String.format("FTP address is : %s", ftpIP));
                Log.d(LOG_TAG, "onCreate FTP address is : " + ftpIP, 5);
                break;
            case "crm":
                String crm_name = getString(R.string.intro_crm_name);
                text.setText(String.format("%s %s", getString(R.string.upload_into), crm_name));
                Log.d(LOG_TAG, "onCreate  Crm is  : " + CrmData.getCrmType(), 5);
                break;
            case "":
                text.setText(R.string.upload_not_set);
                Log.d(LOG_TAG, "onCreate  Upload destination is not set", 5);
                break;
            default:
                break;
        }


        // The Drive button is a toggle: with an account already stored it wipes the saved account
        // name and the destination, otherwise it starts the authorization chain.
        googleDriveAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The test uses getGoogleDriveAccount, while the wipe below writes the
                // PREF_ACCOUNT_NAME key directly.
                if (!Prefs.getPrefsPtr().getGoogleDriveAccount().isEmpty()) {
                    Prefs.getPrefsPtr().savePrefsByKey(PREF_ACCOUNT_NAME, "");
                    Prefs.getPrefsPtr().setVoiceCloud("");
                    googleDriveAuthButton.setText(R.string.g_drive_not_authorize);
                    text.setText(R.string.upload_not_set);
                    Log.d(LOG_TAG, "onCreate  GDrive unauthorized", 5);
                }
                else{
                    getResultsFromApi();
                }
            }
        });

        // When FTP is enabled, every FTP setting is blanked first; in both cases FtpCofigActivity
        // then opens, so the user can enter new settings, and onResume redraws the label on
        // return.
        ftp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Prefs.getPrefsPtr().getFtp()) {
                    Prefs.getPrefsPtr().setFtp(false);
                    Prefs.getPrefsPtr().setFtpIp("");
                    Prefs.getPrefsPtr().setFtpPort("");
                    Prefs.getPrefsPtr().setFtpLogin("");
                    Prefs.getPrefsPtr().setFtpPassword("");
                    ftp.setText("FTP unauthorized");
                    Log.d(LOG_TAG, "onCreate  FTP unauthorized", 5);
                }

                Intent intent = new Intent(getApplication(), FtpCofigActivity.class);
                startActivity(intent);
            }
        });
        crmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Choosing CRM stores "crm", records a statistic and starts a CRM login if none is
                // active; pressing again while "crm" is stored clears the destination and restores
                // the unselected label.
                if (!Prefs.getPrefsPtr().getVoiceCloud().equalsIgnoreCase("crm")) {
                    Prefs.getPrefsPtr().setVoiceCloud("crm");
                    crmButton.setText(String.format(getResources().getString(R.string.g_drive_clear_credential), getString(R.string.crm)));
                    text.setText(String.format("%s %s", getString(R.string.upload_into), getString(R.string.intro_crm_name)));
                    Prefs.getPrefsPtr().sendStatistic(mTracker, "", "Download To CRM", "Download To Crm Button Was Pressed and CRM choosen " + CrmData.getCrmType(), 1L);
                    Log.d(LOG_TAG, "setOnClickListener  Upload destination is not set", 5);

                    // The login screen opens only when CrmData reports no active login; an already
                    // logged-in CRM is simply selected.
                    if (!CrmData.isLogged()) {
                        openNewActivity();
                    }

                }
                else {
                    Prefs.getPrefsPtr().setVoiceCloud("");
                    crmButton.setText(String.format("%s %s", getString(R.string.upload_into), getString(R.string.intro_crm_name)));
                    Log.d(LOG_TAG, "setOnClickListener  Crm is  : " + CrmData.getCrmType(), 5);
                    text.setText(R.string.upload_not_set);
                }
            }
        });
    }

    /**
     * Runs after every return from FtpCofigActivity, the account picker or an auth screen, so
     * labels reflect whatever those screens saved. It only switches labels to the clear-credential
     * form when a credential exists and never resets them here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Prefs.getPrefsPtr().getFtp()) {
            ftp.setText(
                    String.format(getResources().getString(R.string.g_drive_clear_credential), getString(R.string.ftp)));
        }
        // Same Drive account getter the Drive button's click handler tests, so the label and the
        // toggle behaviour agree.
        if (!Prefs.getPrefsPtr().getGoogleDriveAccount().isEmpty()) {
            googleDriveAuthButton.setText(
                    String.format(getResources().getString(R.string.g_drive_clear_credential), getString(R.string.g_drive)));
        }

        switch (Prefs.getPrefsPtr().getVoiceCloud()) {
            case "googledrive":
                String gDriveAccount = Prefs.getPrefsPtr().getPrefsByKey(PREF_ACCOUNT_NAME);
                text.setText(String.format("%s %s", getString(R.string.g_drive_account), gDriveAccount));
                Log.d(LOG_TAG, "onResume GDrive account is : " + gDriveAccount.replace("@","%4&0"), 5);
                break;
            case "ftp":
                String ftpIP = Prefs.getPrefsPtr().getFtpIp();
                text.setText(String.format("FTP address is : %s", ftpIP));
                Log.d(LOG_TAG, "onResume FTP address is : " + ftpIP, 5);
                break;
            case "crm":
                String crm_name = getString(R.string.intro_crm_name);
                text.setText(String.format("%s %s", getString(R.string.upload_into), crm_name));
                Log.d(LOG_TAG, "onResume  Crm is  : " + CrmData.getCrmType(), 5);
                break;
            case "":
                text.setText(R.string.upload_not_set);
                Log.d(LOG_TAG, "onResume  Upload destination is not set", 5);
                break;
            default:
                break;
        }

    }

    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. A
     * missing account or Play Services installation is resolved with the user;
     * a missing connection is only logged.
     */
    private void getResultsFromApi() {
        // The order matters: each check gates the next, and each unresolved branch ends this call,
        // leaving a later callback to call back in. Example: Play Services present and no account,
        // so chooseAccount shows the picker; the REQUEST_ACCOUNT_PICKER result saves the name and
        // calls back; the account check now passes and, if online, the task runs.
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!isDeviceOnline()) {
            // When offline, nothing is stored and the user sees no message; the destination keeps
            // its previous value.
            Log.d(LOG_TAG, "No network connection available.");
        } else {
            // The destination is stored before the request runs, so it reads "googledrive" even if
            // MakeRequestTask later fails.
            Prefs.getPrefsPtr().setVoiceCloud("googledrive");
            Prefs.getPrefsPtr().sendStatistic(mTracker, "", "Download to Drive", "Download To Google Drive wasPressed and choosen ", 1L);
            new MakeRequestTask(mCredential).execute();
        }
    }

    /**
     * Attempts to set the account used with the API credentials. If an account
     * name was previously saved it will use that one; otherwise an account
     * picker dialog will be shown to the user. Note that the setting the
     * account to use with the credentials object requires the app to have the
     * GET_ACCOUNTS permission, which is requested here if it is not already
     * present. The AfterPermissionGranted annotation indicates that this
     * function will be rerun automatically whenever the GET_ACCOUNTS permission
     * is granted.
     */

    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        // The permission is checked first because setting the account on the credential needs
        // GET_ACCOUNTS.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            String accountName = Prefs.getPrefsPtr().getPrefsByKey(PREF_ACCOUNT_NAME);
            // A saved name is reused without the picker; the recursive call now passes the account
            // check because the name has just been set on mCredential.
            if (!accountName.isEmpty()) {
                mCredential.setSelectedAccountName(accountName);
                getResultsFromApi();
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // If the user grants the permission, EasyPermissions reruns this method because of the
            // AfterPermissionGranted annotation; a denial ends the chain, since
            // onPermissionsDenied does nothing.
            EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Called when an activity launched here (specifically, AccountPicker
     * and authorization) exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     * @param requestCode code indicating which activity result is incoming.
     * @param resultCode code indicating the result of the incoming
     *     activity result.
     * @param data Intent (containing result data) returned by incoming
     *     activity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each handled case re-enters getResultsFromApi on success; a cancelled or failed result
        // just ends the chain without changing Prefs.
        switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != Activity.RESULT_OK) {
                    Log.d(LOG_TAG,
                            "This app requires Google Play Services. Please install " +
                                    "Google Play Services on your device and relaunch this app.");
                } else {
                    getResultsFromApi();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // The name is saved to Prefs before it is set on the credential, so a later
                // chooseAccount call can reuse it without showing the picker again.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        Prefs.getPrefsPtr().savePrefsByKey(PREF_ACCOUNT_NAME, accountName);
                        mCredential.setSelectedAccountName(accountName);
                        getResultsFromApi();
                    }
                }
                break;
            // Reached after the consent screen launched by MakeRequestTask.onCancelled; on
            // approval the whole chain is retried.
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }
    }

    /**
     * Respond to requests for permissions at runtime for API 23 and above.
     * @param requestCode The request code passed in
     *     requestPermissions(android.app.Activity, String, int, String[])
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls the callbacks below and reruns any
        // method annotated with the matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Callback for when a permission is granted using the EasyPermissions
     * library.
     * @param requestCode The request code associated with the requested
     *         permission
     *
     * @param list The requested permission list. Never null.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Do nothing.
    }

    /**
     * Callback for when a permission is denied using the EasyPermissions
     * library.
     * @param requestCode The request code associated with the requested
     *         permission
     * @param list The requested permission list. Never null.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Do nothing.
    }

    /**
     * Checks whether the device currently has a network connection.
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the null check
        // turns into false.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     * @return true if Google Play Services is available and up to
     *     date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any status other than SUCCESS counts as unavailable, including a version that is merely
        // out of date.
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Only user-resolvable errors get a dialog; for the rest nothing is shown and the Drive
        // chain silently stops.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }


    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     * @param connectionStatusCode code describing the presence (or lack of)
     *     Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog's outcome comes back to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES,
        // which retries on RESULT_OK.
        Dialog dialog = apiAvailability.getErrorDialog(
                CloudConfigureActivity.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled in onCreate, acts as a back press.
        super.onBackPressed();
        return true;
    }

    /**
     * Runs one Drive file-list call off the UI thread to confirm the credential works. A
     * successful call with files closes the activity, and any exception cancels the task so
     * onCancelled can pick a recovery path.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {

        private com.google.api.services.drive.Drive mService = null;
        private Exception mLastError = null;

        /**
         * Builds its own Drive client around the given credential.
         */
        MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Drive API Android Quickstart")
                    .build();
        }

        protected void onPreExecute() {
            mProgress.show();
        }


        /**
         * Any exception is stored in mLastError and the task is cancelled, so onPostExecute does
         * not run and onCancelled handles the error on the UI thread.
         */
        protected List<String> doInBackground(Void... params) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                Log.e(LOG_TAG, "Drive Autorize Exception E: " + e.getMessage());
                cancel(true);
                return null;
            }
        }

        /**
         * Fetch a list of up to 10 file names and IDs.
         * @return List of Strings describing files, or an empty list if no files
         *         found.
         * @throws IOException work with google api.
         */
        private List<String> getDataFromApi() throws IOException {

            List<String> fileInfo = new ArrayList<>();
            // Requests one page of at most 10 files, limited to their id and name fields plus the
            // next-page token, which is not read.
            com.google.api.services.drive.model.FileList result = mService.files().list()
                    .setPageSize(10)
                    .setFields("nextPageToken, files(id, name)")
                    .execute();
            List<com.google.api.services.drive.model.File> files = result.getFiles();
            // A null file list is treated like an empty one, so the caller gets an empty list
            // rather than null.
            if (files != null) {
                for (com.google.api.services.drive.model.File file : files) {
                    fileInfo.add(String.format("%s (%s)\n", file.getName(), file.getId()));
                }
            }
            return fileInfo;
        }

        /**
         * Overriden method excute UI thread after doInBackground.
         * @param output string result.
         */
        @Override
        protected void onPostExecute(List<String> output) {
            mProgress.hide();
            // The activity finishes only when at least one file came back; a Drive with no files
            // returns an empty list, so the screen stays open with the progress dialog hidden.
            if (output != null && output.size() != 0) {
                output.add(0, "Data retrieved using the Drive API:");
                String message = TextUtils.join("\n", output);
                CloudConfigureActivity.this.finish();
            }
        }

        @Override
        protected void onCancelled() {
            mProgress.hide();
            if (mLastError != null) {
                // Three recovery paths: a Play Services problem shows the error dialog, an auth
                // problem launches the consent intent, and anything else is shown as a toast.
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // The consent result returns under REQUEST_AUTHORIZATION, where RESULT_OK
                    // reruns getResultsFromApi.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            CloudConfigureActivity.REQUEST_AUTHORIZATION);
                } else {
                    Toast.makeText(CloudConfigureActivity.this, mLastError.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Opens the login screen that fits the current CRM type; without connectivity it only shows a
     * warning dialog and returns.
     */
    private void openNewActivity() {
        if (!Utils.isOnline((this))) {
            Utils.showInformationAlertDialog(CloudConfigureActivity.this, R.string.warning, R.string.no_internet);
            return;
        }

        // Capsule with OAuth gets its own auth screen; a Capsule account of any other auth type
        // falls through to the generic AuthActivity further down.
        if (CrmData.getCrmType().equalsIgnoreCase("capsulecrm") && CrmData.getAccountParam("", "auth_type", "").equalsIgnoreCase("oauth")) {
            startActivity(new Intent(this, CapsuleAuthActivity.class));
            return;
        }

        // Nimble and Infusionsoft with OAuth share NimbleAuthActivity, and each OAuth branch here
        // returns so the generic fallback below cannot open a second screen.
        if ((CrmData.getCrmType().equalsIgnoreCase("nimblecrm") || CrmData.getCrmType().equalsIgnoreCase("infusionsoftcrm"))
                && CrmData.getAccountParam("", "auth_type", "").equalsIgnoreCase("oauth")) {
            Intent intent = new Intent(CloudConfigureActivity.this, NimbleAuthActivity.class);
            startActivity(intent);
            return;
        }
        else if(CrmData.getCrmType().equalsIgnoreCase("outlook") && CrmData.getAccountParam("", "auth_type", "").equalsIgnoreCase("oauth")){
            Intent intent;
            try {
                // The Outlook screen is loaded by class name at runtime; if that class cannot be
                // found, the error is logged and nothing opens.
                intent = new Intent(CloudConfigureActivity.this, Class.forName("entity.OutlookAuthActivity"));
            } catch (ClassNotFoundException e) {
                Log.e("LOG_TAG", "entity.OutlookAuthActivity not found; " + e.getMessage());
                return;
            }
            startActivity(intent);
            return;
        }
        else if (CrmData.getCrmType().equalsIgnoreCase("hubspotcrm")) {
            // Preselects API Key (index 1) only when a login exists and "isoauth" is stored false;
            // "isoauth" defaults to true, so a fresh setup preselects OAuth (index 0).
            int checked = (CrmData.isLogged() && !Prefs.getPrefsPtr().getPrefsBoolByKey("isoauth", true)) ? 1 : 0;
            SpannableString spannableQB = new SpannableString("\n");
            CharSequence loginItemQB = Utils.getSpannableString("OAuth 2.0 Authentication\n", getString(R.string.hubspot_oauth_auth));
            CharSequence gpItemQB = Utils.getSpannableString("API Key Authentication\n", getString(R.string.hubspot_api_auth));
            CharSequence[] items = new CharSequence[]{loginItemQB, gpItemQB};
            final AlertDialog.Builder builder = new AlertDialog.Builder(CloudConfigureActivity.this);
            builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(LOG_TAG, "hubspot; checked CRM #" + which, 3);
                }
            });
            builder.setNegativeButton(com.fenvidex.phone2crm.R.string.cancel, null);
            builder.setPositiveButton(com.fenvidex.phone2crm.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is read from the dialog's list when OK is pressed, not from the
                    // item-click listener, which only logs. Index 0 stores isoauth true and opens
                    // NimbleAuthActivity; index 1 stores false and opens AuthActivity.
                    int checkedButton = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    Log.d(LOG_TAG, "openNewActivity; setPositiveButton, onClick: checked " + checkedButton + " (1 - GP)", 3);
                    Intent intent;
                    if (checkedButton == 0) {
                        Prefs.getPrefsPtr().savePrefsByKey("isoauth", true);
                        // setDefaultCurrentCrm runs after the auth-type flag is saved and before
                        // the auth screen starts.
                        CrmData.setDefaultCurrentCrm();
                        intent = new Intent(CloudConfigureActivity.this, NimbleAuthActivity.class);
                        startActivity(intent);
                        return;
                    }
                    else if (checkedButton == 1) {

                        Prefs.getPrefsPtr().savePrefsByKey("isoauth", false);
                        CrmData.setDefaultCurrentCrm();
                        intent = new Intent(CloudConfigureActivity.this, AuthActivity.class);
                        startActivityForResult(intent, 10001);
                    }
                    dialog.dismiss();
                }
            });
            builder.setTitle(R.string.select_authorization_type);
            builder.create().show();
        }

        // Generic fallback for every CRM type except Dynamics and HubSpot, which open their own
        // selection dialogs; control only reaches here when no earlier branch returned.
        if (!CrmData.getCrmType().equalsIgnoreCase("msdynamicscrm") && !CrmData.getCrmType().equalsIgnoreCase("hubspotcrm")){
            Intent intent = new Intent(CloudConfigureActivity.this, AuthActivity.class);
            startActivityForResult(intent, 10001);
        }

        if (CrmData.getCrmType().equalsIgnoreCase("msdynamicscrm")) {
            // Preselects Dynamics GP (index 1) only when a login exists and the GP flag is set;
            // otherwise plain Dynamics (index 0) is selected.
            int checked = (CrmData.isLogged() && Prefs.getPrefsPtr().isDynamicsGP()) ? 1 : 0;
            CharSequence dynamicsItem = "Dynamics";
            CharSequence gpItem = "Dynamics GP";
            CharSequence[] items = new CharSequence[]{dynamicsItem, gpItem};
            final AlertDialog.Builder builder = new AlertDialog.Builder(CloudConfigureActivity.this);
            builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(LOG_TAG, "openNewActivity; checked CRM #" + which, 3);
                }
            });
            builder.setNegativeButton(com.fenvidex.phone2crm.R.string.cancel, null);
            builder.setPositiveButton(com.fenvidex.phone2crm.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int checkedButton = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    Log.d(LOG_TAG, "openNewActivity; setPositiveButton, onClick: checked " + checkedButton + " (1 - GP)", 3);
                    Intent intent;
                    // Both choices open AuthActivity the same way; the only difference is the GP
                    // flag stored before setDefaultCurrentCrm runs.
                    if (checkedButton == 0) {

                        Prefs.getPrefsPtr().setDynamicsGP(false);
                        CrmData.setDefaultCurrentCrm();
                        intent = new Intent(CloudConfigureActivity.this, AuthActivity.class);
                        startActivityForResult(intent, 10001);

                    }
                    else if (checkedButton == 1) {

                        Prefs.getPrefsPtr().setDynamicsGP(true);
                        CrmData.setDefaultCurrentCrm();
                        intent = new Intent(CloudConfigureActivity.this, AuthActivity.class);
                        startActivityForResult(intent, 10001);
                    }
                    dialog.dismiss();
                }
            });
            builder.setTitle(R.string.choose_crm_type);
            builder.create().show();
        }
    }


}
