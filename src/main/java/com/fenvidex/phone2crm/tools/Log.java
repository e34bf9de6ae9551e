/*
 * Static logging helper that sends each accepted message to logcat and also appends it to a dated
 * text file in a log folder on external storage. It also packs those files for an email report.
 * The i, e and d methods check isLog and, in their level-taking forms, curLogLevel, then pass each
 * line to StorageOnSdCard, which writes nothing while isStoppedRecording is set. sendLogsByEmail
 * drives the report: it clears unknError, rewrites device_info.log from logPhoneInfo, zips the
 * .log files plus the app's Prefs file through packLogsToZip, and passes the archive path to
 * sendMail, which opens an email chooser. The static flags and the unknError text are shared by
 * all these steps, and errors met along the way are appended to unknError so sendMail can add them
 * to the body. clearOldLogs prunes the same folder by file age and extension.
 */
package com.fenvidex.phone2crm.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.fenvidex.phone2crm.Constants;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.GlobalVariables;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.Prefs;
import com.fenvidex.phone2crm.R;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Log {

    /**
     * Prefix put in front of every caller's tag in logcat, so a caller tag of "Log" shows as
     * "Phone2CRM->Log".
     */
    public static final String LOG_TAG = "Phone2CRM->";
    /**
     * Folder, relative to the external storage root, that holds the daily log files,
     * device_info.log and the zip archives. It starts and ends with a slash so it can be joined
     * directly between the root path and a file name.
     */
    public static final String STORAGE_PATH = "/CallTracker/Logs/";
    /**
     * Master switch: when false, every i, e and d call does nothing, neither in logcat nor in the
     * file.
     */
    public static boolean isLog = true;
    /**
     * When false, StorageOnSdCard returns before touching the file system, while logcat output
     * continues.
     */
    public static boolean isStorageLogOnSdCard = true;

    /**
     * Threshold for the level-taking overloads: a message passes when its LEVEL is at most this
     * value. With the default 8, calls at level 1 are written while the level 9 message from
     * clearOldLogs is dropped. The two-argument overloads ignore it.
     */
    public static int curLogLevel = 8;

    /**
     * Set to true around Archive.zip() and back to false afterwards. While it is true,
     * StorageOnSdCard writes nothing, so the files being archived are not appended to during
     * packing.
     */
    public static boolean isStoppedRecording = false;

    /**
     * Accumulated error descriptions, each starting with a newline and a short marker, collected
     * by packLogsToZip, StorageOnSdCardDeviceInfo and logPhoneInfo. sendLogsByEmail resets it to
     * empty before a report, and sendMail adds it to the email body when it is not empty.
     */
    private static String unknError = "";

    public Log(Phone2CrmApplication application, String string, String stringBITMAP_BUILDER_GET_STARTED) {
    }



    /**
     * Information message: written to logcat with the current time in brackets and appended to
     * today's file with an "i:" prefix on the tag. Only isLog is checked, so no level filtering
     * applies.
     */
    public static void i(String TAG, String TEXT) {
        //Information
        if (isLog) {
            android.util.Log.i(LOG_TAG + TAG, "[" + getTime() + "] " + TEXT);
            StorageOnSdCard("i:" + TAG, TEXT, "");
        }
    }

    /**
     * Same as the two-argument form, but skipped unless LEVEL <= curLogLevel. A smaller LEVEL
     * therefore marks a message that survives stricter settings.
     */
    public static void i(String TAG, String TEXT, int LEVEL) {
        if (isLog && LEVEL <= curLogLevel) {
            android.util.Log.i(LOG_TAG + TAG, "[" + getTime() + "] " + TEXT);
            StorageOnSdCard("i:" + TAG, TEXT, "");
        }
    }

    /**
     * CALTAG is passed to StorageOnSdCard as a file-name suffix, so this line goes to a separate
     * daily file named <date><CALTAG>.log rather than the plain daily file.
     */
    public static void i(String TAG, String TEXT, String CALTAG, int LEVEL) {
        if (isLog && LEVEL <= curLogLevel) {
            android.util.Log.i(LOG_TAG + TAG, "[" + getTime() + "] " + TEXT);
            StorageOnSdCard("i:" + TAG, TEXT, CALTAG);
        }
    }

    /**
     * Error counterpart of the two-argument i: logcat at error priority, with the file tag
     * prefixed by "e:".
     */
    public static void e(String TAG, String TEXT) {
        //Error
        if (isLog) {
            android.util.Log.e(LOG_TAG + TAG, "[" + getTime() + "] " + TEXT);
            StorageOnSdCard("e:" + TAG, TEXT, "");
        }
    }

    /**
     * Level-filtered error message, using the same LEVEL <= curLogLevel rule as the info overload.
     */
    public static void e(String TAG, String TEXT, int LEVEL) {
        if (isLog && LEVEL <= curLogLevel) {
            android.util.Log.e(LOG_TAG + TAG, "[" + getTime() + "] " + TEXT);
            StorageOnSdCard("e:" + TAG, TEXT, "");
        }
    }

    /**
     * Level-filtered error message written to the CALTAG-suffixed daily file.
     */
    public static void e(String TAG, String TEXT, String CALTAG, int LEVEL) {
        if (isLog && LEVEL <= curLogLevel) {
            android.util.Log.e(LOG_TAG + TAG, "[" + getTime() + "] " + TEXT);
            StorageOnSdCard("e:" + TAG, TEXT, CALTAG);
        }
    }

    /**
     * Debug message with no level filter; the file tag is prefixed by "d:". logPhoneInfo uses this
     * form for its configuration summary, so that summary lands in the daily file as well as in
     * logcat.
     */
    public static void d(String TAG, String TEXT) {
        if (isLog) {
            android.util.Log.d(LOG_TAG + TAG, "[" + getTime() + "] " + TEXT);
            StorageOnSdCard("d:" + TAG, TEXT, "");
        }
    }

    /**
     * Level-filtered debug message.
     */
    public static void d(String TAG, String TEXT, int LEVEL) {
        if (isLog && LEVEL <= curLogLevel) {
            android.util.Log.d(LOG_TAG + TAG, "[" + getTime() + "] " + TEXT);
            StorageOnSdCard("d:" + TAG, TEXT, "");
        }
    }

    /**
     * Level-filtered debug message written to the CALTAG-suffixed daily file.
     */
    public static void d(String TAG, String TEXT, String CALTAG, int LEVEL) {
        if (isLog && LEVEL <= curLogLevel) {
            android.util.Log.d(LOG_TAG + TAG, "[" + getTime() + "] " + TEXT);
            StorageOnSdCard("d:" + TAG, TEXT, CALTAG);
        }
    }

    /**
     * Current local date in the pattern yyyy_MM_dd with US formatting. This string names the daily
     * log files and, through sendLogsByEmail, the zip archive. A new formatter is built on every
     * call, and any exception returns an empty string instead of propagating.
     */
    public static String getDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        String formattedDate = "";
        try {
            formattedDate = df.format(c.getTime());
            return formattedDate;
        } catch (Exception E) {
            return "";
        }
    }

    /**
     * Current local time as HH:mm:ss.SSS; for example, five seconds and 123 ms past 14:30 gives
     * 14:30:05.123. It prefixes every logcat message and every file line, and it returns an empty
     * string if formatting throws.
     */
    public static String getTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        String formattedDate = "";
        try {
            formattedDate = df.format(c.getTime());
            return formattedDate;
        } catch (Exception E) {
            return "";
        }
    }

    /**
     * Describes the log folder for the debug summary: the folder path on the first line, then one
     * file name per line. An empty folder returns only the path, and a path that is not a
     * directory returns the path plus an explanatory suffix. Any exception, including one from a
     * null list() result, becomes "files err: " plus its message.
     */
    private static String countLogFiles(Context context) {
        String nl = "\n";
        String[] files = null;
        StringBuilder filesString = new StringBuilder();

        try {
            String STORAGE_DIR = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
            File f = new File(STORAGE_DIR);
            if (f.isDirectory()) {
                files = f.list();
                if (files.length < 1) return STORAGE_DIR;
                filesString.append(STORAGE_DIR + nl);
                for (int i=0; i < files.length; i++)
                {
                    filesString.append(files[i] + nl);
                }
            } else {
                return STORAGE_DIR + " isDirectory() - false" ;
            }
            return filesString.toString();
        } catch (Exception e) {
            return "files err: " + e.getMessage();
        }
    }

    private static String zipFiles(Context context, String zipFileName, boolean isSendLog){
        String zipFilePath = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(Phone2CrmApplication.getAppContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
        }
        try {
            // Write all info into device_info.log in folder Logs
            StorageOnSdCardDeviceInfo(context);
            String STORAGE_DIR = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
            String[] files = null;

            File f = new File(STORAGE_DIR);
            if (f.isDirectory()) {
                files = f.list();
                if (files.length < 1) return "";
                for (int i=0; i < files.length; i++)
                {
                    files[i] = STORAGE_DIR + files[i];
                }
            }
            if (files != null) {
                zipFilePath = STORAGE_DIR + zipFileName;
                // Always overwrite
                File dirs = new File(STORAGE_DIR);
                File zipFiles = new File(zipFilePath);
                if (!dirs.exists()) {
                    dirs.mkdirs();
                }
                if (zipFiles.exists()) {
                    zipFiles.delete();
                }
                Archive arc = new Archive( files, zipFilePath);
                isStoppedRecording = true;
                try {
                    try {
                        arc.zip();
                    } catch (IOException e) {
                        android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E: " + e.getMessage());
                        if (isSendLog) Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage()+")", Toast.LENGTH_LONG).show();
                        zipFilePath = "";
                    } catch (Exception eU) {
                        android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E: " + eU.getMessage());
                        if (isSendLog) Toast.makeText(context, eU.getLocalizedMessage() + "\n(" + eU.getMessage()+")", Toast.LENGTH_LONG).show();
                        zipFilePath = "";
                    }
                } catch (Exception eReport) {
                    zipFilePath = "";
                    android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E: " + eReport.getMessage());
                    if (isSendLog) Toast.makeText(context, eReport.getLocalizedMessage() + "\n(" + eReport.getMessage()+")", Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception eUnk) {
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E1: " + eUnk.getMessage());
            if (isSendLog) Toast.makeText(context, eUnk.getLocalizedMessage() + "\n(" + eUnk.getMessage()+")", Toast.LENGTH_LONG).show();
            zipFilePath = "";
        }
        isStoppedRecording = false;
        return zipFilePath;
    }

    /**
     * Builds the archive for a report and returns its full path, or an empty string when there is
     * nothing to pack or zipping fails. It gathers every file in the log folder whose name ends in
     * .log, case-insensitively, plus the Prefs file from the app's internal files directory when
     * Utils.isFileExist reports it. isFile chooses the suffix: true gives <name>.zip, false gives
     * <name>.zip.doc.
     */
    public static String packLogsToZip(ContextWrapper context, String zipFileName, boolean isFile){
        String zipFilePath = "";
        String STORAGE_DIR = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
        String devInfoFileName = context.getFilesDir().toString() + "/Prefs";
        String[] files = null;
        int localLength = 0;

        String[] localLogs = null;

        File f = new File(STORAGE_DIR);
        if (f.isDirectory()) {
            // Only names ending in .log are taken, so earlier .zip or .zip.doc archives in the
            // same folder are not packed into the new one.
            localLogs = f.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".log");
                }
            });
        }
        // localLength counts the slots needed: the .log files plus one for the Prefs file. For
        // example, three .log files and an existing Prefs file give 4 slots, indexes 0 to 2 for
        // logs and 3 for Prefs. With neither present, files stays null.
        if (localLogs != null && localLogs.length > 0) localLength = localLogs.length;
        if (Utils.isFileExist(devInfoFileName)) localLength=localLength+1;
        if (localLength > 0) files = new String[localLength];

        if (localLogs != null && localLogs.length > 0) {
            for (int i=0; i < localLogs.length; i++)
            {
                files[i] = STORAGE_DIR + localLogs[i];
            }
        }

        // The Prefs file takes the last slot, after the log files copied above, or slot 0 when
        // there are no logs.
        if (Utils.isFileExist(devInfoFileName)) {
            files[localLength-1] = devInfoFileName;
        }

        // Nothing to pack: return the empty path without creating an archive.
        if (files == null) {
            return zipFilePath;
        } else {
            if (isFile) {
                zipFilePath = STORAGE_DIR + zipFileName + ".zip";
            } else {
                zipFilePath = STORAGE_DIR + zipFileName + ".zip" +".doc";
            }
            // The folder is created if it is missing, and an archive with the same name from an
            // earlier run is removed so Archive starts from a fresh file.
            File dirs = new File(STORAGE_DIR);
            File zipFiles = new File(zipFilePath);
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
            if (zipFiles.exists()) {
                zipFiles.delete();
            }
            try {
                Archive arc = new Archive(files, zipFilePath);
                // File logging is suspended while zipping; each exit path below clears the flag
                // again.
                isStoppedRecording = true;
                try {
                    arc.zip();
                } catch (IOException e) {
                    zipFilePath = "";
                    isStoppedRecording = false;
                    // Because the flag is already cleared at this point, this e() call reaches the
                    // daily file as well as logcat. The error is also shown as a Toast and
                    // appended to unknError.
                    e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() IOException: " + e.getMessage(), 1);
                    Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                    unknError = unknError + "\narchive.zip() E: " + e.getMessage();
                } catch (Exception eU) {
                    zipFilePath = "";
                    isStoppedRecording = false;
                    unknError = unknError + "\narchive.zip() E1: " + eU.getMessage();
                    e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E1: " + eU.getMessage(), 1);
                    Toast.makeText(context, eU.getLocalizedMessage() + "\n(" + eU.getMessage() + ")", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ePack) {
                zipFilePath="";
                isStoppedRecording = false;
                unknError = unknError + "\nsendMail E: " + ePack.getMessage();
                e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E: " + ePack.getMessage(), 1);
                Toast.makeText(context, ePack.getLocalizedMessage() + "\n(" + ePack.getMessage() + ")", Toast.LENGTH_LONG).show();
            }
            // Cleared on the success path too, so file logging resumes after packing.
            isStoppedRecording = false;
        }
        return zipFilePath;
    }


    /**
     * Entry point for a log report the user asks for. It returns true once the email chooser has
     * been started and false if any step threw. Order matters here: unknError is cleared first so
     * only this run's errors reach sendMail, and device_info.log is rewritten before packing so
     * the new device snapshot is among the .log files packLogsToZip picks up.
     */
    public static boolean sendLogsByEmail(ContextWrapper context) {
        // Read before the work starts; it defaults to true when the preference was never set.
        boolean SEND_WITH_LOGS = Prefs.getPrefsPtr().getPrefsBoolByKey(Constants.SEND_WITH_LOGS, true);
        try {
            unknError = "";
            // Write all info into device_info.log in folder Logs
            StorageOnSdCardDeviceInfo(context);
            String stringZip = "";
            // The archive is named after today's date and gets the .zip.doc suffix because isFile
            // is false.
            stringZip = packLogsToZip(context, getDate(), false);
            // With SEND_WITH_LOGS off, the archive has still been built, but no path is passed on,
            // so sendMail attaches nothing.
            if (!SEND_WITH_LOGS) stringZip = "";
            sendMail(stringZip,context);
            return true;
        } catch (Exception eUnk) {
            Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E: " + eUnk.getMessage());
            Toast.makeText(context, eUnk.getLocalizedMessage() + "\n(" + eUnk.getMessage()+")", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Overwrites device_info.log in the log folder with the text from logPhoneInfo, creating the
     * folder and file if needed. FileWriter is opened in non-append mode, so each call replaces
     * the previous snapshot. An IOException is logged to logcat and appended to unknError; other
     * exception types propagate to the caller.
     */
    public static void StorageOnSdCardDeviceInfo(Context context) {
        try {
            final String STORAGE_DIR = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
            String fileName = STORAGE_DIR + "device_info.log";
            File dirs = new File(STORAGE_DIR);
            File log = new File(fileName);
            if (!dirs.exists()) {
                dirs.mkdirs();
            }

            if (!log.exists()) {
                log.createNewFile();
            }

            FileWriter fw = new FileWriter(log, false);
            // close() runs in finally, so the handle is released even if writing fails.
            try {
                fw.write(logPhoneInfo(context));
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            unknError = unknError + "\nStorageOnSdCard E3: " + e.getMessage();
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E3: " + e.getMessage());
        }
    }

    /**
     * Builds a plain-text device report as newline-separated "KEY - value" lines. It covers app
     * version, CRM type, release string, OS and build fields, Play services version, screen size,
     * a global rule preference, hardware features and, from Android M, runtime permission results.
     * If the outer try aborts, the text gathered so far is still returned and the error goes to
     * unknError. The configuration summary and the log folder listing go through Log.d, not into
     * the returned text.
     */
    @SuppressLint("NewApi")
    public static String logPhoneInfo(Context context) {
        StringBuilder message = new StringBuilder();
        try {


            message.append("\n" + "BUILD_VERSION" + " - " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            message.append("\n" + "CRM" + " - " + CrmData.getCrmTypeFromSet());

            message.append("\n" + "Releaze" + " - " + context.getString(R.string.about_version));

            message.append("\n" + "OS_NAME" + " - " + System.getProperty("os.name"));
            message.append("\n" + "OS_VERSION" + " - " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")");

            // Looked up in its own try, so a device without Google Play services loses only this
            // line instead of stopping the whole report.
            try{
                message.append("\n" + "PLAY_SERVICE_V" + " - " + context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode );
            } catch (Exception iex) {
                // Play services not installed
            }

            message.append("\n" + "SDK" + " - " + Build.VERSION.SDK_INT);
            message.append("\n" + "RELEASE" + " - " + Build.VERSION.RELEASE);
            message.append("\n" + "MANUFACTURER" + " - " + Build.MANUFACTURER);
            message.append("\n" + "DEVICE" + " - " + Build.DEVICE);
            message.append("\n" + "MODEL" + " - " + Build.MODEL);
            message.append("\n" + "PRODUCT" + " - " + Build.PRODUCT);
            message.append("\n" + "BOARD" + " - " + Build.BOARD);
            message.append("\n" + "BRAND" + " - " + Build.BRAND);
            message.append("\n" + "DISPLAY" + " - " + Build.DISPLAY);
            message.append("\n" + "BOOTLOADER" + " - " + Build.BOOTLOADER);
            message.append("\n" + "UNKNOWN" + " - " + Build.UNKNOWN);
            message.append("\n" + "HOST" + " - " + Build.HOST);
            message.append("\n" + "ID" + " - " + Build.ID);
            message.append("\n" + "TAGS" + " - " + Build.TAGS);
            message.append("\n" + "TYPE" + " - " + Build.TYPE);
            message.append("\n" + "USER" + " - " + Build.USER);

            try {  // Screen Resolution get
                int x, y;
                Point size = new Point();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Display.getSize is used from API 13; older devices fall back to getWidth and
                // getHeight. A failure in this block is logged at level 1, and the report
                // continues without the resolution line.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                    wm.getDefaultDisplay().getSize(size);
                    x = size.x;
                    y = size.y;
                } else {
                    Display d = wm.getDefaultDisplay(); //deprecated
                    x = d.getWidth();
                    y = d.getHeight();
                }
                message.append("\n" +  "SCREEN_RESOLUTION" + " - " + "width = " + x + " height = " + y);
            } catch (Exception rext) {
                Log.e(LOG_TAG, "logPhoneInfo; Can't get SCREEN RESOLUTION - " + rext.getMessage(), 1);
            }

            PackageManager pm = context.getPackageManager();

            // Computed before the summary below and logged separately by the debug call that
            // follows it.
            String countLogFiles = countLogFiles(context);
            String subscription = "No subscription";
            // A subscription is reported only when no fetch is pending and the stored expiry is
            // neither empty nor the "not checked" marker; otherwise the default text stays.
            if (!Prefs.getPrefsPtr().needGetSubscription() && !Prefs.getPrefsPtr().getSubscriptionExpires().equalsIgnoreCase("not checked") && !Prefs.getPrefsPtr().getSubscriptionExpires().isEmpty()) {
                // user have a subscription
                subscription = "Have subscription:  " + Prefs.getPrefsPtr().getSubscriptionExpires();
            }

            // This summary goes to logcat and, through d(), to the daily log file. It is not
            // appended to message, so it does not appear in device_info.log.
            Log.d(LOG_TAG ,
                    "=======INFO about configuration: ====== "
                            + "\nUser login status: " + CrmData.isLogged()
                            + " \nUser cloud configure  " + ((Prefs.getPrefsPtr().getVoiceCloud().equals("")) ? "No" : "Yes")
                            + "\nUser cloud " + Prefs.getPrefsPtr().getVoiceCloud()
                            + "\nGDrive acoount is : " + (Prefs.getPrefsPtr().getPrefsByKey("accountName").replace("@","%4&0") )
                            + "\nFTP address is : " + Prefs.getPrefsPtr().getFtpIp()
                            + "\nCrm is  : " + CrmData.getCrmType()
                            + "\nSubscription: " + subscription
                            + "\nisDebug : " + CrmData.isDebugMode()
                            + "\nhasFreeVersion : " + (TextUtils.isEmpty(GlobalVariables.trialDate)? "NO": GlobalVariables.trialDate)
                            + "\n==================================================");
            Log.d(LOG_TAG , "countLogFiles :" + countLogFiles
            );
            // Appended before the null check below, so it is present even when PackageManager is
            // unavailable.
            message.append("\nglobal rule: " + Prefs.getPrefsPtr().getPrefsIntByKey("rule"));
            // Without a PackageManager, the feature and permission sections are skipped and the
            // partial report is returned.
            if (pm == null) return message.toString();
            // Each feature check appends an explicit true or false line, so a missing feature line
            // comes only from SDK gating or an earlier exception.
            if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
                message.append("\n" + "FEATURE_BLUETOOTH" + " - " + "true");
            else
                message.append("\n" + "FEATURE_BLUETOOTH" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
                message.append("\n" + "FEATURE_CAMERA" + " - " + "true");
            else
                message.append("\n" + "FEATURE_CAMERA" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
                message.append("\n" + "FEATURE_CAMERA_AUTOFOCUS" + " - " + "true");
            else
                message.append("\n" + "FEATURE_CAMERA_AUTOFOCUS" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                message.append("\n" + "FEATURE_CAMERA_FLASH" + " - " + "true");
            else
                message.append("\n" + "FEATURE_CAMERA_FLASH" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION))
                message.append("\n" + "FEATURE_LOCATION" + " - " + "true");
            else
                message.append("\n" + "FEATURE_LOCATION" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
                message.append("\n" + "FEATURE_LOCATION_GPS" + " - " + "true");
            else
                message.append("\n" + "FEATURE_LOCATION_GPS" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))
                message.append("\n" + "FEATURE_LOCATION_NETWORK" + " - " + "true");
            else
                message.append("\n" + "FEATURE_LOCATION_NETWORK" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
                message.append("\n" + "FEATURE_SENSOR_ACCELEROMETER" + " - " + "true");
            else
                message.append("\n" + "FEATURE_SENSOR_ACCELEROMETER" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                message.append("\n" + "FEATURE_TELEPHONY" + " - " + "true");
            else
                message.append("\n" + "FEATURE_TELEPHONY" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS))
                message.append("\n" + "FEATURE_SENSOR_COMPASS" + " - " + "true");
            else
                message.append("\n" + "FEATURE_SENSOR_COMPASS" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT))
                message.append("\n" + "FEATURE_SENSOR_LIGHT" + " - " + "true");
            else
                message.append("\n" + "FEATURE_SENSOR_LIGHT" + " - " + "false");

            if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY))
                message.append("\n" + "FEATURE_SENSOR_PROXIMITY" + " - " + "true");
            else
                message.append("\n" + "FEATURE_SENSOR_PROXIMITY" + " - " + "false");


            // Features gated by SDK_INT are only queried on versions that define them. This block
            // has its own try, so a failure here is logged at level 1 and the later sections still
            // run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Introduced in SDK 9
                try {
                    // Detect the presence of a front-facing camera
                    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
                        message.append("\n" + "FEATURE_CAMERA_FRONT" + " - " + "true");
                    else
                        message.append("\n" + "FEATURE_CAMERA_FRONT" + " - " + "false");
                    if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER))
                        message.append("\n" + "FEATURE_SENSOR_BAROMETER" + " - " + "true");
                    else
                        message.append("\n" + "FEATURE_SENSOR_BAROMETER" + " - " + "false");
                    if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE))
                        message.append("\n" + "FEATURE_SENSOR_GYROSCOPE" + " - " + "true");
                    else
                        message.append("\n" + "FEATURE_SENSOR_GYROSCOPE" + " - " + "false");
                    message.append("\n" + "SERIAL" + " - " + Build.SERIAL);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "logPhoneInfo; E: " + ex.getMessage(), 1);
                }

            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // Introduced in SDK 12
                if (pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST))
                    message.append("\n" + "FEATURE_USB_HOST" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_USB_HOST" + " - " + "false");
                if (pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY))
                    message.append("\n" + "FEATURE_USB_ACCESSORY" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_USB_ACCESSORY" + " - " + "false");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Introduced in SDK 18
                if (pm.hasSystemFeature(PackageManager.FEATURE_INPUT_METHODS))
                    message.append("\n" + "FEATURE_INPUT_METHODS" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_INPUT_METHODS" + " - " + "false");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Introduced in SDK 19
                if (pm.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN))
                    message.append("\n" + "FEATURE_DEVICE_ADMIN" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_DEVICE_ADMIN" + " - " + "false");

                if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER))
                    message.append("\n" + "FEATURE_SENSOR_STEP_COUNTER" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_SENSOR_STEP_COUNTER" + " - " + "false");

                if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR))
                    message.append("\n" + "FEATURE_SENSOR_STEP_DETECTOR" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_SENSOR_STEP_DETECTOR" + " - " + "false");

            }
            // API level 20 is written as a plain number; on older devices the heart-rate line is
            // absent.
            if (Build.VERSION.SDK_INT >= 20) {
                if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE))
                    message.append("\n" + "FEATURE_SENSOR_HEART_RATE" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_SENSOR_HEART_RATE" + " - " + "false");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Introduced in SDK 21
                if (pm.hasSystemFeature(PackageManager.FEATURE_GAMEPAD))
                    message.append("\n" + "FEATURE_GAMEPAD" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_GAMEPAD" + " - " + "false");

                if (pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS))
                    message.append("\n" + "FEATURE_MANAGED_USERS" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_MANAGED_USERS" + " - " + "false");

                if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE))
                    message.append("\n" + "FEATURE_SENSOR_AMBIENT_TEMPERATURE" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_SENSOR_AMBIENT_TEMPERATURE" + " - " + "false");

                if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE_ECG))
                    message.append("\n" + "FEATURE_SENSOR_HEART_RATE_ECG" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_SENSOR_HEART_RATE_ECG" + " - " + "false");

                if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY))
                    message.append("\n" + "FEATURE_SENSOR_RELATIVE_HUMIDITY" + " - " + "true");
                else
                    message.append("\n" + "FEATURE_SENSOR_RELATIVE_HUMIDITY" + " - " + "false");
            }

            // Runtime permissions exist from Android M; on older versions this section is omitted.
            // Each line shows whether checkSelfPermission returned PERMISSION_GRANTED for that
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                message.append("\n" + "=======PERMISSIONS========");
                message.append("\n" + "WRITE_EXTERNAL_STORAGE" + " - " +
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
                message.append("\n" + "READ_EXTERNAL_STORAGE" + " - " +
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));

                message.append("\n" + "READ_CONTACTS" + " - " +
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED));
                message.append("\n" + "WRITE_CONTACTS" + " - " +
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED));
                message.append("\n" + "GET_ACCOUNTS" + " - " +
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED));

                message.append("\n" + "PROCESS_OUTGOING_CALLS" + " - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED));
                message.append("\n" + "READ_PHONE_STATE" + " - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED));

                message.append("\n" + "READ_CALL_LOG" + " - " +
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED));
                message.append("\n" + "GET_ACCOUNTS" + " - " +
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED));

                message.append("\n" + "RECEIVE_BOOT_COMPLETED" + " - " +
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED));
                message.append("\n" + "READ_SMS" + " - " +
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED));
            }

        } catch (Exception eUnk) {
            unknError = unknError + "\nlogPhoneInfo E12: " + eUnk.getMessage();
            Log.e(LOG_TAG, "logPhoneInfo; E12: " + eUnk.getMessage(), 1);
        }
        // The full report is also echoed to logcat, regardless of isLog and without going to the
        // file.
        android.util.Log.d(LOG_TAG, " Device Info: " + message.toString());
        return message.toString();
    }

    public static void sendMail(String sFilePath, Context context) {
        Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{Prefs.getPrefsPtr().getEmailLog()});
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.log_email_subject));
        String fireBaseToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(LOG_TAG, "firebase Token = " + fireBaseToken);
        String supportMessage = String.format(context.getString(R.string.support_request_number_message), fireBaseToken);
        String logEmail = context.getResources().getString(R.string.log_email_message)+" \n "+supportMessage;
        boolean permission;
        // The storage permission result is only used in the developer block below; before Android
        // M the permission is granted at install time, so it is taken as true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
             permission = (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
        }else {
            permission = true;
        }

            // When earlier steps recorded errors, a developer section follows a run of blank
            // lines. The three %s slots receive the existing body, a block with application, CRM
            // type, release and permission, and the unknError text.
            if (!TextUtils.isEmpty(unknError)) {
                logEmail = String.format("%s\n\n%s\n\n\n\n\n\n\n\n\n\nDeveloper Information:\n%s",
                        logEmail,
                        "\n Application: Call Tracker"
                                + "\n CRM Type: " + CrmData.getCrmType()
                                + "\n RELEASE - " + Build.VERSION.RELEASE
                                + " \n card aviable: " + permission
                                + "token: ", unknError
                );
            }
            // These two lines are appended in every case, after the optional developer section.
            logEmail = logEmail + "\n Application: Call Tracker"
                    + "\n CRM Type: " + CrmData.getCrmType();
            sendEmail.putExtra(Intent.EXTRA_TEXT, logEmail);
            if (!TextUtils.isEmpty(sFilePath)) {
                sendEmail.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + sFilePath));
            }
            // createChooser lets the user pick the mail app, and startActivity is called on the
            // supplied context.
            context.startActivity(Intent.createChooser(sendEmail, context.getResources().getString(R.string.log_send_email_msg)));
        }

        //Delete old logs, before days
        public static void clearOldLogs(int days) //when 0 - delete all old logs without last
        {
            // Deletes files in the log folder last modified more than days whole days ago, and
            // every file whose extension, as Utils.getFileExt reports it, is not "log", whatever
            // its age. Age uses integer division by 86,400,000 ms. A file modified 47 hours ago
            // counts as 1 day, so it is deleted with days = 0 and kept with days = 1. A log
            // modified within the last 24 hours has diff 0 and stays even with days = 0.
            String STORAGE_DIR = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
            File f = new File(STORAGE_DIR);
            if (f.isDirectory()) {
                File logFile = null;
                int diff = 0;
                Date curDate = new Date();
                long curTimeMillis = 0L;
                String[] files = f.list();
                // list() returns null on an I/O error, and the method then does nothing.
                if (files == null) return;
                for (int i = 0; i < files.length; i++) {
                    logFile = new File(f, files[i]);
                    if (!logFile.exists()) continue;
                    curTimeMillis = logFile.lastModified();
                    diff = (int) ((curDate.getTime() - curTimeMillis) / (1000 * 60 * 60 * 24));
                    String fileExt = Utils.getFileExt(files[i]);
                    if (diff > days || !fileExt.equalsIgnoreCase("log")) {
                        if (logFile.delete()) {
                            // Logged at level 9, above the default curLogLevel of 8, so this line
                            // is normally suppressed.
                            Log.i(LOG_TAG + "Log", "clearOldLogs(); File deleted - " + logFile.getName(), 9);
                        }
                    }
                }
            }
        }

        /**
         * Checks only for today's plain daily file, <date>.log, so files written with a CALTAG
         * suffix do not count. Exceptions are logged and treated as the file being absent.
         */
        public static Boolean isLogFileExist() {
            try {
                final String STORAGE_DIR = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
                String fileName = STORAGE_DIR + getDate() + ".log";
                File log = new File(fileName);
                if (log.exists()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG + "Log", "[" + getTime() + "] isLogFileExist E: " + e.getMessage());
                return false;
            }
        }

        /**
         * Appends one line, "[time] TAG->TEXT", to the daily file named by today's date plus
         * CALTAG, creating the folder and file on first use. On Android M and later it returns
         * silently when storage write permission is missing. If the application context is still
         * null, that check is skipped and the write is attempted. It also returns when
         * isStorageLogOnSdCard is off or while an archive is being built.
         */
        public static void StorageOnSdCard(String TAG, String TEXT, String CALTAG) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context applicationContext= Phone2CrmApplication.getAppContext();
            if (applicationContext != null
                    && ContextCompat.checkSelfPermission(applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        if (!isStorageLogOnSdCard) return;
            if (isStoppedRecording) return; //for Send
            try {
                final String STORAGE_DIR = Environment.getExternalStorageDirectory().getPath() + STORAGE_PATH;
                String fileName = STORAGE_DIR + getDate() + CALTAG + ".log";
                File dirs = new File(STORAGE_DIR);
                File log = new File(fileName);
                if (!dirs.exists()) {
                    dirs.mkdirs();
                }

                if (!log.exists()) {
                    log.createNewFile();
                }

                // Opened in append mode, so each call adds to the day's file; the file is opened
                // and closed once for every line.
                FileWriter fw = new FileWriter(log, true);
                try {
                    fw.write("[" + getTime() + "] " + TAG + "->" + TEXT + "\n");
                    fw.flush();
                } finally {
                    fw.close();
                }
            } catch (IOException e) {
                // Reported through android.util.Log directly; going through e() would call this
                // method again for the same failure.
                android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E: " + e.getMessage());
            }
        }

    }
