/*
 * Loads a reference JSON configuration of form sections and uses one section to fill an inflated
 * form, then records what the user picks back into that section. The constructor parses the
 * reference config once. configureInflateView then picks one section (or takes a prepared object)
 * as the working config and walks the view tree. Each tagged view is shown, hidden or pre-filled
 * from its entry, and date/time views get picker listeners. Picker results return through
 * callBackDateTimeDlg, which finds its target through a tag saved in shared preferences and writes
 * milliseconds into the working config. When dateSetting has registered a start/end pair, that
 * method keeps the pair consistent through compare.
 */
package com.fenvidex.phone2crm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityBaseConfig {

    /**
     * Preference key holding the tag of the view that opened the last picker: either "tag" or
     * "viewId tag", split on a space in callBackDateTimeDlg.
     */
    private final String DATE_CALLBACK_PARAM = "date_param";
    private final String TAG = "EntityBaseConfig";
    public final int MIM_LENGHT_SEARCH_QUERY_INSIGHTLY = 3;

    private long dateInMillisec;
    private long timeinMillisec;

    /**
     * Parsed reference config, keyed by data type name; stays null if the constructor fails, and
     * then every section lookup returns null.
     */
    private JSONObject configEtalonJSON = null;
    /**
     * Working config for the current form, keyed by view tag; each entry may carry "value",
     * "type", "childtag", "arr", "hint" and "visible". Every setter reads it without a null check,
     * so configureInflateView must run first.
     */
    private JSONObject configDataJSON = null;

    /**
     * Name of the reference section in use. It also picks the default title text for EditText
     * views in configureView.
     */
    protected String typeDataSend = null;

    private String dateFormat = "";
    private String timeFormat = "";
    private String dateTimeFormat = "";

    private final String dateFormatDefault = "yyyy-MM-dd";
    public final String VALUE = "value";
    private final String timeFormatDefault = "HH:mm";
    private final String dateTimeFormatDefault = "yyyy-MM-dd HH:mm";

    /**
     * Sentinel for "no stored time". dateOnClick and timeOnClick treat it, -1 and -2 alike and
     * open the picker at the current moment.
     */
    public final long UNDEFINE_VALUE = -100l;

    public Context context = null;
    public View mainParentView = null;

    //loads the reference config for data sending
    public EntityBaseConfig(Context context) {
        this.context = context;
        try {
            String jsonFile = "";

            Log.d(TAG, "EntityBaseConfig; getting config_data_send.json JSON file.");

            // One CRM type combined with a preference flag loads a different raw config by
            // resource name; every other case loads the standard resource by id.
            if (context.getString(R.string.crm_type).equalsIgnoreCase("msdynamicscrm")
                    && Prefs.getPrefsPtr().isDynamicsGP()) {
                jsonFile = Utils.getDataFromRawResource(context, "config_data_send_gp");
            } else {
                jsonFile = Utils.getDataFromRawResource(context, R.raw.config_data_send);
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja") && CrmData.getCrmType().equalsIgnoreCase("solvecrm")) {
                    // "mins" is replaced before "min" so the plural is not turned into the shorter
                    // word's replacement plus a stray "s". This edits the raw JSON text, so any
                    // key or value containing these words changes too.
                    jsonFile = jsonFile.replaceAll("mins", "分").replaceAll("min", "分").replaceAll("hours", "時間");
                    Log.d("sJson", jsonFile);
                }
            }
            Log.d(TAG, String.format("Configs; %s", jsonFile), 10);
            configEtalonJSON = new JSONObject(jsonFile);
            // The system formats are read only after parsing succeeds. If parsing throws, both
            // stay empty and getDateFormat/getTimeFormat fall back to the fixed defaults.
            dateFormat = Utils.getSystemDateFormat(context, "date");
            timeFormat = Utils.getSystemDateFormat(context, "time");

        } catch (Exception e) {
            Log.e(TAG, "Constructor; E0: " + e.getMessage());
        }
    }

    protected void afterConfigureInflateView() {
        Log.d(TAG, "afterConfigureInflateView", 5);
    }

    /**
     * Builds the working config as a copy of the reference section named by content, so edits
     * never touch the reference. A missing section makes setDataConfigJSON throw. With a null
     * rootView the config is still prepared, but context, mainParentView and the view scan are
     * left untouched.
     */
    public void configureInflateView(Context context, String content, View rootView) {
        setDataConfigJSON(content);
        typeDataSend = content;
        if (rootView == null) {
            return;
        }
        this.context = context;
        mainParentView = rootView;
        viewsScan(mainParentView);
        afterConfigureInflateView();
    }

    /**
     * Uses a prepared data object as the working config instead of a reference section. The object
     * must carry a non-empty "typeDataSend" naming its type, or this throws. It is stored as is,
     * not copied, so later setValue calls change the caller's object.
     */
    public void configureInflateView(Context context, JSONObject object, View rootView) {
        if (object == null) {
            throw new RuntimeException("configureInflateView: Data JSON - Empty!");
        }
        typeDataSend = object.optString("typeDataSend");
        if (TextUtils.isEmpty(typeDataSend)) {
            throw new RuntimeException("configureInflateView: unkn type Data JSON!");
        }
        setDataConfigJSON(object);
        if (rootView == null) {
            return;
        }
        this.context = context;
        mainParentView = rootView;
        viewsScan(mainParentView);
        afterConfigureInflateView();
    }

    public JSONObject getConfigureDataJson() {
        return configDataJSON;
    }

    /**
     * Runs after either picker closes. For times the three ints are hour, minute and second: they
     * go into the hour, minute and second fields, and the date fields are set to year 0, month 0,
     * day 0. Picking 14:30:00 therefore formats with the time format as the 14:30 part only. The
     * result is written to the working config under the saved tag and shown in the target view, or
     * reconciled with its start/end partner.
     */
    private void callBackDateTimeDlg(boolean isTime, int year, int month, int day) {
        String sFormat;
        String sFormatDefault;
        TextView view;
        GregorianCalendar gCalendar = new GregorianCalendar();
        // clear() zeroes every field first, so the unset parts carry no leftover current-time
        // values. That holds the time fields for a date pick and the date fields for a time pick.
        gCalendar.clear();

        sFormat = getDateFormat();
        sFormatDefault = getDateFormatDefault();
        if (isTime) {
            sFormat = getTimeFormat();
            sFormatDefault = getTimeFormatDefault();
            gCalendar.set(0, 0, 0, year, month, day);
        } else {
            gCalendar.set(year, month, day);
        }

        String sParam = Prefs.getPrefsPtr().getPrefsByKey(DATE_CALLBACK_PARAM);
        String tag = "";
        view = null;
        //get callBack data;
        if (!TextUtils.isEmpty(sParam)) {
            // The click listeners in configureView save only the tag, so the single-token branch
            // finds the view by tag. The two-token form looks the view up by numeric id and uses
            // the second token as the config key.
            String spl[] = sParam.split(" ");
            if (spl.length > 1) {
                view = mainParentView.findViewById(Integer.parseInt(spl[0]));
                tag = spl[1];
            } else {
                tag = spl[0];
                view = (TextView) mainParentView.findViewWithTag(tag);
            }
        }
        String result = "";
        SimpleDateFormat dfo = null;
        try {
            // An empty format is turned into an exception on purpose, so the catch formats with
            // the fixed default ("yyyy-MM-dd" or "HH:mm") instead.
            if (TextUtils.isEmpty(sFormat)) {
                throw new RuntimeException(String.format("empty dateTimeFormat  (is TimePicker)=%s", isTime));
            }
            dfo = new SimpleDateFormat(sFormat);
            result = dfo.format(gCalendar.getTimeInMillis());
        } catch (Exception e) {
            Log.e(TAG, String.format("callBackDateTimeDlg; E - %s", e.getMessage()));
            dfo = new SimpleDateFormat(sFormatDefault);
            result = dfo.format(gCalendar.getTimeInMillis());
        }

        // Nothing is stored when the target view is gone, so the working config and the screen
        // never disagree.
        if (view == null) {
            return;
        }
        // The "dateValue" preference exists only after dateSetting. Without it, each picked value
        // is stored independently in the else branch below.
        String key = Prefs.getPrefsPtr().getPrefsByKey("dateValue");
        long currentTime = gCalendar.getTimeInMillis();
        if (!TextUtils.isEmpty(key)) {
            JSONObject coreLogicDate = getDataJsonFromEtalonJson(typeDataSend);
            try {
                JSONObject jsonM = new JSONObject(key);
                String dateStartKeyTemp = jsonM.getString("sdate");
                String dateEndKeyTemp = jsonM.getString("edate");

                //Check if current date exist
                if (!coreLogicDate.has(dateStartKeyTemp) || !coreLogicDate.has(dateEndKeyTemp) || !(dateStartKeyTemp.equals(tag) || dateEndKeyTemp.equals(tag))) {

                    currentTime = gCalendar.getTimeInMillis();

                    setValue(tag, currentTime);
                    view.setText(result);

                } else {
                    //get values
                    long oldStartDate = jsonM.getLong(dateStartKeyTemp);
                    long oldEndDate = jsonM.getLong(dateEndKeyTemp);
                    Log.d(TAG, "TAG  longDate1  " + oldStartDate);
                    Log.d(TAG, "TAG  longDate2  " + oldEndDate);

                    long newStartDate;
                    if (tag.equals(dateStartKeyTemp)) {
                        newStartDate = currentTime;
                    } else {
                        newStartDate = oldStartDate;
                    }

                    long newEndDate;
                    if (tag.equals(dateEndKeyTemp)) {
                        newEndDate = currentTime;
                    } else {
                        newEndDate = oldEndDate;
                    }
                    // compare always returns a two-element array; the null check never fires with
                    // the current compare. Both ends are then written to the config, both labels
                    // and the preference.
                    long[] array = compare(oldStartDate, newStartDate, oldEndDate, newEndDate);
                    if (array != null) {
                        //set both date
                        setValue(dateStartKeyTemp, array[0]);
                        setValue(dateEndKeyTemp, array[1]);
                        String dateStart = dfo.format(array[0]);
                        String dateEnd = dfo.format(array[1]);
                        Log.d(TAG, "TAG  data " + dateStartKeyTemp + " " + dateEndKeyTemp + " s1 " + dateStart + " s2 " + dateEnd);
                        ((TextView) mainParentView.findViewWithTag(dateStartKeyTemp)).setText(dateStart);
                        ((TextView) mainParentView.findViewWithTag(dateEndKeyTemp)).setText(dateEnd);
                        //change array
                        jsonM.remove(dateStartKeyTemp);
                        jsonM.put(dateStartKeyTemp, array[0]);
                        jsonM.remove(dateEndKeyTemp);
                        jsonM.put(dateEndKeyTemp, array[1]);

                        Prefs.getPrefsPtr().savePrefsByKey("dateValue", jsonM.toString());
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            currentTime = gCalendar.getTimeInMillis();

            setValue(tag, currentTime);
            view.setText(result);
        }

        Log.d(TAG, "callBackDateTimeDlg() getTimeInMillis - " + gCalendar.getTimeInMillis());
    }

    /**
     * timeinMillisec is never assigned here, so this returns 0 unless a subclass sets it.
     */
    public long getTimeinMillisec() {
        return timeinMillisec;
    }

    /**
     * Returns the system date format read in the constructor or set through setDateFormat, or
     * "yyyy-MM-dd" when that is empty.
     */
    public String getDateFormat() {
        if (TextUtils.isEmpty(dateFormat)) {
            return dateFormatDefault;
        } else {
            return dateFormat;
        }
    }

    /**
     * Same fallback for times: "HH:mm" when no time format is set.
     */
    public String getTimeFormat() {
        if (TextUtils.isEmpty(timeFormat)) {
            return timeFormatDefault;
        } else {
            return timeFormat;
        }
    }


    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    /**
     * Creates the tag's entry when absent and overwrites only its "value" key, keeping "type",
     * "arr" and other keys intact. The optJSONObject call sits outside the try, so a null working
     * config throws to the caller.
     */
    public void setValue(String tag, long val) {
        JSONObject jsonObject = configDataJSON.optJSONObject(tag);
        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put(VALUE, val);
            configDataJSON.put(tag, jsonObject);
        } catch (Exception e) {
            Log.e(TAG, "setValue (long); E: " + e.getMessage());
        }
    }

    /**
     * Like setValue, but writes an arbitrary key into the tag's entry.
     */
    public void setOtherValue(String tag, String key, long val) {
        JSONObject jsonObject = configDataJSON.optJSONObject(tag);
        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put(key, val);
            configDataJSON.put(tag, jsonObject);
        } catch (Exception e) {
            Log.e(TAG, "setOtherValue (long); E: " + e.getMessage());
        }
    }

    /**
     * Boolean overload: configureView reads this back into a CheckBox.
     */
    public void setValue(String tag, boolean val) {
        JSONObject jsonObject = configDataJSON.optJSONObject(tag);
        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put(VALUE, val);
            configDataJSON.put(tag, jsonObject);
        } catch (Exception e) {
            Log.e(TAG, "setValue (boolean); E: " + e.getMessage());
        }
    }

    /**
     * String overload: configureView reads this back into an EditText.
     */
    public void setValue(String tag, String val) {
        JSONObject jsonObject = configDataJSON.optJSONObject(tag);
        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put(VALUE, val);
            configDataJSON.put(tag, jsonObject);
        } catch (Exception e) {
            Log.e(TAG, "setValue (String); E: " + e.getMessage());
        }
    }

    private void setDataConfigJSON(String content) {
        try {
            // Round-tripping through toString gives an independent copy of the reference section.
            // A missing section yields null, the toString call throws, and the failure is rethrown
            // as a RuntimeException.
            configDataJSON = new JSONObject(getDataJsonFromEtalonJson(content).toString());
        } catch (Exception e) {
            configDataJSON = null;
            Log.e(TAG, "setDataConfigJSON  E: " + e.getMessage());
            throw new RuntimeException("setDataConfigJSON");
        }
    }

    private void setDataConfigJSON(JSONObject object) {
        configDataJSON = object;
    }

    /**
     * Default layout for subclasses that inflate their own form; content is ignored here.
     */
    protected int getInflateResourceId(String content) {
        return R.layout.activity_edit_task;
    }

    /**
     * Default save step reports success without writing anything.
     */
    protected boolean saveDataToJson() throws JSONException {
        return true;
    }

    /**
     * Depth-first walk that configures each child and then descends into it. configureView runs
     * before the GONE check, so a group it hides is not descended into. A ScrollView is left
     * unconfigured by configureView, but its children are still scanned. rootView must be a
     * ViewGroup because of the casts.
     */
    private void viewsScan(View rootView) {
        if (rootView == null) {
            return;
        }
        for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
            View v = ((ViewGroup) rootView).getChildAt(i);
            if (CrmData.isDebugMode()) {
                Log.d(TAG, "viewsScan tag = " + v.getTag());
            }
            configureView(v);
            if (v instanceof ViewGroup) {
                if (v.getVisibility() == View.GONE) {
                    continue;
                }
                viewsScan(v);
            }
        }
    }

    private boolean require(String str, String strRequire) {

        return true;
    }

    public TextView setInDateText() {
        return null;
    }

    public TextView setInTimeText() {
        return null;
    }

    /**
     * Routes a chosen date to callBackDateTimeDlg as year, zero-based month and day.
     */
    DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int month, int day) {
            callBackDateTimeDlg(false, year, month, day);
        }
    };

    /**
     * Routes a chosen time to callBackDateTimeDlg; the three ints are hour, minute and second.
     */
    TimePickerDialog.OnTimeSetListener timePicker = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
            callBackDateTimeDlg(true, hour, minute, second);
        }
    };

    /**
     * Written by dateOnClick and timeOnClick as the picker's initial fields.
     */
    int month, day, year, hour, min;

    /**
     * Captured when the instance is created; dateOnClick uses it as the earliest selectable date.
     */
    Calendar cal = Calendar.getInstance();

    /**
     * Opens the date picker at the stored time, or at now for any sentinel. Days before this
     * instance was created are disabled through cal, and context must be an AppCompatActivity
     * because of the cast.
     */
    public void dateOnClick(long parametrTime) {
        Calendar c = Calendar.getInstance();
        if (parametrTime != UNDEFINE_VALUE && parametrTime != -1L && parametrTime != -2L) {
            c.setTimeInMillis(parametrTime);
        }
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        year = c.get(Calendar.YEAR);
        DatePickerDialog dpd = DatePickerDialog.newInstance(datePicker, year, month, day);


        dpd.setMinDate(cal);
        dpd.show(((AppCompatActivity) context).getFragmentManager(), "Datepickerdialog");

    }

    /**
     * Opens the time picker at the stored hour and minute, or at now for any sentinel. The false
     * argument opens the picker in 12-hour mode. Context must be an AppCompatActivity.
     */
    public void timeOnClick(long parametrTime) {

        Calendar c = Calendar.getInstance();
        if (parametrTime != UNDEFINE_VALUE && parametrTime != -1L && parametrTime != -2L) {
            c.setTimeInMillis(parametrTime);
        }
        hour = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);

        Log.e(TAG, String.format("timeOnClick %d %d: ", hour, min));

        TimePickerDialog tpd = TimePickerDialog.newInstance(timePicker, hour, min, 0, false);
        tpd.show(((AppCompatActivity) context).getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Applies one view's config entry, found by its tag. Checks run in order: ScrollView,
     * LinearLayout date/time containers, tag presence, entry presence, visibility, then per-widget
     * filling. Any exception hides the view.
     */
    protected void configureView(final View v) {

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        if (v == null) {
            return;
        }

        try {
            String t = (String) v.getTag();
            JSONObject jsonObject = getItemConfigureJson(t);
            v.getId();

            Calendar cal = this.cal;

            if (v instanceof ScrollView) {
                return;
            }
            // A LinearLayout acts as a clickable container for a date or time field. Its entry
            // names the field through "childtag", and the picker edits the child's value.
            // LinearLayouts without a usable entry stay visible and untouched, because this check
            // comes before the empty-tag hiding below.
            if (v instanceof LinearLayout) {
                if (jsonObject == null) {
                    return;
                }
                String tp = jsonObject.optString("type");
                if (TextUtils.isEmpty(tp)) {
                    return;
                }
                boolean isTime;
                switch (tp.toLowerCase()) {
                    case "date":
                        isTime = false;
                        break;
                    case "time":
                        isTime = true;
                        break;
                    default:
                        return;
                }
                //date attribute
                String childTag = jsonObject.optString("childtag");
                if (TextUtils.isEmpty(childTag)) {
                    return;
                }
                // getItemConfigureJson returns null when the child tag has no entry. The optLong
                // call then throws, and the catch at the end hides the layout.
                long time = getItemConfigureJson(childTag).optLong(VALUE, UNDEFINE_VALUE);

                //date listener
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Disabled containers ignore clicks, so a form can lock a date field by
                        // disabling the view.
                        if (!view.isEnabled()) {
                            return;
                        }

                        String t = (String) view.getTag();
                        // The entries are looked up again at click time rather than captured, so
                        // values set since the scan (for example by a previous pick) open the
                        // picker.
                        JSONObject jsonObject = getItemConfigureJson(t);
                        if (jsonObject == null) {
                            return;
                        }
                        String childTag = jsonObject.optString("childtag");
                        if (TextUtils.isEmpty(childTag)) {
                            return;
                        }
                        jsonObject = getItemConfigureJson(childTag);
                        if (jsonObject == null) {
                            return;
                        }
                        long time = jsonObject.optLong(VALUE, UNDEFINE_VALUE);

                        // Saves the child tag, not the container's, so callBackDateTimeDlg writes
                        // to and relabels the child view.
                        Prefs.getPrefsPtr().savePrefsByKey(DATE_CALLBACK_PARAM, childTag);

                        if (isTime) {
                            timeOnClick(time);
                        } else {
                            dateOnClick(time);
                        }
                    }
                });
                return;
            }
            // Views without a tag, or whose tag has no entry in the working config, are hidden. A
            // form only shows the fields its section defines.
            if (TextUtils.isEmpty(t)) {
                Log.e(TAG, "configureView; empty tag  " + v.toString());
                v.setVisibility(View.GONE);
                return;
            }
            if (jsonObject == null) {
                Log.e(TAG, String.format("configureView; dont find set jsonobj - type: %s tag: %s", typeDataSend, t));
                v.setVisibility(View.GONE);
                return;
            }

            // "visible" defaults to true, so an entry only needs the key to hide a field.
            boolean visible = jsonObject.optBoolean("visible", true);

            if (!visible) {
                v.setVisibility(View.GONE);
                return;
            }
            v.setVisibility(View.VISIBLE);

            if (v instanceof Spinner) {
                //load spinner data
                JSONArray jsonArray = jsonObject.optJSONArray("arr");
                if (jsonArray != null) {
                    String[] str = new String[jsonArray.length()];
                    for (int i = 0; i < str.length; i++) {
                        str[i] = jsonArray.optString(i);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, str);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                    ((Spinner) v).setAdapter(adapter);
                    // The Spinner "value" is an index into "arr". A missing value gives -1 and
                    // leaves the adapter's default selection.
                    int index = jsonObject.optInt(VALUE, -1);
                    if (index > -1) {
                        ((Spinner) v).setSelection(index);
                    }
                }
            }
            // EditText and CheckBox are TextViews too, so they pass through this type check. "ico"
            // applies the icon font and returns. Any other non-empty type except date/time also
            // returns, which skips the hint, checkbox and text steps below.
            if (v instanceof TextView) {
                String tp = jsonObject.optString("type");
                if (!TextUtils.isEmpty(tp)) {
                    boolean isTime;
                    switch (tp.toLowerCase()) {
                        case "ico":
                            ((TextView) v).setTypeface(typeface);
                            return;
                        case "date":
                            isTime = false;
                            break;
                        case "time":
                            isTime = true;
                            break;
                        default:
                            return;
                    }

                    long time = jsonObject.optLong(VALUE, UNDEFINE_VALUE);

                    // The label is filled only for a stored time. -1 shows the current moment and
                    // -2 shows an empty label, as handled in convertDateTimeToString.
                    if (time != UNDEFINE_VALUE) {
                        String str = convertDateTimeToString(tp.toLowerCase(), time);
                        ((TextView) v).setText(str);
                    }

                    //date listeners
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (!view.isEnabled()) {
                                return;
                            }
                            String t = (String) view.getTag();
                            JSONObject jsonObject = getItemConfigureJson(t);
                            if (jsonObject == null) {
                                return;
                            }
                            long time = jsonObject.optLong(VALUE, UNDEFINE_VALUE);

                            // Saves this view's own tag, so the picker result comes back to this
                            // TextView.
                            Prefs.getPrefsPtr().savePrefsByKey(DATE_CALLBACK_PARAM, t);

                            if (isTime) {
                                timeOnClick(time);
                            } else {
                                dateOnClick(time);
                            }
                        }
                    });
                }
            }

            if (v instanceof TextInputLayout) {
                String str = jsonObject.optString("hint");
                TextInputLayout til = (TextInputLayout) v;
                if (!TextUtils.isEmpty(str))
                    til.setHint(str);
            }

            if (v instanceof CheckBox) {
                boolean b = jsonObject.optBoolean(VALUE, false);
                ((CheckBox) v).setChecked(b);
            }

            //default text from res for tag
            if (v instanceof EditText) {
                String str = jsonObject.optString(VALUE);
                if (!TextUtils.isEmpty(str)) {
                    ((EditText) v).setText(str);
                } else {

                    // With no stored text, fields whose tag contains "title" or "subject" get a
                    // localized label for the data type. For example, type "task" fills
                    // R.string.task, and an unlisted type fills an empty string.
                    if (t.contains("title") || t.contains("subject")) {
                        str = "";
                        switch (typeDataSend) {
                            case "call":
                                str = context.getString(R.string.call);
                                break;
                            case "task":
                                str = context.getString(R.string.task);
                                break;
                            case "event":
                                str = context.getString(R.string.event);
                                break;
                            case "meeting":
                                str = context.getString(R.string.meeting);
                                break;
                            case "deal":
                                str = context.getString(R.string.deal);
                                break;
                        }
                        ((EditText) v).setText(str);
                    }
                }
            }

        } catch (Exception e) {
            v.setVisibility(View.GONE);
            Log.e(TAG, String.format("configureView; E: %s", e.getMessage()));
        }
    }

    /**
     * Formats milliseconds with the configured date or time format, falling back to the system
     * format when the field is empty. -2 gives an empty string and -1 means the current moment. A
     * formatting failure also yields an empty string.
     */
    public String convertDateTimeToString(String dtType, long milliSec) {
        if (milliSec == -2L) {
            return "";
        }
        String result;
        String format = "";
        switch (dtType) {
            case "date":
                format = TextUtils.isEmpty(dateFormat) ? Utils.getSystemDateFormat(context, "date") : dateFormat;
                break;
            case "time":
                format = TextUtils.isEmpty(timeFormat) ? Utils.getSystemDateFormat(context, "time") : timeFormat;
                break;
            default:
                Log.e(TAG, String.format("convertDateTimeToString; unkn typeDt E: %s", dtType));
        }

        // -1 stands for the current moment
        if (milliSec == -1L) {
            milliSec = Calendar.getInstance().getTimeInMillis();
        }
        try {
            result = new SimpleDateFormat(format).format(new Date(milliSec));
        } catch (Exception e) {
            result = "";
            Log.e(TAG, String.format("convertDateTimeToString; unkn typeDt E: %s", dtType));
        }
        return result;
    }

    //search config data
    public JSONObject getItemConfigureJson(String str) {
        if (configDataJSON == null) {
            return null;
        }
        JSONObject object = configDataJSON.optJSONObject(str);
        if (object == null) {
            return null;
        }
        return object;
    }

    //получить JSONObject из "ETALON" json данных
    private JSONObject getDataJsonFromEtalonJson(String config) {
        if (configEtalonJSON == null) {
            return null;
        }
        JSONObject object = configEtalonJSON.optJSONObject(config);
        if (object == null) {
            return null;
        }
        return object;
    }

    /**
     * Maps a spinner entry's stored index back to its text. Example: value 1 with arr ["A","B"]
     * gives "B". A missing value (the -100 default) or an index of at least the array length gives
     * null.
     */
    public String getValueFromConfigSpinner(JSONObject jsonObject) {
        int num = jsonObject.optInt(VALUE, -100);
        if (num == -100) {
            return null;
        }

        JSONArray jsonArray = jsonObject.optJSONArray("arr");
        if (jsonArray == null) {
            return null;
        }
        if (num >= jsonArray.length()) {
            return null;
        }
        return jsonArray.optString(num);
    }

    /**
     * Builds a title such as "Call to Ann (duration)" from tOf, the contact name and the duration
     * text from Utils. Messages use "Message" instead of tOf. An empty name or zero duration drops
     * that part; trim removes only outer spaces, so an inner double space can remain.
     */
    public String getDataSendTitle(Context context, String tOf, ContactInfo data) {
        String duration = "";
        if (data.duration > 0) {
            duration = String.format("(%s)", Utils.ConvertSecondToHHMMString((int) data.duration));
        }
        String contactName = "";
        if (!TextUtils.isEmpty(data.name)) {
            contactName = "to " + data.name;
        }
        String sUnSave = String.format("%s %s %s", tOf, contactName, duration).trim();

        try {
            Log.d(TAG, "getDataSendTitle() isMessage " + data.isMessage);
            sUnSave = (data.isMessage) ? String.format("%s %s %s", "Message", contactName, duration).trim() : String.format("%s %s %s", tOf, contactName, duration).trim();
        } catch (Exception e) {
            Log.e(TAG, "getDataSendTitle() isMessage E: " + e.getMessage());
            Log.e(TAG, "getDataSendTitle() isMessage E: " + e.getMessage());
            e.printStackTrace();
        }
        return sUnSave;
    }

    public int getAccountType(ContactInfo data) {
        return data.accountType;
    }

    /**
     * Posts the toast to the UI thread, so it can be called from a background thread. A context
     * that is not an Activity fails the cast and is only logged.
     */
    public void showToastMessage(final Context context, final String msg) {
        Log.i(TAG, "showToastMessage " + msg);

        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, String.format("showToastMessage;  E: %s", e.getMessage()));
        }
    }

    //convert date time
    public long dateTimeConvert(long date, long time) {
        //Date
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = sdfDate.format(new Date(date));
        //Time
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
        String strTime = sdfTime.format(new Date(time));

        String dateInText = strDate + " " + strTime;
        Log.d("Date in Text ======", dateInText);

        return Utils.getTimeInMillisecFromString(dateInText, "yyyy-MM-dd HH:mm");
    }


    /**
     * Reconciles a start/end pair after one end moved. If only the start moved later, the end
     * shifts by the same amount: start 1000 to 3000 with end 5000 gives end 7000 (5000 - 1000 +
     * 3000). If the start moved earlier, the end stays put. If only the end moved, the change is
     * kept unless newEnd - oldEnd + oldStart falls before now; then a toast is shown and the old
     * pair returned. In every other case the new values are returned as they are.
     */
    private long[] compare(long oldStart, long newStart, long oldEnd, long newEnd) {
        long firstTimeDifference;
        long newCurrentTime;
        long delta, timeOfNow;
        long[] returnArray = new long[2];

        //interval setting
        firstTimeDifference = oldEnd - oldStart;
        delta = newStart - oldStart;
        timeOfNow = Calendar.getInstance().getTimeInMillis();

        //case2
        if (oldEnd != newEnd && oldStart != newStart) {
            returnArray[0] = newStart;
            returnArray[1] = newEnd;

//case1  start changed: shift the end by the same interval
        } else if (oldEnd == newEnd && oldStart != newStart) {
            if (delta > 0) {
                returnArray[0] = newStart;
                returnArray[1] = firstTimeDifference + newStart;
            } else {
                returnArray[0] = newStart;
                returnArray[1] = newEnd;
            }

//case3
        } else if (oldStart == newStart && oldEnd != newEnd) {
            newCurrentTime = newEnd - oldEnd + oldStart;

            if (newCurrentTime < timeOfNow) {
                Toast.makeText(context, "Date is before now", Toast.LENGTH_LONG).show();
                returnArray[0] = oldStart;
                returnArray[1] = oldEnd;
            } else {
                returnArray[0] = newStart;
                returnArray[1] = newEnd;
            }
        } else {
            returnArray[0] = newStart;
            returnArray[1] = newEnd;
        }


        return returnArray;
    }

    private long getDateForCheck(String tagTwo) {
        long dateL;
        JSONObject checkDataJson = new JSONObject();
        dateL = Calendar.getInstance().getTimeInMillis();

        if (!tagTwo.equalsIgnoreCase("")) {
            checkDataJson = this.getItemConfigureJson(tagTwo);

            dateL = checkDataJson.optLong(VALUE, -1);

            if (dateL == -1) {

                dateL = Calendar.getInstance().getTimeInMillis();
            }
        }
        
        return dateL;
    }

    /**
     * Returns the stored millis for a tag. An empty tag, a missing entry or a missing value (read
     * as -1) gives the current time, while other sentinels such as -2 are returned unchanged.
     */
    public long getDateByTag(String dateTag) {
        long default_date;
        JSONObject checkDataJson = new JSONObject();
        default_date = Calendar.getInstance().getTimeInMillis();

        if (!dateTag.equalsIgnoreCase("")) {
            checkDataJson = this.getItemConfigureJson(dateTag);

            default_date = checkDataJson == null ? -1 : checkDataJson.optLong(VALUE, -1);

            if (default_date == -1) {

                default_date = Calendar.getInstance().getTimeInMillis();
            }
        }

        return default_date;
    }

    /**
     * Registers a start/end date and time pair in the "dateValue" preference. The JSON holds each
     * role name ("sdate", "stime", "edate", "etime") mapped to its tag, and each tag mapped to its
     * current millis. callBackDateTimeDlg uses this to keep the start and end dates consistent, so
     * call it after configureInflateView and before any pick.
     */
    public void dateSetting(String dateKeyStart, String tineKeyStart, String dateKeyEnd, String timeKeyEnd) {

        JSONObject object = new JSONObject();
        try {

        object.put("sdate", dateKeyStart);
            object.put(dateKeyStart, getDateByTag(dateKeyStart));

            object.put("stime", tineKeyStart);
            object.put(tineKeyStart, getDateByTag(tineKeyStart));

            object.put("edate", dateKeyEnd);
            object.put(dateKeyEnd, getDateByTag(dateKeyEnd));

            object.put("etime", timeKeyEnd);
            object.put(timeKeyEnd, getDateByTag(timeKeyEnd));
            Prefs.getPrefsPtr().savePrefsByKey("dateValue",object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed fallback date pattern used by callBackDateTimeDlg when the configured one is empty or
     * fails.
     */
    public String getDateFormatDefault() {
        return dateFormatDefault;
    }

    /**
     * Fixed fallback time pattern used the same way for time picks.
     */
    public String getTimeFormatDefault() {
        return timeFormatDefault;
    }
}
