/*
 * Creates and upgrades the app's SQLite schema through SQLiteOpenHelper. The tables are calls,
 * log, rules, contacts and records, plus a crm table in multi-CRM mode. onCreate builds calls
 * itself, then runs the four per-version creators in order. onUpgrade falls through the same
 * creators, starting from the old version. The context kept by the constructor is read inside
 * crTableVer2 for resource flags, arrays and raw files, so a helper must be constructed before any
 * callback runs.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

/**
 * История версий:
 * версия 2 - новая таблица log
 * версия 3 - новая таблица rules
 * версия 4 - новая таблица contacts
 * версия 5 - новая таблица records
 */
public class DB extends SQLiteOpenHelper {
  /**
   * Upgrades are handled only from versions 1 to 4, matching this value of 5. A higher value with
   * no matching case would reach the default branch and create nothing.
   */
  private static final int DATABASE_VERSION = 5;
  public static final String DATABASE_NAME = "CallTracker_DB_003.db";
  private static final String LOG_TAG = "DB";
  /**
   * Static, so table creation reads the context of the most recently constructed helper.
   */
  private static Context context = null;

  /**
   * Constructor.
   * Keeps the context to read resources when tables are created.
   *
   * @param context Context of the application
   */
  public DB(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    DB.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    try {
      Log.i(LOG_TAG, "--- onCreate database ---");
      //таблица звонков
      db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "crm_id INTEGER NOT NULL," +
          "phone_id INTEGER NOT NULL," +
          "number TEXT," +
          "storageType TEXT," +
          "date_time INTEGER," +
          "duration FLOAT," +
          "type INTEGER," +
          "contact_name TEXT," +
          "crm_name TEXT" +
          ");"
      );
      // These are the same steps onUpgrade runs, so a fresh install ends with the same tables as
      // an install upgraded from version 1.
      crTableVer2(db);
      //таблица правил
      crTableVer3(db);
      //таблица контактов
      crTableVer4(db);
      //таблица записи вызовов
      crTableVer5(db);
    } catch (Exception e) {
      Log.e(LOG_TAG, "onCreate; E: " + e.getMessage());
      // Rethrown after logging so that SQLiteOpenHelper does not treat a partly built schema as
      // created.
      throw e;
    }
  }


  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d(LOG_TAG, String.format("--- onUpgrade database %d to %d ---", oldVersion, newVersion), 5);
    // Cases fall through, so each old version runs every later creator. From 3, crTableVer4 then
    // crTableVer5 run; from 1, all four run. Any other old version changes nothing.
    switch (oldVersion) {
      case 1: //создание таблицы log и заполнения первоначальными данными
        crTableVer2(db);
      case 2: //создание таблицы rules
        crTableVer3(db);
      case 3://создание таблицы contacts
        crTableVer4(db);
      case 4://создание таблицы records
        crTableVer5(db);
        break;
      default:
        break;
    }
  }


  /**
   * создание таблицы <b>log</b>  для хранения настроек CRM
   * и <b>crm</b> из одноименного ресурса (multi CRM)
   */
  public void crTableVer2(SQLiteDatabase db) {
    Log.d(LOG_TAG, "--- crTableVer2 ---", 3);
    //          CRM настройки
    db.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "log_set TEXT not null default ''," +
        "save_set TEXT not null default ''," +
        "logged integer not null default 0," +
        "nameConn TEXT," +
        "name TEXT not null default ''," +
        "tp TEXT not null default ''," +
        "itmp integer not null default 0," +
        "ttmp TEXT default ''" +
        ");"
    );
    // In multi-CRM mode the crm table is dropped, so earlier rows are discarded, then rebuilt and
    // refilled from the resource array. Otherwise one log row is written from the raw log_set and
    // save_set files, the intro CRM name and the crm_type string.
    if (context.getResources().getBoolean(R.bool.isMultiCrm)) {
      db.execSQL("drop TABLE if exists crm;");
      db.execSQL("CREATE TABLE crm (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "log_set TEXT not null default ''," +
          "save_set TEXT not null default ''," +
          "logged integer not null default 0," +
          "name  TEXT not null default ''," +
          "def_url TEXT, psw_url TEXT, show_login integer, custom_url integer, mlt integer, lead integer," +
          "tp TEXT not null default ''," +
          "itmp integer not null default 0," +
          "ttmp TEXT default ''" +
          ");"
      );
      //заполнение таблицы crm записями из строкового массива
      String[] dd = context.getResources().getStringArray(R.array.crm_set_array);
      for (int i = 0; i < dd.length; i++) {
        // Each array item is inserted verbatim as the VALUES list. It must therefore hold nine
        // values in the column order written here, with text values quoted.
        db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);", dd[i]));
      }
    } else {
      //          CRM настройки
      DBManager.changeTableLog(db, -1, Utils.getDataFromRawResource(context, R.raw.log_set),
          Utils.getDataFromRawResource(context, R.raw.save_set), context.getString(R.string.intro_crm_name),
          context.getString(R.string.crm_type), "", 0, 0, "", true);
    }
  }

  /**
   * создает таблицу исключений и правил набора
   */
  public void crTableVer3(SQLiteDatabase db) {
    // The rules table uses IF NOT EXISTS and defaults every column but _id, so rows inserted with
    // only a number read the other fields as empty or 0.
    Log.d(LOG_TAG, "--- crTableVer3 ---", 5);
    //          Таблица исключений и правил Rules
    db.execSQL("CREATE TABLE IF NOT EXISTS rules (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "number TEXT not null default ''," +
        "optimize_numb TEXT not null default ''," +
        "name TEXT not null default ''," +
        "unknown int not null default 0," +
        "rule_id integer not null default 0" +
        ");"
    );
  }

  /**
   * таблица записей вызовов
   */
  public void crTableVer5(SQLiteDatabase db) {
    // history_id is the only NOT NULL column without a default, so each inserted record row must
    // supply it.
    Log.d(LOG_TAG, "--- crTableVer5 ---", 5);
    //          Таблица записей Records
    db.execSQL("CREATE TABLE IF NOT EXISTS records (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "history_id INTEGER NOT NULL," +
        "type INTEGER default 0," +
        "status INTEGER default 0," +
        "path TEXT default ''," +
        "destination TEXT default ''" +
        ");"
    );
  }

  /**
   * таблица контактов
   */
  public void crTableVer4(SQLiteDatabase db) {
    Log.d(LOG_TAG, "--- crTableVer4 ---", 5);
    // phone, crm_id and name are NOT NULL with empty-string defaults, so reads never see null
    // there. Note that crm_id is TEXT here but INTEGER in calls.
    db.execSQL("CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "phone TEXT not null default ''," +
        "crm_id TEXT not null default ''," +
        "name TEXT not null default ''," +
        "type INTEGER default 0," +
        "account_id INTEGER default 0" +
        ");"
    );
  }
}
