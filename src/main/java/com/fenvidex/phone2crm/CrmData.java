/*
 * Holds the application-wide CRM state in static fields: the account record of the current CRM,
 * its configuration, and the context used for resource reads. The first constructor call stores
 * the context and multi-mode flag and loads the default CRM. Later constructor calls leave
 * everything untouched. setCurrentCrm or setDefaultCurrentCrm replace curCrmLogInfo and
 * configureCRM, and the other accessors forward to curCrmLogInfo. When no record is loaded they
 * fall back to a default, null, an empty string or a hidden view. Any static method that reads
 * context needs the constructor to have run first.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.Log;

import entity.ConfigureCRM;

public class CrmData {
  private static final String LOG_TAG = "CrmData";
  /**
   * Null until a load succeeds, and reset to null when either loader fails; the accessors below
   * check it before forwarding.
   */
  private static CrmLogInfo curCrmLogInfo = null;
  private static ConfigureCRM configureCRM = null;
  /**
   * Set by the first constructor call only; methods that read resources or show a toast would
   * throw NullPointerException before then.
   */
  private static Context context = null;
  private static CrmData instance;
  private static boolean isMultiMode;

  /**
   * Инициализация при первом создании и загрузка CRM по умолчанию
   *
   * @param context контекст приложения
   * @param isMultiMode  идентиф. мультирежима CRM
   */
  public CrmData(Context context, boolean isMultiMode) {
    // The guard makes the constructor a one-time initialization: a second instance is still
    // created, but it changes no static field and triggers no reload.
    if (instance == null) {
      CrmData.context = context;
      CrmData.isMultiMode = isMultiMode;
      instance = this;
      // Runs after context is assigned because the loader passes context to both CrmLogInfo and
      // ConfigureCRM.
      setDefaultCurrentCrm();
    }
  }

  public static CrmLogInfo getCrmLogInfo() {
    return curCrmLogInfo;
  }

  /**
   * Загрузка конфигурации выбранной CRM.
   * Настройки сохраняются в curCrmLogInfo.
   *
   * @param id идентификатор выбранной CRM
   */
  public static boolean setCurrentCrm(int id) {
    boolean result = true;
    try {
      // If either constructor throws, the catch clears curCrmLogInfo and returns false, so the
      // getters fall back to their defaults.
      curCrmLogInfo = new CrmLogInfo(id);
      configureCRM = new ConfigureCRM(context);
    } catch (Exception e) {
      Log.e(LOG_TAG, "setCurrentCrm ERROR position - " + id);
      curCrmLogInfo = null;
      result = false;
    }
    return result;
  }

  /**
   * Загрузка конфигурации CRM по умолчанию.
   * Настройки сохраняются в curCrmLogInfo.
   */
  public static boolean setDefaultCurrentCrm() {
    boolean result = false;
    try {
      curCrmLogInfo = new CrmLogInfo(context);
      configureCRM = new ConfigureCRM(context);
      // Unlike setCurrentCrm, the default load also calls correctSaveSet on the new configuration;
      // result becomes true only after all three calls succeed.
      configureCRM.correctSaveSet(context);
      result = true;
      Log.d(LOG_TAG, "setDefaultCurrentCrm; success");
    } catch (Exception e) {
      Log.e(LOG_TAG, "setDefaultCurrentCrm E - " + e.getMessage());
      curCrmLogInfo = null;
    }
    return result;
  }

  public static ConfigureCRM getConfigureCRM() {
    return configureCRM;
  }

  public static boolean isMultiMode() {
    return isMultiMode;
  }

  //********** сведения о CRM **********************************************************************
  public static String getUrlTokenAddressForWebSearch() {
    // Read from resources rather than from the loaded record, so the value does not change when
    // another CRM is selected.
    return context.getString(R.string.web_token_url_address);
  }

  public static String getCrmTypeFromSet() {
    // This is the type fixed in resources; getCrmType below instead returns the type of the loaded
    // record, or null when none is loaded.
    return context.getString(R.string.crm_type);
  }

  public static String getCrmType() {
    String result = null;
    if (curCrmLogInfo != null) {
      result = curCrmLogInfo.type;
    }
    return result;
  }

  //*** дополнительные параметры ******************************************************************
  public static String getAccountParam(String section, String nameInclude, String defValue) {
    // Each getAccountParam overload returns defValue unchanged when no CRM is loaded, so callers
    // get their fallback rather than an exception.
    if (curCrmLogInfo != null) {
      return curCrmLogInfo.getAccountParam(section, nameInclude, defValue);
    } else {
      return defValue;
    }
  }

  public static boolean getAccountParam(String section, String nameInclude, boolean defValue) {
    if (curCrmLogInfo != null) {
      return curCrmLogInfo.getAccountParam(section, nameInclude, defValue);
    } else {
      return defValue;
    }
  }

  public static int getAccountParam(String section, String nameInclude, int defValue) {
    if (curCrmLogInfo != null) {
      return curCrmLogInfo.getAccountParam(section, nameInclude, defValue);
    } else {
      return defValue;
    }
  }

  public static void setAccountParam(String section, String nameInclude, boolean value) {
    // The setters silently do nothing without a loaded CRM, and this class calls no save after
    // them, unlike clearAccountCredential.
    if (curCrmLogInfo != null) {
      curCrmLogInfo.setAccountParam(section, nameInclude, value);
    }
  }

  public static void setAccountParam(String section, String nameInclude, String value) {
    if (curCrmLogInfo != null) {
      curCrmLogInfo.setAccountParam(section, nameInclude, value);
    }
  }

  public static void setAccountParam(String section, String nameInclude, int value) {
    if (curCrmLogInfo != null) {
      curCrmLogInfo.setAccountParam(section, nameInclude, value);
    }
  }

  public static void clearAccountCredential() {
    if (curCrmLogInfo != null) {
      // Blanks all five credential fields and clears the logged flag, then persists everything
      // with a single save call.
      curCrmLogInfo.setCrmUrl("");
      curCrmLogInfo.setCrmUserName("");
      curCrmLogInfo.setCrmPassword("");
      curCrmLogInfo.setCrmKey("");
      curCrmLogInfo.setCrmSecurityKey("");
      curCrmLogInfo.setLogged(false);
      curCrmLogInfo.save();
    }
  }

  public static boolean getAdditionParam(String section, String nameInclude, String defPref, boolean defValue) {
    if (curCrmLogInfo != null) {
      return curCrmLogInfo.getAdditionParam(section, nameInclude, defPref, defValue);
    } else {
      return defValue;
    }
  }

  public static void fillAuthView(String section, View view) {
    if (curCrmLogInfo == null) {
      // With no CRM loaded, the whole view is hidden instead of being filled.
      view.setVisibility(View.GONE);
    } else {
      curCrmLogInfo.fillAuthView(section, view);
    }
  }

  public static void fillAdditionView(String section, View view) {
    if (curCrmLogInfo == null) {
      view.setVisibility(View.GONE);
    } else {
      curCrmLogInfo.fillAdditionView(section, view);
    }
  }

  //*** учетные данные **************************************************************************
  public static void saveCrmAccountInfo(String url, String userName, String password, String key,
                                        String securityKey, boolean canSaveEmpty) {
    // The message includes url and user name as given; password and security key are not part of
    // it.
    if (isDebugMode()) {
      // ключ в лог не выводится
      Log.d(LOG_TAG, String.format("saveCrmAccountInfo; url=%s crmKey = %s  canSaveEmpty - %s userName - %s",
          url, TextUtils.isEmpty(key) ? "" : "***", canSaveEmpty, userName), 1);
    }
    // With all five values empty and canSaveEmpty false there is nothing to write, so it returns
    // without touching the record or saving.
    if (TextUtils.isEmpty(url) && TextUtils.isEmpty(userName) && TextUtils.isEmpty(password) &&
        TextUtils.isEmpty(key) && TextUtils.isEmpty(securityKey) && !canSaveEmpty) {
      return;
    }
    try {
      // Thrown so that a missing record takes the same path as a save failure: a long toast plus
      // an error log.
      if (curCrmLogInfo == null) {
        throw new RuntimeException("curCrmLogInfo == null");
      }
      // When canSaveEmpty is false, only non-empty values overwrite stored ones. For example, url
      // "" with userName "u1" keeps the old url and replaces the user name. When canSaveEmpty is
      // true, every field is overwritten, empty or not.
      if (canSaveEmpty || !TextUtils.isEmpty(url)) {
        curCrmLogInfo.setCrmUrl(url);
      }

      if (canSaveEmpty || !TextUtils.isEmpty(userName)) {
        curCrmLogInfo.setCrmUserName(userName);
      }
      if (canSaveEmpty || !TextUtils.isEmpty(password)) {
        curCrmLogInfo.setCrmPassword(password);
      }
      if (canSaveEmpty || !TextUtils.isEmpty(key)) {
        curCrmLogInfo.setCrmKey(key);
      }
      if (canSaveEmpty || !TextUtils.isEmpty(securityKey)) {
        curCrmLogInfo.setCrmSecurityKey(securityKey);
      }
      curCrmLogInfo.save();
    } catch (Exception e) {
      Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
      Log.e(LOG_TAG, "saveCrmAccountInfo error E: " + e.getMessage());
    }
  }

  public static boolean isLogged() {
    if (curCrmLogInfo != null) {
      return curCrmLogInfo.isLogged();
    } else {
      return false;
    }
  }

  public static void setLogged(boolean isLogged) {
    if (curCrmLogInfo != null) {
      curCrmLogInfo.setLogged(isLogged);
    }
  }

  //*** поля от CRM ***********************************************************************************
  public static String getCrmKey() {
    // Without a CRM the key getter returns an empty string, while the other credential getters
    // below return null, so callers must handle both.
    if (curCrmLogInfo != null) {
      return curCrmLogInfo.getCrmKey();
    } else {
      return "";
    }
  }

  public static String getCrmUrl() {
    if (curCrmLogInfo != null) {
      return curCrmLogInfo.getCrmUrl();
    } else {
      return null;
    }
  }

  public static String getCrmUserName() {
    if (curCrmLogInfo != null) {
      return curCrmLogInfo.getCrmUserName();
    } else {
      return null;
    }
  }

  public static String getCrmPassword() {
    if (curCrmLogInfo != null) {
      return curCrmLogInfo.getCrmPassword();
    } else {
      return null;
    }
  }

  public static String getCrmSecurityKey() {
    if (curCrmLogInfo != null) {
      return curCrmLogInfo.getCrmSecurityKey();
    } else {
      return null;
    }
  }

  //*** дополнительные поля
  public static int getITmp() {
    // -1 is returned when no CRM is loaded; otherwise the stored itmp value is passed through.
    int result = -1;
    if (curCrmLogInfo != null) {
      result = curCrmLogInfo.itmp;
    }
    return result;
  }

  public static void setITmp(int itmp) {
    if (curCrmLogInfo != null) {
      curCrmLogInfo.itmp = itmp;
    }
  }

  public static String getTTmp() {
    String result = null;
    if (curCrmLogInfo != null) {
      result = curCrmLogInfo.ttmp;
    }
    return result;
  }

  public static void setTTmp(String ttmp) {
    if (curCrmLogInfo != null) {
      curCrmLogInfo.ttmp = ttmp;
    }
  }

  /**
   * Reads a resource flag through context, so it too needs the constructor to have run.
   */
  public static boolean isDebugMode() {
    return context.getResources().getBoolean(R.bool.debug_mode);
  }

}
