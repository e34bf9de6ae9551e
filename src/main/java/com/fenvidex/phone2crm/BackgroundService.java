/*
 * Runs as an IntentService, so each queued intent is handled on its worker thread one at a time,
 * and onHandleIntent branches on the action string "1" to "5". Actions 1 and 2 upload a recorded
 * file to Google Drive or FTP and turn the outcome into a {code, value} JSON object that saveLink
 * stores in the records table. Action 3 inserts a records row, action 4 sends call or voice-file
 * data to the configured CRM, and action 5 stores a given path as the link. Rows are addressed by
 * the "id" extra, so the update actions assume a row with that _id already exists, with status 2
 * marking success and 1 failure. The Drive client in mService is built by getDataFromApi before
 * sendFile uses it.
 */
package com.fenvidex.phone2crm;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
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

public class BackgroundService extends IntentService {
    /**
     * The name given to the superclass is used for the IntentService worker thread.
     */
    public BackgroundService() {
        super("BackgroundService");
    }
    /**
     * Name of the Drive folder uploads go into; getDataFromApi looks it up by this name and
     * creates it when no untrashed folder matches.
     */
    public final static String nameFolder = "CallTracker";
    /**
     * Joined with the Drive file id in sendFile to form the link that saveLink stores as a
     * record's destination.
     */
    public final static String pathPart = "https://drive.google.com/open?id=";
    /**
     * Only the Drive metadata scope is requested when the OAuth2 credential is built in
     * getDataFromApi.
     */
    private static final String[] SCOPES = {com.google.api.services.drive.DriveScopes.DRIVE_METADATA};

