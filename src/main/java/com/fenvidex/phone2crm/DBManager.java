/*
 * Shares one writable SQLite handle across the app and reads and writes three tables: contacts,
 * rules and log. The single instance must be created with initializeInstance before getInstance is
 * called. openDatabase and closeDatabase keep a reference count, so the handle is closed only when
 * the last user releases it. Each static helper takes an optional database: if it is null, the
 * helper opens a handle and closes it again in the same call. If a database is passed, the helper
 * neither opens nor closes it, which lets helpers call each other on the caller's handle. Rules
 * are matched on a digits-only number. Contact searches return JSON objects with one entry per CRM
 * id.
 */
package com.fenvidex.phone2crm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBManager {
    private static final String TAG = "DBManager";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_RULES = "rules";
    private static final String TABLE_LOG = "log";

    private static DBManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Number of openDatabase calls not yet matched by closeDatabase. Every open must be paired
     * with a close, or the handle is never closed.
     */
    private int mOpenCounter;

    /**
     * Only the first call has any effect: the helper is stored together with the instance, so a
     * helper passed in a later call is ignored.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DBManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DBManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * The handle is (re)opened when the count becomes 1 or when no handle exists yet. For example,
     * open, open, close and close reuse one handle and close it at zero. The next open brings the
     * count back to 1 and reopens the handle.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1 || mDatabase == null) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            // Closing database
            if (mDatabase != null)
                mDatabase.close();
        }
    }

    /**
     * Returns the first numberOfItems columns of the first result row as strings, read by index 0
     * to numberOfItems-1. It returns null for empty SQL, for no rows, or when the query throws.
     */
    public static String[] getSingleRow(SQLiteDatabase db, String sql, int numberOfItems) {
        String[] result = null;

        boolean needOpenCloseDb = (db == null);
        // The empty-SQL check comes before the handle is opened, so the early return cannot leave
        // the open count raised.
        if (TextUtils.isEmpty(sql))
            return null;

        if (needOpenCloseDb) db = DBManager.getInstance().openDatabase();  // open db
        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = new String[numberOfItems];
                    for (int i = 0; i < numberOfItems; i++)
                        result[i] = cursor.getString(i);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "getSingleRow E : " + ex.getMessage());
        }
        if (needOpenCloseDb) DBManager.getInstance().closeDatabase();  // close db
        return result;
    }

    /**
     * Deletes one log row by _id. Errors are only logged, and finally keeps the open/close pair
     * balanced.
     */
    public static void deleteFromTableLog(int id) {
        Log.d(TAG, "deleteFromTableLog; id = " + id, 5);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            db.execSQL("delete from " + TABLE_LOG + " where _id=" + id);
        } catch (Exception ex) {
            Log.e(TAG, "deleteFromTableLog;E " + ex.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Same as deleteFromTableLog, but for the rules table.
     */
    public static void deleteFromTableRules(long id) {
        Log.d(TAG, "deleteFromTableRules; id = " + id, 5);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            db.execSQL("delete from " + TABLE_RULES + " where _id=" + id);
        } catch (Exception ex) {
            Log.e(TAG, "deleteFromTableRules;E " + ex.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * The argument is run as a raw SQL query, not as a table name. For columns _id,name and one
     * row (1, Bob), the result is "_id;name;\n1; Bob; \n". The result is an empty string when no
     * rows match and null when an exception is thrown.
     */
    public static String testDB(String table) {
        String allMessage = null;
        try {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            if (db == null)
                return allMessage;
            String columnNamesRow = "";
            StringBuilder builder = new StringBuilder();
            Cursor cursor = db.rawQuery(table, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    for (String columnName : cursor.getColumnNames()) {
                        columnNamesRow = columnNamesRow.concat(columnName + ";");
                    }
                    builder.append(columnNamesRow + "\n");
                    do {
                        String rowText = "";
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            rowText = rowText.concat(cursor.getString(i) + "; ");
                        }
                        builder.append(rowText + "\n");
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            } else {
                Log.d(TAG, "testDB Cursor is null");
            }
            DBManager.getInstance().closeDatabase();
            allMessage = builder.toString();
        } catch (Exception e) {
            Log.e(TAG, "testDB E: " + e.getMessage(), 1);
        }
        return allMessage;
    }

    /**
     * Inserts a log row, or updates the row with this _id when insert is false; id is ignored on
     * insert. It returns the new row id on insert, the number of rows changed on update, and -1 if
     * an exception is thrown.
     */
    public static long changeTableLog(SQLiteDatabase db, int id, String log_set,
                                      String save_set, String name, String tp,
                                      String nameConn, int logged, int itmp, String ttmp, boolean insert) {
        Log.d(TAG, "changeTableLog; insert = " + insert, 5);
        long resId = -1;
        boolean needOpenCloseDb = (db == null);
        if (needOpenCloseDb) db = DBManager.getInstance().openDatabase();  // open db
        ContentValues values = new ContentValues();
        try {
            values.put("nameConn", nameConn);
            values.put("log_set", log_set);
            values.put("save_set", save_set);
            values.put("name", name);
            values.put("tp", tp);
            values.put("itmp", itmp);
            values.put("ttmp", ttmp);
            values.put("logged", logged);

            if (insert)
                resId = db.insert(TABLE_LOG, null, values);
            else {
                resId = db.update(TABLE_LOG, values, "_id = " + id, null);
            }
            Log.d(TAG, "changeTableLog;res = " + resId, 5);
        } catch (Exception ex) {
            Log.e(TAG, "changeTableLog; E: " + ex.getMessage());
        } finally {
            if (needOpenCloseDb) DBManager.getInstance().closeDatabase();  // close db
        }

        return resId;
    }

    /**
     * Saves a rule for a phone number. A row id is returned on insert and a changed-row count on
     * update, or -1 on an exception.
     */
    public static long changeTableRules(SQLiteDatabase db, int id, String number, String name,
                                        String optimize, int unknown, int rule_id, boolean insert) {
        Log.d(TAG, "changeTableRules; insert = " + insert, 5);
        long resId = -1;
        boolean needOpenCloseDb = (db == null);
        if (needOpenCloseDb) db = DBManager.getInstance().openDatabase();  // open db
        int idRule = 0;
        // keep digits only
        if (TextUtils.isEmpty(optimize))
            optimize = number.replaceAll("[^\\d]", "");
        if (insert && !TextUtils.isEmpty(optimize)) {
            // a rule for this number already exists: update it instead of inserting
            if ((idRule = DBManager.getInfoFromRulesForNumber(db, optimize, "", false)) != -10) {
                insert = false;
                id = idRule;
            }
        }
        // On insert, a missing name falls back to the raw number. Updates never invent a name.
        if (TextUtils.isEmpty(name) && insert)
            name = number;
        ContentValues values = new ContentValues();
        try {

            // On update, an empty number or name is left out, so the stored value stays. rule_id
            // and unknown are always written.
            if (insert || !TextUtils.isEmpty(number))
                values.put("number", number);
            if (insert || !TextUtils.isEmpty(name))
                values.put("name", name);
            values.put("rule_id", rule_id);
            if (!TextUtils.isEmpty(optimize)) {
                values.put("optimize_numb", optimize);
            }
            values.put("unknown", unknown);

            if (insert)
                resId = db.insert(TABLE_RULES, null, values);
            else {
                resId = db.update(TABLE_RULES, values, "_id = " + id, null);
            }
            Log.d(TAG, "changeTableRules;res = " + resId, 5);
        } catch (Exception ex) {
            Log.e(TAG, "changeTableRules; E: " + ex.getMessage());
        } finally {
            if (needOpenCloseDb) DBManager.getInstance().closeDatabase();  // close db
        }

        return resId;
    }

    public static long changeRule(SQLiteDatabase db, int id, int rule_id) {
        Log.d(TAG, "changeRule; ", 5);
        long resId = -1;
        boolean needOpenCloseDb = (db == null);
        if (needOpenCloseDb) db = DBManager.getInstance().openDatabase();  // open db
        ContentValues values = new ContentValues();
        try {
            values.put("rule_id", rule_id);

            resId = db.update(TABLE_RULES, values, "_id = " + id, null);

            Log.d(TAG, "changeRule;res = " + resId, 5);
        } catch (Exception ex) {
            Log.e(TAG, "changeRule; E: " + ex.getMessage());
        } finally {
            if (needOpenCloseDb) DBManager.getInstance().closeDatabase();  // close db
        }

        return resId;
    }

    // Returns the rule_id (updateRuleName == true) or the row _id of the rule for the number, -10 if none
    public static int getInfoFromRulesForNumber(SQLiteDatabase db, String number,
                                                String name, boolean updateRuleName) {
        // The stored optimize_numb is compared with Utils.normalizePhoneNumber(number). The
        // sentinel -10 is returned for an empty number, no matching row, or any exception,
        // including a non-numeric column value.
        Log.d(TAG, "getInfoFromRulesForNumber; number = " + number, 5);
        if (TextUtils.isEmpty(number))
            return -10;
        boolean needOpenCloseDb = (db == null);
        int ruleId = -10;
        int numberItem = 0;

        if (needOpenCloseDb) db = DBManager.getInstance().openDatabase();  // open db
        try {
            String sql = "select _id,rule_id,name from " + TABLE_RULES +
                    " where optimize_numb = '" + Utils.normalizePhoneNumber(number) + "'";
            String[] res = getSingleRow(db, sql, 3);
            if (res == null) {
                Log.d(TAG, "getInfoFromRulesForNumber; res = UNKNOWN_RULES", 5);
            } else {
                // The result columns are ordered _id, rule_id, name, so index 1 selects rule_id
                // and index 0 selects the row _id.
                if (updateRuleName)
                    numberItem = 1;
                else
                    numberItem = 0;
                // This runs whether or not updateRuleName is set. When a non-empty name differs
                // from the stored one (trimmed, case-insensitive), the row is renamed and unknown
                // is set to 1 before the id is parsed.
                if (!TextUtils.isEmpty(name) && !name.trim().equalsIgnoreCase(res[2])) {
                    try {
                        sql = "update " + TABLE_RULES + " set name=?,unknown=1 where _id=?";
                        db.execSQL(sql, new Object[]{name.trim(), res[0]});
                    } catch (Exception ex) {
                        Log.e(TAG, "getInfoFromRulesForNumber; EX: " + ex.getMessage());
                    }
                }
                Log.d(TAG, "getInfoFromRulesForNumber; res = " + res[numberItem], 5);
                ruleId = Integer.parseInt(res[numberItem]);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getInfoFromRulesForNumber; res = UNKNOWN_RULES E: " + ex.getMessage());
        } finally {
            if (needOpenCloseDb) DBManager.getInstance().closeDatabase();  // close db
        }
        return ruleId;
    }

    /**
     * Stores a phone-to-CRM-id mapping with the normalized number. It returns true only when the
     * insert yields a row id greater than 0. Null arguments return false before any handle is
     * opened.
     */
    public static boolean addRowTableContacts(SQLiteDatabase db, String number, String contact_id, int type) {
        Log.d(TAG, "addRowTableContacts; insert = " + number, 5);
        long resId = -1;
        if (number == null || contact_id == null)
            return false;
        boolean needOpenCloseDb = (db == null);
        if (needOpenCloseDb) db = DBManager.getInstance().openDatabase();  // open db

        String optimizeNumber = Utils.normalizePhoneNumber(number);
        ContentValues values = new ContentValues();
        try {
            // Returning from inside try still runs finally, so the open count stays balanced on
            // these early exits.
            if (TextUtils.isEmpty(optimizeNumber))
                return false;
            else
                values.put("phone", optimizeNumber);
            if (TextUtils.isEmpty(contact_id))
                return false;
            else
                values.put("crm_id", contact_id);
            values.put("type", type);
            resId = db.insert(TABLE_CONTACTS, null, values);

            Log.d(TAG, "addRowTableContacts;res = " + resId, 5);
        } catch (Exception ex) {
            Log.e(TAG, "addRowTableContacts; E: " + ex.getMessage());
            return false;
        } finally {
            if (needOpenCloseDb) DBManager.getInstance().closeDatabase();  // close db
        }
        return (resId > 0);
    }

    /**
     * Finds contacts whose stored phone contains the normalized number anywhere, using LIKE with %
     * on both sides. It returns null for an empty number or an exception; otherwise it returns an
     * array, which may be empty.
     */
    public static JSONArray searchRowTableContacts(SQLiteDatabase db, String number) {
        Log.d(TAG, "searchRowTableContacts; search = " + number, 5);
        if (TextUtils.isEmpty(number))
            return null;
        JSONArray resJson = new JSONArray();
        boolean needOpenCloseDb = (db == null);
        if (needOpenCloseDb) db = DBManager.getInstance().openDatabase();  // open db

        String optimizeNumber = Utils.normalizePhoneNumber(number);
        try {
            Cursor cursor = db.query(TABLE_CONTACTS,
                    new String[]{"phone", "crm_id", "type"},
                    "phone LIKE '%" + optimizeNumber + "%'",
                    null, null, null, null);
            // one entry per CRM id
            Set<Object> mItemsAll = new HashSet<Object>();
            mItemsAll.clear();
            if (cursor.moveToFirst()) {
                do {
                    // Only the first row seen for each crm_id is kept; later rows with the same id
                    // but another phone are skipped.
                    if (!mItemsAll.contains(cursor.getString(1))) {
                        JSONObject objectJson = new JSONObject();
                        objectJson.put("Phone", cursor.getString(0));
                        objectJson.put("Id", "" + cursor.getString(1));
                        objectJson.put("Type", cursor.getInt(2));
                        // Putting at index length() appends the object to the end of the array.
                        resJson.put(resJson.length(), objectJson);
                        mItemsAll.add(cursor.getString(1));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            Log.d(TAG, "searchRowTableContacts;res = " + resJson.toString(), 5);
        } catch (Exception ex) {
            Log.e(TAG, "searchRowTableContacts; E: " + ex.getMessage());
            return null;
        } finally {
            if (needOpenCloseDb) DBManager.getInstance().closeDatabase();  // close db
        }
        if (resJson.toString().isEmpty())
            return null;
        return resJson;
    }
}
