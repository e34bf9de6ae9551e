/*
 * Runs queued background jobs for call records, and the intent action chooses the job: upload a
 * recording to Google Drive, upload it over FTP, insert a row into the local records table, send
 * call data to the CRM, or pass a file path through unchanged. The upload jobs build a JSONObject
 * holding "code" and "value", and saveLink reads it. On success saveLink marks the record as
 * written, stores the link, passes it to the CRM through updateDescription and can delete the
 * local file. Database work goes through DBManager's shared instance, using openDatabase and
 * closeDatabase around the statements. Single quotes in stored paths are swapped for the marker
 * %20xyz when written and restored when read back.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundServiceJobIntent extends JobIntentService {
    /**
     * Rebuilt on every Drive upload in getDataFromApi, using the metadata scope and exponential
     * back-off, and then handed to the Drive client.
     */
    GoogleAccountCredential mCredential;
    /**
     * Assigned in getDataFromApi and then used by sendFile, so sendFile relies on being called
     * only after that assignment.
     */
    private Drive mService = null;
    /**
     * JobIntentService expects one fixed job id per service class, and enqueueWork passes this one
     * for every job.
     */
    static final int JOB_ID = 1001;

    //this is the log tag for the class.
    final String TAG = "JobIntentService";
    public static final String LOG_TAG = "BackgroundServiceJobIntent";

    //Scope for the Google Drive API.
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/drive.metadata" };

    /**
     * Called when the BackgroundService is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Name of the Drive folder that getDataFromApi looks for, and creates at the root when no
     * untrashed match exists.
     */
    public static final String nameFolder = "CallTracker";
    /**
     * Prefix that sendFile joins with the uploaded file's id to form the link saved as the
     * record's destination.
     */
    public static final String pathPart = "https://drive.google.com/open?id=";


    /**
     * Entry point for callers: it queues the intent so that onHandleWork later runs it on the
     * service's worker thread.
     */
    static void enqueueWork(Context context, Intent intent) {
        Log.d("JobIntentService", "enqueueWork");
        enqueueWork(context, BackgroundServiceJobIntent.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("onHandleWork", "intent", 5);

        if (intent != null) {
            String action = intent.getAction();
            String path = intent.getStringExtra("path");
            // Defaults to -1 when the caller gives no record id, so the later updates run with _id
            // -1.
            int id = intent.getIntExtra("id", -1);
            Log.d(LOG_TAG, action);
            // 1 - upload the file to Google Drive
            if ("1".equals(action)) {
                Log.d(LOG_TAG, "write file to google Drive", 4);

                // Drive uploads run only when an account is stored in the preferences. Otherwise
                // the job ends without touching the database.
                if (!Prefs.getPrefsPtr().getGoogleDriveAccount().isEmpty()) {
                    Log.d(LOG_TAG, "Google Drive account is set up", 4);

                    JSONObject data = null;
                    try {
                        data = this.getDataFromApi(path);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "doInBackground E:" + e.getMessage());
                        String errorText = e.getMessage();
                        // Uses a resource string as a fallback so the error result still carries
                        // readable text when the exception has no message.
                        if (TextUtils.isEmpty(errorText)) {
                            errorText = getString(R.string.unknown_error);
                        }
                        try {
                            // Code -1 marks failure. saveLink only acts on code 0, so this result
                            // leaves the record as it was.
                            data = new JSONObject()
                                    .put("code", -1)
                                    .put("value", errorText);
                        } catch (Exception e1) {
                            Log.e(LOG_TAG, "onHandleIntent E1:" + e.getMessage());
                        }
                    }
                    this.saveLink(data, id, path);
                    Log.d(LOG_TAG, "Google Drive account is set up", 4);
                }
            }
            // 2 - upload the file to FTP
            else if ("2".equals(action)) {
                Log.d(LOG_TAG, "write file to FTTP", 4);

                JSONObject data = null;
                try {
                    // Unlike the Drive branch, this one does not check settings up front, because
                    // getDataFromFTP checks the FTP preferences itself.
                    data = this.getDataFromFTP(path);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "doInBackground E:" + e.getMessage());
                    String errorText = e.getMessage();
                    if (TextUtils.isEmpty(errorText)) {
                        errorText = getString(R.string.unknown_error);
                    }
                    try {
                        data = new JSONObject()
                                .put("code", -1)
                                .put("value", errorText);
                    } catch (Exception e1) {
                        Log.e(LOG_TAG, "onHandleIntent E1: " + e.getMessage(), 1);
                    }
                }
                this.saveLink(data, id, path);
            }
            // 3 - save the record to the database
            else if ("3".equals(action)) {
                // Action 3 only inserts a row, and actions other than 1 to 5 are ignored.
                this.saveToDatabase(intent);
            } else if ("4".equals(action)) {
                sendCallToCrm(intent);
            } else if ("5".equals(action)) {
                sendDatafileToCrm(intent);
            }
        }
    }


    /**
     * Sends one call to the CRM and records the outcome in the row given by the "id" extra, using
     * status 2 for success and 1 for failure. If any parsing or CRM error reaches the outer
     * catches, it is logged and false is returned without a status update.
     */
    private boolean sendCallToCrm(Intent intent) {
        boolean success = false;
        String jo = intent.getStringExtra("jo");
        int id = intent.getIntExtra("id", -1);
        String contactInfo = intent.getStringExtra("contactInfo");
        try {
            ContactInfo contactInfoStructure = new ContactInfo();
            contactInfoStructure.setJson(new JSONObject(contactInfo));
            // An empty "jo" means only the call itself is reported, and the returned CRM id is
            // kept. A non-empty "jo" is parsed as extra JSON data and sent with the contact. A
            // null "jo" throws here and ends in the generic catch.
            if (jo.isEmpty()) {
                try {
                    String idCall = CrmData.getConfigureCRM().sendDataAboutCallToCrm(getApplicationContext(), contactInfoStructure);
                    if (!TextUtils.isEmpty(idCall)) {
                        // The CRM's call id is saved into the path column so that
                        // updateDescription can later find it through the row's history_id.
                        updateRecordPath(2, idCall, id);
                        success = true;
                        sendStatisticAboutCallToFirebase(success);
                        return success;
                    } else {
                        // An empty id from the CRM counts as failure, so the status becomes 1 with
                        // an empty path.
                        updateRecordPath(1, "", id);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "sendCallToCrm E1: " + e.getMessage());
                }
                sendStatisticAboutCallToFirebase(success);
            } else {
                JSONObject jsonObject = new JSONObject(jo);
                // This branch changes only status and destination, clearing destination to "". It
                // sends no statistic.
                if (CrmData.getConfigureCRM().sendDataToCrm(getApplicationContext(), contactInfoStructure, jsonObject)) {
                    success = true;
                    updateRecordTable(2, "", id);
                } else {
                    updateRecordTable(1, "", id);
                }
                return success;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "sendCallToCrm E2: " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendCallToCrm E3: " + e.getMessage());
        }
        return false;
    }


    /**
     * Reports one analytics event in category "call_save" with value 1, using the action
     * "call_save_success" or "call_save_error". If no tracker is available, nothing is sent, and
     * any failure is only logged.
     */
    public void sendStatisticAboutCallToFirebase(boolean success) {
        try {
            Phone2CrmApplication application = ((Phone2CrmApplication) getApplication());
            Tracker mTracker = application.getDefaultTracker();
            String actionName = "call_save_success";
            if (!success) {
                actionName = "call_save_error";
            }
            if (mTracker != null) {
                Utils.sendStatistic(mTracker, "call_save",
                        actionName, null, 1l);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendStatisticAboutCallToFirebase E1: " + e.getMessage(), 5);
        }
    }

    /**
     * Builds a success result whose value is the "path" extra itself, so saveLink stores that path
     * as the destination and forwards it to the CRM. If delete-after-upload is enabled, saveLink
     * then deletes the file at that same path.
     */
    public void sendDatafileToCrm(Intent intent) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", 0);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "sendDatafileToCrm E1: " + e.getMessage(), 5);
        }
        try {
            String path = intent.getStringExtra("path");
            Log.e(LOG_TAG, "sendDatafileToCrm url: " + path);
            jo.put("value", path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int id = intent.getIntExtra("id", -1);
        String path = intent.getStringExtra("path");
        this.saveLink(jo, id, path);
    }

    /**
     * A missing "jo" extra is stored as an empty path. The "contactInfo" JSON goes into the
     * destination column, and "type" defaults to 0.
     */
    public void saveToDatabase(Intent intent) {
        String jo = intent.getStringExtra("jo");
        String history_id = intent.getStringExtra("history_id");
        int type = intent.getIntExtra("type", 0);
        String contactInfo = intent.getStringExtra("contactInfo");
        if (jo == null) {
            prepareTableRecordToSave(contactInfo, history_id, "", type);
        } else {
            prepareTableRecordToSave(contactInfo, history_id, jo, type);
        }
    }


    //Stores the uploaded file's link when the result code is 0
    public void saveLink(JSONObject jo, int id, String path) {
        try {
            // getString turns the integer 0 put by the producers into "0", so only success results
            // get through. A success result with no "value" throws here and is only logged.
            if (jo.getString("code").equals("0")) {
                String results = jo.getString("value");

                // Status 2 marks the record as written, and the link becomes its destination.
                this.updateRecordTable(2, results, id);
                this.updateDescription(results, id);

                // The local recording is removed only after its link has been stored, and only
                // when the user has enabled deletion after upload.
                if (Prefs.getPrefsPtr().getDeleteAfterUpload()) {
                    File file = new File(path);
                    file.delete();
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "saveLink E: " + e.getMessage(), 5);

        }
    }

    /**
     * Finds the history_id of the record with this _id, then reads the path of the type-4 record
     * with that history_id and sends it to the CRM together with the new link. If either lookup
     * finds no row, the method only logs.
     */
    private void updateDescription(String results, int id) {
        String query = "select history_id from records where _id=" + id;
        Cursor cursor = DBManager.getInstance().openDatabase().rawQuery(query, null);
        Log.d(LOG_TAG, "updateDescription cursornewdump1\n" + DatabaseUtils.dumpCursorToString(cursor));
        if (!cursor.moveToFirst()) {
            Log.d(LOG_TAG, "updateDescription, cursor  no any task to update", 5);
        } else {
            // The history_id is inserted into the SQL text without quotes, so it is compared as
            // written in the column.
            query = "select path from records where type=4 AND history_id=" + cursor.getString(0);
            cursor.close();
            cursor = DBManager.getInstance().openDatabase().rawQuery(query, null);
            Log.d(LOG_TAG, "updateDescription cursornewdump2\n" + DatabaseUtils.dumpCursorToString(cursor));
            try {
                if (!cursor.moveToFirst()) {
                    Log.d(LOG_TAG, "updateDescription, cursor1   no any task to update", 5);
                } else {
                    String historyIds;
                    String destPath = "";
                    historyIds = cursor.getString(0);

                    destPath = historyIds;
                    // Reverses the quote swap done in updateRecordPath and
                    // prepareTableRecordToSave. For example, O%20xyzNeil becomes O'Neil.
                    destPath = destPath.replaceAll("(?s)%20xyz", "'");

                    Log.d(LOG_TAG, "updateDescription  " + destPath, 1);

                    // When recordings are stored in the CRM itself, there is no separate link to
                    // send, so the CRM is skipped.
                    if (Prefs.getPrefsPtr().getVoiceCloud().equalsIgnoreCase("crm")) {
                        //nothing to update when the record is stored in the CRM itself
                    } else {
                        CrmData.getConfigureCRM().updateDataAboutCallToCrm(getApplicationContext(), destPath, results);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "updateDescription: E: " + e.getMessage());
            }
            DBManager.getInstance().closeDatabase();
        }
        cursor.close();
        DBManager.getInstance().closeDatabase();
    }

    private void updateRecordTable(int writtenStatus, String destination, int id) {
        SQLiteDatabase db = null;
        try {
            db = DBManager.getInstance().openDatabase();
            // This formatted string is only used for the log line. The update below binds its
            // values as arguments, so quotes in destination need no escaping.
            String sql = String.format("update records set status=%d, destination='%s' where _id=%d;",
                    writtenStatus, destination, id);
            Log.d(LOG_TAG, "updateRecordTable  " + sql, 5);
            db.execSQL("update records set status=?, destination=? where _id=?;",
                    new Object[]{writtenStatus, destination, id});
        } catch (Exception e) {
            Log.e(LOG_TAG, "updateRecordTable E1:" + e.getMessage(), 5);
        } finally {
            if (db != null) {
               DBManager.getInstance().closeDatabase();
           }
        }
    }

    /**
     * Sets status and path on one record. The path is placed inside quotes in the SQL text, so its
     * quotes are replaced first.
     */
    private void updateRecordPath(int writtenStatus, String path, int id) {
        SQLiteDatabase db = null;
        try {
            String destPath = path;
            try {
                if (!TextUtils.isEmpty(path)) {
                    destPath = path;
                    // A single quote would end the SQL string literal early, so each one becomes
                    // %20xyz. For example, ab'c is stored as ab%20xyzc.
                    destPath = destPath.replaceAll("(?s)'", "%20xyz");
                    Log.d(LOG_TAG, "destPath destPath: " + destPath, 7);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "updateRecordPath E1: " + e.getMessage());
            }
            db = DBManager.getInstance().openDatabase();
            String sql = String.format("update records set status=%d, path='%s' where _id=%d;",
                    writtenStatus, destPath, id);
            Log.d(LOG_TAG, "updateRecordPath  " + sql, 5);
            db.execSQL(sql);
        } catch (Exception e) {
            Log.e(LOG_TAG, "updateRecordPath E2:" + e.getMessage());
        } finally {
            if ( db != null) {
               DBManager.getInstance().closeDatabase();
           }
        }
    }


    /**
     * Inserts a new records row and returns true on success. The contact JSON goes into
     * destination and the path into path, and both are bound as arguments. history_id and type are
     * formatted straight into the SQL text.
     */
    private boolean prepareTableRecordToSave(String json, String history_id, String path, int type) {
        SQLiteDatabase db = null;
        try {
            // A null path makes replaceAll throw. That is caught here, and the path is then set to
            // "" below.
            path = path.replaceAll("(?s)'", "%20xyz");
        } catch (Exception e) {
            Log.e(LOG_TAG, "prepareTableRecordToSave E: " + e.getMessage());
        }
        if (json==null){
            json="";
        }
        if (history_id==null){
            history_id="";
        }

        if (path==null){
            path="";
        }
        try {
            db = DBManager.getInstance().openDatabase();
            String sql = ("insert into records (" +
                    "history_id," +
                    "type," +
                    "path," +
                    "destination" +
                    ") values (" +
                    "%s, %s,?,?" +
                    ");");
            // The format call fills in only the two %s slots, leaving the two ? placeholders for
            // the bound path and json values.
            db.execSQL(String.format(sql, history_id, type), new Object[]{path, json});
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "prepareTableRecordToSave E1 :" + ex.getMessage(),1);
        } finally {
            if (db != null) {
              DBManager.getInstance().closeDatabase();
           }
        }
        return false;
    }


    /**
     * Returns a code/value result in which value is the string returned by the FTP helper. An
     * empty string, whether from failure, an exception or missing settings, gives code -1.
     */
    private JSONObject getDataFromFTP(String path) throws IOException {
        String tmp = "";
        try {
            String hostAddress = Prefs.getPrefsPtr().getFtpIp();
            String port = Prefs.getPrefsPtr().getFtpPort();
            String login = Prefs.getPrefsPtr().getFtpLogin();
            String password = Prefs.getPrefsPtr().getFtpPassword();
            String folder = Prefs.getPrefsPtr().getFtpFolder();

            // Host, port, login and password must all be set, while the folder may be empty.
            // Otherwise the user is shown a toast and no upload is attempted.
            if (!hostAddress.isEmpty() && !login.isEmpty()
                    && !port.isEmpty() && !password.isEmpty()) {
                FTPUtils ftpUtils = new FTPUtils();
                ftpUtils.FtpUpload(new File(path));
                tmp = ftpUtils.doInBackground(hostAddress, port, login, password, folder);
            } else {
                Toast.makeText(getApplicationContext(), R.string.ftp_not_set, Toast.LENGTH_LONG).show();
                Log.d(LOG_TAG, "getDataFromFTP  "+R.string.ftp_not_set, 5);

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDataFromFTP E:" + e.getMessage(), 1);
        }


        JSONObject jo = new JSONObject();
        try {
            // The result is judged only by whether tmp is empty. For example, "" gives code -1,
            // and any returned text gives code 0.
            jo.put("code", TextUtils.isEmpty(tmp) ? -1 : 0);
            jo.put("value", tmp);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDataFromFTP E1:" + e.getMessage(), 1);
        }
        return jo;
    }


    /**
     * Uploads the file at path into the given Drive folder under its local file name, then opens
     * it to anyone as a reader so the returned link can be opened without signing in. This
     * requires mService to have been set by getDataFromApi.
     */
    private String sendFile(String folderId, String path) throws IOException {
        // create a new File and set its name and parent folder ID
        com.google.api.services.drive.model.File gFile = new com.google.api.services.drive.model.File();

        gFile.setParents(Collections.singletonList(folderId));

        java.io.File uploadFile = new java.io.File(path);
        gFile.setName(uploadFile.getName());

        FileContent mediaContent =
                new FileContent("audio/3gpp2", uploadFile //hardcoded mime type
        );

        // upload to google drive
        gFile = mService.files().create(gFile, mediaContent)
                .setFields("id, parents")
                .execute();

        // Passes the new file id with "anyone" and "reader" to the shared permission helper.
        Utils.insertPermission(mService, gFile.getId(), "anyone", "reader");
        Log.d(LOG_TAG, "sendFile file = https://drive.google.com/open?id=" + gFile.getId(), 5);

        return pathPart + gFile.getId();
    }

    /**
     * Sending data to Google Drive.
     */
    private JSONObject getDataFromApi(String path) throws IOException {
        // Starts with code 0, and value is added only after a successful upload. On any Drive
        // failure the result has no value, so saveLink's read of "value" fails and the record
        // stays unchanged.
        JSONObject data = new JSONObject();
        try {


            data.put("code", 0);

        } catch (JSONException e) {

            Log.e(LOG_TAG, "getDataFromApi E1: " + e.getMessage(), 1);
        }
        String accountName = Prefs.getPrefsPtr().getPrefsByKey("accountName");
        Log.d(LOG_TAG, "getDataFromApi accountName = " + accountName.replace("@", "%4&0"), 5);

        // The account name comes from the "accountName" preference and selects which Google
        // account authorizes the Drive calls.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        //get email address from shared prefernces
        mCredential.setSelectedAccountName(accountName);

        if (accountName != null) {

            Log.d(LOG_TAG, "getDataFromApi user authorize & accountName = " + accountName, 5);

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // Builds a Drive client on a fresh HTTP transport and stores it in mService for
            // sendFile to use.
            mService = new Drive.Builder(
                    transport, jsonFactory, mCredential)
                    .setApplicationName("Drive API Android Quickstart").build();
            try {
                List<com.google.api.services.drive.model.File> fileList = null;
                Drive.Files.List request = null;
                // Searches the user's drive space for folders named CallTracker that are not
                // trashed, asking only for id, name and mime type.
                request = mService.files().list();

                //check if the folder exists in GDrive
                FileList result = request.setQ("mimeType ='application/vnd.google-apps.folder'"
                        + " and name = '" + nameFolder + "'" +
                        " and trashed = false")
                        .setSpaces("drive")
                        .setFields("files(id, name, mimeType)")
                        .execute();

                fileList = result.getFiles();


                // With no matching folder, one is created at the root first. With one or more
                // matches, the first is used.
                if (fileList.isEmpty() || fileList == null) {

                    com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();

                    file.setName(nameFolder);
                    file.setMimeType("application/vnd.google-apps.folder");

                    file = mService.files().create(file)
                            .setFields("id")
                            .execute();
                    String folderId = file.getId();
                    String url = sendFile(folderId, path);

                    data.put("value", url);

                } else {
                    String folderId = fileList.get(0).getId();
                    String url = sendFile(folderId, path);

                    data.put("value", url);
                }

            } catch (UserRecoverableAuthIOException e) {
                // This exception means the account still needs the user's consent, so only a toast
                // asks them to authorize Drive.
                Log.e(LOG_TAG, "getDataFromApi E1: " + e.getMessage(), 1);
                Toast.makeText(getApplicationContext(), "Authorize Google Drive", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e(LOG_TAG, "getDataFromApi E2: " + e.getMessage(), 1);
            }

        }
        return data;
    }
}