    /**
     * Rebuilt on every Drive upload from the "accountName" preference.
     */
    GoogleAccountCredential mCredential;
    /**
     * Stays null until getDataFromApi builds it; sendFile dereferences it, so it must only run
     * after that.
     */
    private Drive mService = null;
    public final static String LOG_TAG = "BackgroundService";

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("onHandleIntent","intent", 6);
        if (intent != null) {
            final String action = intent.getAction();

            // "path" is the local file path for actions 1 and 2 and the link itself for action 5;
            // "id" is the records row _id, -1 when absent.
            String googlepath = intent.getStringExtra("path");
            int id = intent.getIntExtra("id", -1);

            Log.d(LOG_TAG, action);
            if ("1".equals(action)) {
                Log.d(LOG_TAG, "write file to google Drive", 4);
                // An empty account preference skips the upload entirely, so no record is touched.
                if (!Prefs.getPrefsPtr().getGoogleDriveAccount().isEmpty()) {
                    Log.d(LOG_TAG, "Google Drive account is set up", 4);
                    JSONObject jInfoObj = null;
                    try {
                        jInfoObj = getDataFromApi(googlepath);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "doInBackground E:" + e.getMessage());
                        String message = e.getMessage();
                        if (TextUtils.isEmpty(message)) {
                            message = getString(R.string.unknown_error);
                        }
                        try {
                            jInfoObj = new JSONObject().put("code", -1).put("value", message);
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "onHandleIntent E1:" + e.getMessage());
                        }
                    }

                    saveLink(jInfoObj, id, googlepath);

                    Log.d(LOG_TAG, "Google Drive account is set up", 4);
                }//end if get account
            } else if ("2".equals(action)) {
                Log.d(LOG_TAG, "write file to FTTP", 4);
                JSONObject jInfoObj = null;
                try {
                    jInfoObj = getDataFromFTP(googlepath);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "doInBackground E:" + e.getMessage());
                    String message = e.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.unknown_error);
                    }
                    try {
                        jInfoObj = new JSONObject().put("code", -1).put("value", message);
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "onHandleIntent E1: " + e.getMessage(), 1);
                    }
                }
                saveLink(jInfoObj, id, googlepath);
            } else if ("3".equals(action)) {//save to database
                saveToDatabase(intent);
            } else if ("4".equals(action)) {
                sendCallToCrm(intent);
            } else if ("5".equals(action)) {//wtite info about call to crm, update record voice url file
                sendDatafileToCrm(intent);
            }
        }
    }

    /**
     * return true - sent, false - not sent or do not set up crm
     */
    private boolean sendCallToCrm(Intent intent){
        boolean result = false;
        final String jc = intent.getStringExtra("jo");
        int id = intent.getIntExtra("id", -1);
        String contactInfo = intent.getStringExtra("contactInfo");
        try {
            JSONObject jo = new JSONObject(contactInfo);
            ContactInfo mContactInfo = new ContactInfo();
            mContactInfo.setJson(jo);
            // An empty "jo" extra means the call itself is reported; a non-empty one is JSON
            // describing a voice file to attach.
            if (jc.isEmpty()) {//sending info about call
                try {
                // A non-empty return marks success; updateRecordPath stores it in the row's path
                // column, where updateDescription later looks it up through the row's history_id.
                String leadoruuid = CrmData.getConfigureCRM().sendDataAboutCallToCrm(getApplicationContext(), mContactInfo);
                    if (!TextUtils.isEmpty(leadoruuid)) {
                        updateRecordPath(2, leadoruuid, id);//update status = success and path(lead, contact, uuid)
                        result = true;
                        sendStatisticAboutCallToFirebase(true);
                    } else {// send Data doesn't pass
                        updateRecordPath(1, "", id);//update status= not success
                        sendStatisticAboutCallToFirebase(false);
                    }
            } catch (Exception e) {
                Log.e(LOG_TAG, "sendCallToCrm E1: " + e.getMessage());
                sendStatisticAboutCallToFirebase(false);
            }

            } else {//voice file
                // A malformed "jo" value lands in the JSONException catch, leaving the row status
                // unchanged and returning false.
                JSONObject jsonData = new JSONObject(jc);
                //check and add file link to CRM
                boolean addingResult = CrmData.getConfigureCRM().sendDataToCrm(getApplicationContext(), mContactInfo, jsonData);
                // This branch records the outcome with updateRecordTable, so the destination
                // column is overwritten with an empty string whether the CRM accepted the data or
                // not.
                if (addingResult) {
                    //we should update status = success
                    updateRecordTable(2, "", id);//
                    result = true;
                } else {
                    //update status = not success'
                    updateRecordTable(1, "", id);//update status= not success
                }

            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "sendCallToCrm E2: " + e.getMessage());
        } catch (Exception e2) {
            Log.e(LOG_TAG, "sendCallToCrm E3: " + e2.getMessage());
        }
        return result;
    }

    /**
     * Maps the outcome to "call_save_success" or "call_save_error" and passes it with "call_save"
     * and 1 to Utils.sendStatistic; errors are only logged so a failing tracker cannot interrupt
     * the CRM flow.
     */
    public void sendStatisticAboutCallToFirebase(boolean result){
        try {
            Phone2CrmApplication myApp = (Phone2CrmApplication) getApplication();
            Tracker mTracker;
            mTracker = myApp.getDefaultTracker();
            String statistic;
            if (!result) {
                statistic = "call_save_error";
            } else {
                statistic = "call_save_success";
            }
            // A null tracker skips the send silently.
            if (mTracker != null) {
                Utils.sendStatistic(mTracker, "call_save", statistic,
                        null, 1L);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendStatisticAboutCallToFirebase E1: " + e.getMessage(), 5);
        }
    }


    /**
     * Treats the "path" extra as a finished upload: it wraps it as code 0 and hands it to
     * saveLink, which marks the row successful with that value as destination and may delete the
     * file at the same path.
     */
    public void sendDatafileToCrm(Intent intent) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", 0);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "sendDatafileToCrm E1: " + e.getMessage(), 5);
        }

        try {
            final String fileUri = intent.getStringExtra("path");
            Log.e(LOG_TAG, "sendDatafileToCrm url: " + fileUri);
            // Android's JSONObject.put removes the key for a null value, so a missing "path" extra
            // makes saveLink's getString("value") throw and nothing is updated.
            jo.put("value", fileUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveLink(jo, intent.getIntExtra("id", -1), intent.getStringExtra("path"));
    }

    public void saveToDatabase(Intent intent) {
        // A missing "jo" extra stores an empty path; a missing "type" stores 0.
        final String jc = intent.getStringExtra("jo");
        String history_id = intent.getStringExtra("history_id");
        int type = intent.getIntExtra("type", 0);
        String contactInfo = intent.getStringExtra("contactInfo");

        if (jc == null) {
            prepareTableRecordToSave(contactInfo, history_id, "", type);
        } else {
            prepareTableRecordToSave(contactInfo, history_id, jc, type);
        }
    }

    /*
    updating record table in database
     */
    public void saveLink(JSONObject jo, int id, String path) {
        try {
            // Android's JSONObject.getString coerces the int code, so 0 compares as "0" and -1 as
            // "-1"; only the success code leads to any change.
            if (jo.getString("code").equals("0")) {
                // If "value" is absent, as when getDataFromApi failed after setting code 0,
                // getString throws here and the JSONException catch leaves the row unchanged.
                final String voiceUrl = jo.getString("value");
                //update status = succes, destination = link to the uploaded file
                updateRecordTable(2, voiceUrl, id);//

                //update description in call history
                updateDescription(voiceUrl, id);
                // The local file is removed only after both updates above and only when the
                // delete-after-upload preference is on; the boolean result of delete is ignored.
                if(Prefs.getPrefsPtr().getDeleteAfterUpload()){
                    File filetodelete = new File(path);
                    filetodelete.delete();

                }
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "saveLink E: " + e.getMessage(), 5);
        }
    }

    /**
     * Reads the history_id of the given row, then the path of the row with type=4 sharing that
     * history_id, and passes that path and the new link to the CRM update. If either query finds
     * no row, or the voice-cloud preference is "crm" in any letter case, nothing is sent.
     */
    private void updateDescription(String voiceUri, int id_record) {
        String ss = "select history_id from records where _id=";
        ss += id_record;
        Cursor cursornew = DBManager.getInstance().openDatabase().rawQuery(ss, null);
        Log.d(LOG_TAG, "updateDescription cursornewdump1\n" + DatabaseUtils.dumpCursorToString(cursornew));
        if (cursornew.moveToFirst()) {  // Move to first rov

            String id_call_history = cursornew.getString(0);
            String pathQuery = "select path from records where type=4 AND history_id="+id_call_history;
            Cursor pathCursor = DBManager.getInstance().openDatabase().rawQuery(pathQuery, null);
            Log.d(LOG_TAG, "updateDescription cursornewdump2\n" + DatabaseUtils.dumpCursorToString(pathCursor));

            try {
                if (pathCursor.moveToFirst()) {  // Move to first row

                    String path = pathCursor.getString(0);

                    // Reverses the apostrophe encoding applied when the path was stored, e.g. a
                    // stored "O%20xyzBrien" becomes "O'Brien" before going to the CRM.
                    String destPath = path.replaceAll("(?s)%20xyz", "'");
                    Log.d(LOG_TAG, "updateDescription  " + destPath, 1);
                    String voiceClound = Prefs.getPrefsPtr().getVoiceCloud();
                    if (voiceClound.equalsIgnoreCase("crm")) {
                        //in case when voice store in crm we do not have to update a description
                        //because description will be added when we will be add a voice
                        return;
                    }
                    CrmData.getConfigureCRM().updateDataAboutCallToCrm(getApplicationContext(), destPath, voiceUri);

                } else {
                    Log.d(LOG_TAG, "updateDescription, cursor1   no any task to update" , 5);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "updateDescription: E: " + e.getMessage());
            }

        } else {
            Log.d(LOG_TAG, "updateDescription, cursor  no any task to update" , 5);
        }

    }

    //update status and destination
    private void updateRecordTable(int status, String destination, int _id) {
        // db stays null if opening fails, so closeDatabase is called only after a successful open.
        SQLiteDatabase db = null;
        try {
            db = DBManager.getInstance().openDatabase();
            // sqlEscapeString quotes the destination and doubles its apostrophes, e.g. status 2,
            // "it's" and _id 5 give update records set status=2, destination='it''s' where _id=5;
            // any failure is only logged.
            String str = String.format("update records set status=%d, destination=%s where _id=%d;",
                    status, DatabaseUtils.sqlEscapeString(destination), _id);
            Log.d(LOG_TAG, "updateRecordTable  " + str, 5);
            db.execSQL(str);
        } catch (Exception e1) {
            Log.e(LOG_TAG, "updateRecordTable E1:" + e1.getMessage(), 5);
        } finally {
            if (db != null) {
                DBManager.getInstance().closeDatabase();
            }
        }
    }

    //update status and path; apostrophes in the path are stored as %20xyz
    private void updateRecordPath(int status, String path, int _id) {
        // An empty path is stored as is; otherwise each apostrophe becomes %20xyz.
        String destPath = path;
        try {
            if (!TextUtils.isEmpty(path)) {
                destPath = path.replaceAll("(?s)'", "%20xyz");
                Log.d(LOG_TAG, "destPath destPath: " + destPath, 7);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "updateRecordPath E1: " + e.getMessage());
        }

        SQLiteDatabase db = null;
        try {
            db = DBManager.getInstance().openDatabase();
            // destPath goes inside a single-quoted literal without escaping, which is why
            // apostrophes were replaced first, since a raw one would end the literal; status 1
            // with an empty path gives update records set status=1, path='' where _id=7;.
            String str = String.format("update records set status=%d, path='%s' where _id=%d;",
                    status, destPath, _id);
            Log.d(LOG_TAG, "updateRecordPath  " + str, 5);
            db.execSQL(str);
        } catch (Exception e1) {
            Log.e(LOG_TAG, "updateRecordPath E2:" + e1.getMessage());
        } finally {
            if (db != null) {
                DBManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Inserts one records row and returns true only when the insert statement ran without error.
     */
    private boolean prepareTableRecordToSave(String contactInfo, String history_id, String path, int type) {
        try {
            // A null path throws here; the catch logs it and the null check below then turns it
            // into "".
            path = path.replaceAll("(?s)'", "%20xyz");
        } catch (Exception e) {
            Log.e(LOG_TAG, "prepareTableRecordToSave E: " + e.getMessage());
        }
        if (contactInfo == null) contactInfo = "";
        if (history_id == null) history_id = "";
        if (path == null) path = "";

        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = DBManager.getInstance().openDatabase();
            // history_id and type go in unquoted, so history_id must be numeric text; an empty one
            // makes the statement invalid, the catch logs it and false is returned. For example
            // history_id "12", type 3 and path "a'b" give values (12, 3,'a%20xyzb', followed by
            // the escaped contact JSON.
            db.execSQL(String.format("insert into records (history_id,type,path,destination) values (%s, %s,'%s',%s);",
                    history_id, type, path, DatabaseUtils.sqlEscapeString(contactInfo)));
            result = true;
        } catch (Exception e1) {
            Log.e(LOG_TAG, "prepareTableRecordToSave E1 :" + e1.getMessage(), 1);
        } finally {
            if (db != null) {
                DBManager.getInstance().closeDatabase();
            }
        }

        return result;
    }

    /**
     * Reads the FTP settings from preferences; if server, user, port or password is empty it shows
     * a toast and leaves the result empty, while the folder may be empty. Otherwise FTPUtils is
     * handed the file and its doInBackground result becomes the value. Code is 0 for a non-empty
     * result and -1 otherwise, so caught exceptions also end as -1.
     */
    private JSONObject getDataFromFTP(String googlepath) throws IOException {
        String result = "";
        try {
            String server = Prefs.getPrefsPtr().getFtpIp(),
                    port = Prefs.getPrefsPtr().getFtpPort(),
                    user = Prefs.getPrefsPtr().getFtpLogin(),
                    pass = Prefs.getPrefsPtr().getFtpPassword(),
                    path = Prefs.getPrefsPtr().getFtpFolder();
            //checking sets up ftp
            if (server.isEmpty() || user.isEmpty() || port.isEmpty() || pass.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.ftp_not_set,Toast.LENGTH_LONG).show();
                Log.d(LOG_TAG, "getDataFromFTP  " + R.string.ftp_not_set, 5);
            } else {

                FTPUtils ftpUtils = new FTPUtils();
                File file = new File(googlepath);
                ftpUtils.FtpUpload(file);

                result = ftpUtils.doInBackground(server, port, user, pass, path);

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDataFromFTP E:" + e.getMessage(), 1);
        }

        JSONObject jsonInfoObj = new JSONObject();
        try {
            jsonInfoObj.put("code", TextUtils.isEmpty(result) ? -1 : 0);
            jsonInfoObj.put("value", result);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDataFromFTP E1:" + e.getMessage(), 1);
        }
        return jsonInfoObj;
    }

    /**
     * The nameFolder parameter carries a folder id, not the folder name field. The file is created
     * with that id as its only parent, its local name and the audio/3gpp2 type, then
     * Utils.insertPermission is called with "anyone" and "reader" before pathPart plus the new id
     * is returned. Exceptions propagate to getDataFromApi's catch.
     */
    private String sendFile(String nameFolder, String filePath) throws IOException {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setParents(Collections.singletonList(nameFolder));
        java.io.File filePrc = new java.io.File(filePath);
        fileMetadata.setName(filePrc.getName());
        FileContent mediaContent = new FileContent("audio/3gpp2", filePrc);
        com.google.api.services.drive.model.File file = mService.files().create(fileMetadata, mediaContent)
                .setFields("id, parents")
                .execute();
        Utils.insertPermission(mService, file.getId(), "anyone", "reader");
        Log.d(LOG_TAG, "sendFile file = " + pathPart + file.getId(), 5);

        return pathPart + file.getId();
    }

    /**
     * Builds the credential and Drive client for the stored account, finds or creates the folder,
     * and uploads the file into it. Code is set to 0 up front, so success is signalled only by
     * "value" being present; failures are logged, with a toast for recoverable auth errors, and
     * leave "value" absent.
     */
    private JSONObject getDataFromApi(String googlepath) throws IOException {

        JSONObject jsonInfoObj = new JSONObject();
        try {
            jsonInfoObj.put("code", 0);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDataFromApi E1: " + e.getMessage(), 1);
        }


        String accountString = Prefs.getPrefsPtr().getPrefsByKey("accountName");
        Log.d(LOG_TAG, "getDataFromApi accountName = " + accountString.replace("@","%4&0"), 5);
        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        mCredential.setSelectedAccountName(accountString);

        if (accountString != null) {
            Log.d(LOG_TAG, "getDataFromApi user authorize & accountName = " + accountString, 5);
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(transport, jsonFactory, mCredential)
                    .setApplicationName("Drive API Android Quickstart")
                    .build();
        } else {
            return jsonInfoObj;
        }

        try {
            // Matches only folders with exactly that name that are not trashed; when several
            // match, the first one returned is used.
            FileList result = mService.files().list()
                    .setQ("mimeType ='application/vnd.google-apps.folder' and name = '" + nameFolder + "' and trashed = false")
                    .setSpaces("drive")
                    .setFields("files(id, name, mimeType)")
                    .execute();
            List<com.google.api.services.drive.model.File> googleFolderI = result.getFiles();
            if (googleFolderI == null || googleFolderI.isEmpty()) {
                //create folder
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(nameFolder);
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                com.google.api.services.drive.model.File file = mService.files().create(fileMetadata)
                        .setFields("id")
                        .execute();
                jsonInfoObj.put("value", sendFile(file.getId(), googlepath));
            } else {
                jsonInfoObj.put("value", sendFile(googleFolderI.get(0).getId(), googlepath));
            }


        } catch (UserRecoverableAuthIOException e) {
            Log.e(LOG_TAG, "getDataFromApi E1: " + e.getMessage(), 1);
            Toast.makeText(getApplicationContext(), "Authorize Google Drive", Toast.LENGTH_LONG).show();
        } catch (Exception e1) {
            Log.e(LOG_TAG, "getDataFromApi E2: " + e1.getMessage(), 1);
        }
        return jsonInfoObj;
    }
}
