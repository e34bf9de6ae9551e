/*
 * Runs connection checks for the CRM login and Google Drive, and reports each result in its own
 * row on screen. A tap on the test button starts a CRM login task. It also starts a Drive
 * file-listing task, but only when Google Play services, a selected account and a network are all
 * available. Every task adds to the shared counter through changeProgress when it starts and
 * subtracts when it finishes or is cancelled, so the progress dialog stays up until the last task
 * ends. Results come back on the UI thread as a two-element array (mark, then detail text) passed
 * to setLoginTest or setDriveTest. The credential is built in init, which onCreate calls before
 * the click listeners are attached.
 */
package com.fenvidex.phone2crm;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.fenvidex.phone2crm.tools.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectionActivity extends BaseActivity {
    private static final String LOG_TAG = "ConnectionActivity";
    /**
     * Built by setCredential, and read by getResultsFromApi, which treats a null selected account
     * name as having no account.
     */
    GoogleAccountCredential mCredential;
    ProgressDialog mProgress;
    // number of running test tasks; the progress dialog is shown while it is above zero
    int counter = 0;
    Button button_log;
    LinearLayout loginLayout, driveLayout, ftpLayout;
    TextView loginTest, driveTest, ftpTest;
    TextView loginMark, driveMark, ftpMark;
    TextView loginTitle, driveTitle, ftpTitle;
    Button testButton;
    static final int REQUEST_AUTHORIZATION = 1001;
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Only read-only metadata access is requested, which is enough to list file names and ids.
     */
    private static final String[] SCOPES = {DriveScopes.DRIVE_METADATA_READONLY};
    private static final String BUTTON_TEXT = "Test Connection";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(BUTTON_TEXT);
        // Created before init and before any task can call changeProgress, which assumes it is
        // non-null.
        mProgress = new ProgressDialog(this);
        init();
        button_log.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.sendLogsByEmail(ConnectionActivity.this);
                    }
                });

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks start from one click and run on their own. If the Drive prechecks
                // fail, only the login task runs, so the counter reaches 1 instead of 2.
                sendCrmRequest();
                getResultsFromApi();
            }
        });
    }

    public void init() {
        setCredential();
        button_log = findViewById(R.id.button_log);
        testButton = findViewById(R.id.button_test);
        testButton.setText(R.string.test_connection);
        loginTest = findViewById(R.id.test_item_1);
        loginMark = findViewById(R.id.test_mark_1);

        driveTest = findViewById(R.id.test_item_2);
        driveMark = findViewById(R.id.test_mark_2);

        ftpTest = findViewById(R.id.test_item_3);
        ftpMark = findViewById(R.id.test_mark_3);

        loginTitle = findViewById(R.id.con1_title);
        driveTitle = findViewById(R.id.con2_title);
        ftpTitle = findViewById(R.id.con3_title);

        loginLayout = findViewById(R.id.con1_layout);
        driveLayout = findViewById(R.id.con2_layout);
        ftpLayout = findViewById(R.id.con3_layout);
    }

    /**
     * str[0] goes to the mark view and str[1] to the detail text, so callers must pass at least
     * two elements or indexing throws.
     */
    public void setLoginTest(String[] str) {
        loginTest.setText(str[1]);
        loginMark.setText(str[0]);
        loginLayout.setVisibility(View.VISIBLE);
        loginTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same (mark, detail) array layout as setLoginTest, and the Drive row stays hidden
     * until the first result arrives.
     */
    public void setDriveTest(String[] str) {
        driveTest.setText(str[1]);
        driveMark.setText(str[0]);
        driveLayout.setVisibility(View.VISIBLE);
        driveTitle.setVisibility(View.VISIBLE);
    }

    public void setFtpTest(String[] str){
    }

    /**
     * Trace with both tasks: login starts (0 to 1, show), Drive starts (1 to 2, already showing),
     * login ends (2 to 1, stays), Drive ends (1 to 0, hide). It is called only from AsyncTask
     * callbacks that run on the UI thread, so the counter needs no locking.
     */
    public void changeProgress(boolean isShow) {
        if (isShow) {
            counter++;
        } else {
            counter--;
        }
        if (mProgress.isShowing() && counter == 0) {
            mProgress.hide();
        } else if (!mProgress.isShowing() && counter > 0) {
            mProgress.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks may still be running at this point, and only a dialog that is currently showing is
        // cancelled.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.cancel();
        }
    }

    public void checkFtp(){
        new FTPTask(this).execute();
    }

    public void sendCrmRequest() {
        new UserLoginTask(this).execute();
    }


    public void setCredential() {
        // The exponential back-off is the policy the credential applies when it retries token
        // requests.
        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
        // The account name comes from stored preferences. If none is stored or it matches no
        // device account, the selected name stays null and the Drive check reports "Need account".
        mCredential.setSelectedAccountName(Prefs.getPrefsPtr().getPrefsByKey(PREF_ACCOUNT_NAME));

    }

    /**
     * Probes Drive access by listing files. The collected strings are not shown; only whether the
     * request threw an error decides the reported row.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
        private Drive mService = null;
        private Exception mLastError = null;

        MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(transport, jsonFactory, credential).setApplicationName("Drive API Android Quickstart").build();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        private List<String> getDataFromApi() throws IOException {
            List<String> fileInfo = new ArrayList<String>();
            // Fetches one page of at most 10 files with only id and name requested; the next-page
            // token is not followed.
            FileList result = mService.files().list().setPageSize(10).setFields("nextPageToken, files(id, name)").execute();
            List<File> files = result.getFiles();
            if (files != null) {
                for (File file : files) {
                    // For example, a file named Notes with id x1 becomes "Notes (x1)" followed by
                    // a newline.
                    fileInfo.add(String.format("%s (%s)\n", file.getName(), file.getId()));
                }
            }
            return fileInfo;
        }

        @Override
        protected void onPreExecute() {
            changeProgress(true);
        }

        @Override
        protected void onPostExecute(List<String> output) {
            changeProgress(false);
            Log.d(LOG_TAG, "TEST: TRY ADD FOLDER FAIL", 4);
            setDriveTest(new String[]{"Success", "OK"});
        }

        @Override
        protected void onCancelled() {
            changeProgress(false);
            // A null error means the task was cancelled without an exception being caught in
            // doInBackground.
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    Log.d(LOG_TAG, "TEST: Aquire Google Services   FAIL", 4);
                    setDriveTest(new String[]{"Aquire Google Services", "BAD"});

                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // Launches the account consent screen with REQUEST_AUTHORIZATION. The Drive
                    // row is not updated on this branch.
                    startActivityForResult(((UserRecoverableAuthIOException) mLastError).getIntent(), ConnectionActivity.REQUEST_AUTHORIZATION);
                } else {
                    Log.d(LOG_TAG, "TEST:  The following error occurred:\n"
                            + mLastError.getMessage() + " FAIL", 4);
                    setDriveTest(new String[]{"The following error occurred:\n"
                            + mLastError.getMessage(), "BAD"});

                }
            } else {
                Log.d(LOG_TAG, " TEST:   Request cancelled.  FAIL", 4);
                setDriveTest(new String[]{"Request cancelled.", "BAD"});

            }
        }
    }

    /**
     * The prechecks run in order and the first failure fills the Drive row. No task starts in that
     * case, so changeProgress is never called for Drive.
     */
    private void getResultsFromApi() {
        if (!isGooglePlayServicesAvailable()) {
            Log.d(LOG_TAG, "TEST: isGooglePlayServicesAvailable FAIL", 4);
            setDriveTest(new String[]{"Aquire Google Services", "BAD"});

        } else if (mCredential.getSelectedAccountName() == null) {
            Log.d(LOG_TAG, "TEST: GOOGLE Need account FAIL", 4);
            setDriveTest(new String[]{"Need account", "BAD"});

        } else if (!isDeviceOnline()) {
            Log.d(LOG_TAG, "TEST: No network connection available.", 4);
            setDriveTest(new String[]{"No network connection available.", "BAD"});

        } else {
            new MakeRequestTask(mCredential).execute();
        }
    }

    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network (no connection at all) and a present but disconnected network both
        // count as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS, such as services that are missing or need an update,
        // counts as unavailable.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the action bar up arrow, behaves as the back button.
        super.onBackPressed();
        return true;
    }


    /**
     * CRM credentials are read from CrmData once, in the constructor on the UI thread. The login
     * itself runs in the background.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mUserName;
        private final String mPassword;
        private final String mUrl;
        private final String mCrmSecureKey;
        /**
         * Empty until a login succeeds; it is written in doInBackground and read in onPostExecute,
         * and AsyncTask orders these two steps.
         */
        String mCrmKey = "";
        private final Context context;

        UserLoginTask(Context context) {
            this.mUserName = CrmData.getCrmUserName();
            this.mPassword = CrmData.getCrmPassword();
            this.mCrmSecureKey = CrmData.getCrmSecurityKey();
            this.mUrl = CrmData.getCrmUrl();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            changeProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                // A null or empty key counts as failure, as does any exception. Exceptions are
                // logged and swallowed, so onPostExecute still runs and receives false.
                mCrmKey = CrmData.getConfigureCRM().crmLogin(context, mUrl, mUserName, mPassword, mCrmSecureKey);
                // Logs only whether a key arrived, not the key itself.
                Log.d(LOG_TAG, "CrmLogin mCrmKey received:" + !TextUtils.isEmpty(mCrmKey), 5);
                if (!TextUtils.isEmpty(mCrmKey)) {
                    result = true;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "TEST: UserLoginTask doInBackground E: " + e.getLocalizedMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            changeProgress(false);
            if (success) {
                CrmData.setLogged(true);
                // Stores the fresh key together with the credentials it was obtained with, after
                // marking the session as logged in.
                CrmData.saveCrmAccountInfo(mUrl, mUserName, mPassword, mCrmKey, mCrmSecureKey, false);
                Log.d(LOG_TAG, "TEST: UserLoginTask LOGIN TEST OK", 4);
               setLoginTest(new String[]{"Success", "OK"});

            } else {
                setLoginTest(new String[]{"Fail", "Bad"});
                Log.d(LOG_TAG, "TEST: UserLoginTask LOGIN TEST FAIL", 4);
            }
        }

        @Override
        protected void onCancelled() {
            // Keeps the shared counter balanced when the task is cancelled, since onPostExecute
            // does not run then.
            changeProgress(false);
        }
    }

    /**
     * Checks the FTP connection through FTPUtils in the background. It is started through checkFtp
     * and routes its result to setFtpTest with the same (mark, detail) layout.
     */
    public class FTPTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;

        FTPTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Registers this task with the shared progress counter, balanced by
            // changeProgress(false) in onPostExecute or onCancelled.
            changeProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FTPUtils ftpUtils = new FTPUtils();
           return ftpUtils.checkConnection();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            changeProgress(false);
            if(success) {
                setFtpTest(new String[]{"Success", "OK"});
            } else {
                setFtpTest(new String[]{"Failled", "BAD"});
            }
        }

        @Override
        protected void onCancelled() {
            changeProgress(false);
        }
    }
}
