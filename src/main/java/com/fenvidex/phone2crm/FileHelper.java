/*
 * Finds where call recordings live, either the app's internal files directory or external storage
 * as Prefs chooses. It can delete every entry directly under the CallTracker/Calls folder there.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.os.Environment;

import com.fenvidex.phone2crm.tools.Log;

import java.io.File;

public class FileHelper {
    private static final String LOG_TAG = "FileHelper";
    public static final String RECORDS_PATH = "/CallTracker/Calls";

    // основная память или SD карта (Prefs.getSaveFolder)
    public static String getFilePath() {
        // true selects the app's internal files directory and false the external storage root;
        // callers append RECORDS_PATH to either.
        if (Prefs.getPrefsPtr().getSaveFolder())
            return Phone2CrmApplication.getAppContext().getFilesDir().getPath();
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static void deleteAllRecords(Context context) {
        File[] files = new File(getFilePath() + RECORDS_PATH).listFiles();
        // listFiles gives null when the folder is missing or is not a directory, so there is
        // nothing to delete.
        if (files == null)
            return;
        for (File f : files) {
            // A failed delete, such as a non-empty subfolder, is only logged, and the loop goes on
            // with the next entry.
            if (!f.delete())
                Log.e(LOG_TAG, "deleteAllRecords; not deleted: " + f.getName());
        }
    }
}
