/*
 * Loads one row of the SQLite log table into public fields and works with the JSON held in two of
 * its text columns. save_set says which form fields are visible and what type label each has;
 * log_set holds an "accounts" array whose entries carry one credential object per auth type. The
 * constructors either load a given _id or pick a row through a query ordered by logged,
 * descending. The account getters and setters find the active account, then a credential section,
 * and setters rewrite only the in-memory log_set string, so nothing is stored until save() passes
 * every field back to DBManager. The view-filling methods read the same JSON to show, hide, label
 * and prefill Android views.
 */
package com.fenvidex.phone2crm.structure;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.DBManager;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.Prefs;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrmLogInfo {
    private static final String TAG = "CrmLogInfo";
    /**
     * Row key filled by fillData; save() treats a negative value as a new row and replaces it with
     * the id the insert returns.
     */
    public int id;
    public String nameConn;
    public String type;
    public String crmName;
    public String save_set;
    public String log_set;
    /**
     * Stored as an int; isLogged() reads any value above zero as true, and setLogged() writes only
     * 1 or 0.
     */
    public int logged;
    public int itmp;
    public String ttmp;
    /**
     * Key under which each credential section keeps its current text, used by fillAuthView and the
     * getCrmX/setCrmX pairs.
     */
    private static final String VALUE = "value";
    /**
     * Used to read R.string.crm_type, which decides how the active account is picked.
     */
    private Context context;

    /**
     * Throws a RuntimeException with an empty message when no row has this _id, so a caller never
     * gets an object with unset fields.
     */
    public CrmLogInfo(int id) {
        this.context = Phone2CrmApplication.getAppContext();
        if (!fillData(id))
            throw new RuntimeException("");
    }

    /**
     * Loads whichever row fillAnyData picks and keeps the caller's context for later crm_type
     * lookups; throws if the table is empty or the load fails.
     */
    public CrmLogInfo(Context context) {
        this.context = context;
        if (!fillAnyData())
            throw new RuntimeException("");
    }

    public CrmLogInfo() {
        this.context = Phone2CrmApplication.getAppContext();
        if (!fillAnyData())
            throw new RuntimeException("");
    }

    /**
     * Returns false, leaving the fields untouched, when the cursor is null or has no row; on
     * success it copies each column by name.
     */
    private boolean fillData(int itemId) {
        Log.d(TAG, "fillData " + itemId, 1);
        boolean aRet = true;
        SQLiteDatabase database = DBManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("select * from log where _id =" + itemId, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                nameConn = cursor.getString(cursor.getColumnIndex("nameConn"));
                type = cursor.getString(cursor.getColumnIndex("tp"));
                crmName = cursor.getString(cursor.getColumnIndex("name"));
                save_set = cursor.getString(cursor.getColumnIndex("save_set"));
                log_set = cursor.getString(cursor.getColumnIndex("log_set"));
                logged = cursor.getInt(cursor.getColumnIndex("logged"));
                ttmp = cursor.getString(cursor.getColumnIndex("ttmp"));
                itmp = cursor.getInt(cursor.getColumnIndex("itmp"));
                // Set only after every column was read, so id stays unchanged when the row is
                // missing.
                id = itemId;
                cursor.close();
            } else {
                // some problem
                cursor.close();
                aRet = false;
            }
        } else {
            aRet = false;
        }
        // Both the found and the not-found paths reach this close, which pairs with the open
        // above.
        DBManager.getInstance().closeDatabase();
        return aRet;
    }

    /**
     * Picks an _id with an outer database open and lets fillData do its own open and close; every
     * failure, including an empty table, is logged and turned into false.
     */
    private boolean fillAnyData() {
        boolean aRet = false;
        try {
            String[] row = DBManager.getSingleRow(DBManager.getInstance().openDatabase(), "select _id from log order by logged desc", 1);
            // A null row means the query found nothing; the throw is caught below and becomes a
            // false result.
            if (row == null)
                throw new RuntimeException("Empty table log!");

            int id = Integer.parseInt(row[0]);
            aRet = fillData(id);
        } catch (Exception e) {
            Log.e(TAG, "fillAnyData E " + e.getMessage());
            aRet = false;
        } finally {
            // Closes the open made in the getSingleRow call, apart from the pair inside fillData.
            DBManager.getInstance().closeDatabase();
        }
        return aRet;
    }

    /**
     * Walks save_set as section, then field, then param. For example, with save_set
     * {"contact":{"phone":{"required":true}}}, the call ("contact","phone","required",false)
     * returns true. A missing level or bad JSON makes getJSONObject throw, and the catch returns
     * def_.
     */
    public boolean getAdditionParam(String section_, String field_, String param_, boolean def_) {
        try {
            JSONObject jobj = new JSONObject(save_set);
            JSONObject jobjSection = jobj.getJSONObject(section_);
            if (jobjSection == null)
                return def_;

            JSONObject jobjObject = jobjSection.getJSONObject(field_);
            if (jobjObject == null)
                return def_;

            return jobjObject.optBoolean(param_, def_);
        } catch (Exception e) {
            return def_;
        }
    }

    /**
     * A RadioButton is driven by the section's own visible and field_type keys. Any other view is
     * cast to TextInputLayout, and the tag of its EditText names the field object inside the
     * section. Any missing key or a failed cast lands in the catch, which hides the view.
     */
    public void fillAdditionView(String section, View view_) {
        try {
            JSONObject jobj = new JSONObject(save_set);
            JSONObject jobjSection = jobj.getJSONObject(section);
            if (jobjSection == null) {
                view_.setVisibility(View.GONE);
                return;
            }

            if (view_ instanceof RadioButton) {
                boolean bVisible = jobjSection.optBoolean("visible", false);
                if (!bVisible) {
                    view_.setVisibility(View.GONE);
                    return;
                }
                view_.setVisibility(View.VISIBLE);
                String field_type = jobjSection.optString("field_type");
                // Turns the stored field_type into a display name through Prefs; that name becomes
                // the button text.
                String typeN = Prefs.getPrefsPtr().getNameFieldWithType(field_type);
                ((RadioButton) view_).setText(typeN); // from HashMap
                return;
            }
            // The tag on the inner EditText is the JSON key of this field, so each input layout
            // must carry a String tag that matches save_set.
            JSONObject jobjObject = jobjSection.getJSONObject((String) ((TextInputLayout) view_).getEditText().getTag());
            if (jobjObject == null) {
                view_.setVisibility(View.GONE);
                return;
            }

            boolean bVisible = jobjObject.optBoolean("visible", false);
            if (!bVisible) {
                view_.setVisibility(View.GONE);
                return;
            }
            view_.setVisibility(View.VISIBLE);
            String field_type = jobjObject.optString("field_type");
            String typeN = Prefs.getPrefsPtr().getNameFieldWithType(field_type);
            ((TextInputLayout) view_).setHint(typeN); // from hash map
        } catch (Exception e) {
            view_.setVisibility(View.GONE);
        }
    }

    /**
     * Same logic as fillAdditionView, except that save_set must also hold a top-level "version"
     * object. If "version" is missing or is not an object, getJSONObject throws and every view
     * passed here is hidden.
     */
    public void updateAdditionView(String section, View view_) {
        try {
            JSONObject jobj = new JSONObject(save_set);
            // fails when the saved settings carry no version
            jobj.getJSONObject("version");
            JSONObject jobjSection = jobj.getJSONObject(section);
            if (jobjSection == null) {
                view_.setVisibility(View.GONE);
                return;
            }

            if (view_ instanceof RadioButton) {
                boolean bVisible = jobjSection.optBoolean("visible", false);
                if (!bVisible) {
                    view_.setVisibility(View.GONE);
                    return;
                }
                view_.setVisibility(View.VISIBLE);
                String field_type = jobjSection.optString("field_type");
                String typeN = Prefs.getPrefsPtr().getNameFieldWithType(field_type);
                ((RadioButton) view_).setText(typeN); // from HashMap
                return;
            }
            JSONObject jobjObject = jobjSection.getJSONObject((String) ((TextInputLayout) view_).getEditText().getTag());
            if (jobjObject == null) {
                view_.setVisibility(View.GONE);
                return;
            }

            boolean bVisible = jobjObject.optBoolean("visible", false);
            if (!bVisible) {
                view_.setVisibility(View.GONE);
                return;
            }
            view_.setVisibility(View.VISIBLE);
            String field_type = jobjObject.optString("field_type");
            String typeN = Prefs.getPrefsPtr().getNameFieldWithType(field_type);
            ((TextInputLayout) view_).setHint(typeN); // from hash map
        } catch (Exception e) {
            view_.setVisibility(View.GONE);
        }
    }

    /**
     * Shows and labels one credential section of the active account. A plain TextView only gets
     * its label, kept as-is when the name is empty. A TextInputLayout also gets a hint, a
     * prefilled value and, if asked, password input.
     */
    public void fillAuthView(String authType_, View view_) {
        JSONObject jobjObject = getCredentialJSON(authType_);
        if (jobjObject == null) {
            view_.setVisibility(View.GONE);
            return;
        }

        boolean bVisible = jobjObject.optBoolean("visible", false);
        if (!bVisible) {
            view_.setVisibility(View.GONE);
            return;
        }
        view_.setVisibility(View.VISIBLE);
        String field_type = jobjObject.optString("field_type");
        String typeN = Prefs.getPrefsPtr().getNameFieldWithType(field_type);
        // TextInputLayout is not a TextView, so only label-like views stop here; every other view
        // must be a TextInputLayout or the cast below throws.
        if (view_ instanceof TextView) {
            if (!TextUtils.isEmpty(typeN))
                ((TextView) view_).setText(typeN); // from HashMap
            return;
        }

        TextInputLayout lv = (TextInputLayout) view_;
        lv.setHint(typeN); // from hash map

        // set value
        String sType = VALUE;
        // The value is looked up in this order: "value", then "default". In debug mode it then
        // tries the same two keys from the raw debug resource. If all are empty, the EditText is
        // left as it was.
        String sVal = jobjObject.optString(sType);
        if (TextUtils.isEmpty(sVal)) {
            // 1. try get from 'default'
            sType = "default";
            sVal = jobjObject.optString(sType);
            if (TextUtils.isEmpty(sVal)) {
                if (CrmData.isDebugMode()) {
                    Context cx = view_.getContext();

                    try {
                        // A null result from the debug lookup makes optString throw a
                        // NullPointerException, which the catch turns into an empty value.
                        JSONObject jobjDebugObject = getCredentialJSONDebug(cx, authType_);
                        sType = VALUE;
                        sVal = jobjDebugObject.optString(sType);
                        if (TextUtils.isEmpty(sVal)) {
                            // 1. try get from 'default'
                            sType = "default";
                            sVal = jobjDebugObject.optString(sType);

                            if (TextUtils.isEmpty(sVal))
                                sVal = "";
                        }
                    } catch (Exception edb) {
                        Log.e(TAG, "getCredentialJSONDebug ==> no debug json  E:" + edb.getMessage());
                        sVal = "";
                    }
                } else {
                    sVal = "";
                }
            }
        }

        if (!TextUtils.isEmpty(sVal))
            lv.getEditText().setText(sVal);

        // Only a true flag changes the input type, so a view that starts as plain text stays plain
        // when the flag is false or absent.
        boolean isPasswordType = jobjObject.optBoolean("password_type");
        if (isPasswordType) {
            lv.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            lv.setPasswordVisibilityToggleEnabled(true);
        }
    }

    /**
     * Parses log_set again on every call, so the returned object is a copy and editing it changes
     * nothing until setActiveAccountJSON writes it back. Returns null on bad JSON or when no
     * account matches.
     */
    private JSONObject getActiveAccountJSON() {
        try {
            JSONObject jobjLog = new JSONObject(log_set);
            JSONArray jarrAccounts = jobjLog.getJSONArray("accounts");
            // A single account is returned whatever its account_id or active_account says.
            if (jarrAccounts.length() == 1) {
                return (JSONObject) jarrAccounts.get(0);
            }
            int active = jobjLog.optInt("active_account", -1);
            String typeCRM = context.getString(R.string.crm_type);
            // For Dynamics the stored active_account is replaced: 1 when Prefs reports GP, else 0.
            if (typeCRM.equalsIgnoreCase("msdynamicscrm")) {
                Log.d(TAG, "getActiveAccountJSON; dynamicsgp? - " + Prefs.getPrefsPtr().isDynamicsGP());
                // Only actual for FOR Dynamics gp
                active = (Prefs.getPrefsPtr().isDynamicsGP()) ? 1 : 0;
            }
            // Only actual for FOR Hubspot
            active = getActiveAccountForHubspot(active);
            // The check runs after both overrides, so for Hubspot a missing active_account still
            // ends up as 0 or 1.
            if (active < 0)
                throw new RuntimeException("active_account - undefine!");

            for (int i = 0; i < jarrAccounts.length(); i++) {
                JSONObject jobjA = (JSONObject) jarrAccounts.get(i);
                // optInt gives 0 for an entry with no account_id, so such an entry matches active
                // 0.
                if (jobjA.optInt("account_id") == active) {
                    return jobjA;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getActiveAccountJSON E " + e.getMessage());
        }
        return null;
    }

    /**
     * Like getActiveAccountJSON, but it reads the raw log_set_debug resource and skips the
     * Dynamics override. It rejects a negative active_account before the Hubspot override, so a
     * debug file with no active_account and several accounts returns null even for Hubspot.
     */
    private JSONObject getActiveAccountJSONDebug(Context cx) {
        String sDebug = Utils.getDataFromRawResource(cx, R.raw.log_set_debug);
        try {
            JSONObject jobjLog = new JSONObject(sDebug);
            JSONArray jarrAccounts = jobjLog.getJSONArray("accounts");
            if (jarrAccounts.length() == 1) {
                return (JSONObject) jarrAccounts.get(0);
            }
            int active = jobjLog.optInt("active_account", -1);
            if (active < 0)
                throw new RuntimeException("active_account - undefine!");

            // Only actual for FOR Hubspot
            active = getActiveAccountForHubspot(active);

            for (int i = 0; i < jarrAccounts.length(); i++) {
                JSONObject jobjA = (JSONObject) jarrAccounts.get(i);
                if (jobjA.optInt("account_id") == active) {
                    return jobjA;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getActiveAccountJSONDebug E " + e.getMessage());
        }
        return null;
    }


    /**
     * Puts the given account object back into log_set. With one account it always replaces index
     * 0. With several, it finds the entry whose account_id equals the given object's (or active,
     * if the object has none); when ids repeat, the last match wins. On any error it logs and
     * leaves log_set unchanged.
     */
    private void setActiveAccountJSON(JSONObject jobjA_) {
        try {
            JSONObject jobjLog = new JSONObject(log_set);
            JSONArray jarrAccounts = jobjLog.getJSONArray("accounts");
            int found_id = 0;
            if (jarrAccounts.length() > 1) {
                boolean is_found = false;
                int active = jobjLog.optInt("active_account", -1);
                if (active < 0)
                    throw new RuntimeException("active_account - undefine!");
                // Only actual for FOR Hubspot
                active = getActiveAccountForHubspot(active);

                for (int i = 0; i < jarrAccounts.length(); i++) {
                    JSONObject jobjA = (JSONObject) jarrAccounts.get(i);
                    // Example: the accounts have ids 0 and 1, and the object passed has account_id
                    // 1, so found_id becomes 1 and the second entry is replaced.
                    if (jobjA.optInt("account_id") == jobjA_.optInt("account_id", active)) {
                        is_found = true;
                        found_id = i;
                    }
                }
                if (!is_found)
                    throw new RuntimeException("active_account - dont found!");
            }
            // put with an index replaces the element at that position rather than appending.
            jarrAccounts.put(found_id, jobjA_);
            jobjLog.put("accounts", jarrAccounts);
            // Only the in-memory string changes; save() must be called to store it in the table.
            log_set = jobjLog.toString();
            if (CrmData.isDebugMode())
                Log.d(TAG, "setActiveAccountJSON log_set " + log_set, 5);
        } catch (Exception e) {
            Log.e(TAG, "setActiveAccountJSON E " + e.getMessage());
        }
    }

    /**
     * For hubspotcrm the result ignores the input: 0 when the isoauth pref is true (its default),
     * else 1. Other CRM types get the input back unchanged.
     */
    private int getActiveAccountForHubspot(int active) {
        String typeCRM = context.getString(R.string.crm_type);
        if (typeCRM.equalsIgnoreCase("hubspotcrm")) {
            Log.d(TAG, "getActiveAccountForHubspot; hubspotcrm oauth? - " + Prefs.getPrefsPtr().getPrefsBoolByKey("isoauth", true));
            boolean isOauth = Prefs.getPrefsPtr().getPrefsBoolByKey("isoauth", true);
            // Only actual for FOR Hubspot
            if (isOauth)
                active = 0;
            else
                active = 1;
        }
        return active;
    }

    /**
     * Throws when there is no active account, outside its own try. It replaces the whole section
     * object under auth_type inside a fresh copy of the account, then writes that account back.
     */
    private void setCredentialJSON(String auth_type, JSONObject jobjAuth_) {
        JSONObject jobjA = getActiveAccountJSON();
        if (jobjA == null)
            throw new RuntimeException("AccountJSON == null");

        try {
            jobjA.put(auth_type, jobjAuth_);
            setActiveAccountJSON(jobjA);
        } catch (Exception e) {
            Log.e(TAG, "setCredentialJSON E " + e.getMessage());
        }
    }

    /**
     * Returns null when there is no active account or when the key is absent or not an object; the
     * second case is logged.
     */
    private JSONObject getCredentialJSON(String auth_type_) {
        JSONObject jobjA = getActiveAccountJSON();
        if (jobjA == null)
            return null;

        try {
            return jobjA.getJSONObject(auth_type_);
        } catch (Exception e) {
            Log.e(TAG, "getCredentialJSON E " + e.getMessage());
        }
        return null;
    }

    private JSONObject getCredentialJSONDebug(Context context, String auth_type_) {
        JSONObject jobjA = getActiveAccountJSONDebug(context);
        if (jobjA == null)
            return null;

        try {
            return jobjA.getJSONObject(auth_type_);
        } catch (Exception e) {
            Log.e(TAG, "getCredentialJSON Ed " + e.getMessage());
        }
        return null;
    }

    /**
     * getJSON runs outside the try, so a missing account or section throws to the caller. The put
     * edits a copy, and the branch below writes it back to the account itself when auth_type_ is
     * empty, or else to that section.
     */
    public void setAccountParam(String auth_type_, String key_, String val_) {
        JSONObject jobjAuth = getJSON(auth_type_);
        Log.e(TAG, String.format("setAccountParam type - %s;  ", auth_type_));
        try {
            jobjAuth.put(key_, val_);
            if (TextUtils.isEmpty(auth_type_))
                setActiveAccountJSON(jobjAuth);
            else
                setCredentialJSON(auth_type_, jobjAuth);
        } catch (Exception e) {
            Log.e(TAG, String.format("setAccountParam type - %s; key - %s;  E: - %s", auth_type_, key_, e.getMessage()));
        }
    }

    /**
     * Int version of the setter above, with the same write-back path; a missing account or section
     * likewise throws to the caller.
     */
    public void setAccountParam(String auth_type_, String key_, int val_) {
        JSONObject jobjAuth = getJSON(auth_type_);
        try {
            jobjAuth.put(key_, val_);
            if (TextUtils.isEmpty(auth_type_))
                setActiveAccountJSON(jobjAuth);
            else
                setCredentialJSON(auth_type_, jobjAuth);
        } catch (Exception e) {
            Log.e(TAG, String.format("setAccountParam type - %s; key - %s;  E: - %s", auth_type_, key_, e.getMessage()));
        }
    }
    // !!! auth_type_ may be empty /(means not authorise) !!!

    public String getAccountParam(String auth_type_, String key_, String def_) {
        // getJSON is inside the try here, so a missing account, section or key is logged and gives
        // def_ instead of throwing.
        try {
            JSONObject jobjAuth = getJSON(auth_type_);
            return jobjAuth.getString(key_);
        } catch (Exception e) {
            Log.e(TAG, String.format("getAccountParam type - %s; key - %s;  E: - %s", auth_type_, key_, e.getMessage()));
        }
        return def_;
    }
    // !!! auth_type_ may be empty /(means not authorise) !!!

    public boolean getAccountParam(String auth_type_, String key_, boolean def_) {
        // Does not throw: a missing account or section returns def_, and optBoolean returns def_
        // for a missing key.
        JSONObject jobjAuth = TextUtils.isEmpty(auth_type_) ? getActiveAccountJSON() : getCredentialJSON(auth_type_);
        if (jobjAuth == null)
            return def_;

        return jobjAuth.optBoolean(key_, def_);
    }

    /**
     * Empty auth_type_ means the account object itself; any other value names a credential section
     * of it. Unlike getCredentialJSON, this throws instead of returning null.
     */
    private JSONObject getJSON(String auth_type_) {
        JSONObject jobj = null;
        if (TextUtils.isEmpty(auth_type_))
            jobj = getActiveAccountJSON();
        else
            jobj = getCredentialJSON(auth_type_);
        if (jobj == null)
            throw new RuntimeException("getJSON JSON == null! type - " + auth_type_);
        return jobj;
    }

    /**
     * Boolean version of the setter; it edits the copy from getJSON and writes it back to the
     * account or section, the same as the other two.
     */
    public void setAccountParam(String auth_type_, String key_, boolean val_) {
        JSONObject jobjAuth = getJSON(auth_type_);
        try {
            jobjAuth.put(key_, val_);
            if (TextUtils.isEmpty(auth_type_))
                setActiveAccountJSON(jobjAuth);
            else
                setCredentialJSON(auth_type_, jobjAuth);
        } catch (Exception e) {
            Log.e(TAG, String.format("setAccountParam type - %s; key - %s;  E: - %s", auth_type_, key_, e.getMessage()));
        }
    }

    /**
     * Like the boolean getter, a missing account, section or key all give def_.
     */
    public int getAccountParam(String auth_type_, String key_, int def_) {
        JSONObject jobjAuth = TextUtils.isEmpty(auth_type_) ? getActiveAccountJSON() : getCredentialJSON(auth_type_);
        if (jobjAuth == null)
            return def_;

        return jobjAuth.optInt(key_, def_);
    }

    public boolean isLogged() {
        return logged > 0;
    }

    public void setLogged(boolean bVal_) {
        logged = bVal_ ? 1 : 0;
    }

    /**
     * Each getCrmX/setCrmX pair below reads or writes the "value" key of one credential section.
     * Getters give "" when it is absent; setters throw if the section is missing and change only
     * log_set in memory.
     */
    public String getCrmUrl() {
        return getAccountParam("url", VALUE, "");
    }

    public void setCrmUrl(String sVal_) {
        setAccountParam("url", VALUE, sVal_);
    }

    public String getCrmKey() {
        return getAccountParam("crm_key", VALUE, "");
    }

    public void setCrmKey(String sVal_) {
        setAccountParam("crm_key", VALUE, sVal_);
    }

    public String getCrmPassword() {
        return getAccountParam("password", VALUE, "");
    }

    public void setCrmPassword(String sVal_) {
        setAccountParam("password", VALUE, sVal_);
    }

    public String getCrmUserName() {
        return getAccountParam("login", VALUE, "");
    }

    public void setCrmUserName(String sVal_) {
        setAccountParam("login", VALUE, sVal_);
    }

    public String getCrmSecurityKey() {
        return getAccountParam("secret_key", VALUE, "");
    }

    public void setCrmSecurityKey(String sVal_) {
        setAccountParam("secret_key", VALUE, sVal_);
    }

    /**
     * Writes every field through DBManager.changeTableLog, inserting when id is negative. A result
     * above -1 counts as success, and for an insert it becomes the new id.
     */
    public boolean save() {
        boolean isNew = (id < 0);
        long lRet = DBManager.changeTableLog(null, id, log_set, save_set, crmName, type, nameConn,
                logged, itmp, ttmp, isNew);
        if (lRet > -1 && isNew) {
            // The long row id is narrowed to int to fit the id field.
            id = (int) lRet;
        }
        return (lRet > -1);
    }
}
