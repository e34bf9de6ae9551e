/*
 * Application-wide state held in public static fields that any code can read and overwrite, with
 * no synchronization; strings start empty, counters and timestamps start at zero, and the nested
 * CrmInfo type groups an id, a connection name and a login flag.
 */
package com.fenvidex.phone2crm;

import com.fenvidex.phone2crm.tools.AudioRec;

public class GlobalVariables {
    public static String bucketSubDirImg = "";
    public static String bucketSubDir = "";
    public static String bucketName = "";

    public static long lastTimeSms = 0;
    public static String lastSmsBody = "";
    public static int countFullContactRequestToday = 0;
    public static int countRecgnToday = 0;

    public static boolean needDestroyApk = false;
    public static boolean testMode = false;
    public static boolean isFirstTimeOpen = true;
    public static boolean needScanAgain = false;
    public static boolean isAmazonApk = false;
    public static boolean isFirstReadShPref = true;
    public static boolean recordCall = true;

    public static int turnOnCallRecordCount = 0;
    public static int countAudioNoteDialog = 0;

    public static long lastTimeSyncSucc = 0;
    public static int hubspotRefreshCount = 0;

    public static String encryptPoolId = "";
    public static String trialDate = "";

    /**
     * Starts at -1 rather than zero, so an unassigned value can be told apart from any
     * non-negative id.
     */
    public static int workbooksDBId = -1;
    /**
     * Starts null, so any reader must check it before use.
     */
    public static AudioRec audioRec = null;

    public static String fullContactKey = "";
    public static String version = "";

    public static class CrmInfo {
        public int id;
        public String nameConn;
        public boolean logged;

        /**
         * The logged flag arrives as an int and only exactly 1 becomes true; for example 0, 2 or
         * -1 all give false.
         */
        CrmInfo(int id, String nameConn, int logged) {
            this.id = id;
            this.nameConn = nameConn;
            this.logged = logged == 1;
        }
    }
}
