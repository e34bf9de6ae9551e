/*
 * Collects a call, task, event or deal entry from date and time pickers, two spinners, a reminder
 * switch and a description, and hands it back through setResult. onCreate fills every date and
 * time label and dateStart from the current clock, and adds a CRM-specific "task" layout through
 * CrmData. The view handlers store the clicked view's tag in type and then open a picker.
 * onTimeSet and onDateSet use type to decide which of the three five-slot arrays and labels to
 * update, then clear it. add() turns dateStart into epoch milliseconds and sends the JSON under
 * the "personGet" extra.
 */
package com.fenvidex.phone2crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.tools.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Form for a new call log entry; the entry is returned to the caller as JSON
public class AddNewCallLogActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    public static String LOG_TAG = "AddNewCallLogActivity";
    private Toolbar mToolbar;

    /**
     * mRepeat holds the reminder state as the string "true" or "false". onSwitchRepeat writes it
     * and add() reads it.
     */
    private String mRepeatNo;
    private String mRepeatType;
    private String mRepeat;
    private long mRepeatTime;

    private TextView mDateText;
    private TextView mTimeText;
    private TextView mDateTextEnd;
    private TextView mTimeTextEnd;
    private TextView mDateTextCustom;
    private TextView mTimeTextCustom;
    private TextView mRepeatText;
    private TextView mRepeatTypeText;
    private Calendar mCalendar;
    /**
     * These working fields are overwritten by every picker callback, whichever target was picked.
     * They hold the last pick, which is not necessarily the start time.
     */
    private int mHour;
    private int mMinute;
    private int mYear;
    private int mMonth;
    private int mDay;
    private String mTime;
    private String mTimeEnd;
    private String mDayS;
    private String mMonthS;
    private String mHourS;
    private String mHourSEnd;
    private String mMinuteS;
    private String mDate;
    private boolean start;
    /**
     * Holds the target named by the clicked view's tag ("start", "end" or "custom"). Both picker
     * callbacks reset it to "", so it has to be set again before the next pick counts.
     */
    private String type;

    private TextView desc, status, duration;
    private Spinner spinnerStatus, spinnerDuration;

    private ArrayList<Item> personList = new ArrayList<>();
    //Customize
    private int[] dateStart = new int[5];
    private int[] dateEnd = new int[5];
    private int[] dateCustom = new int[5];
    private String startDT;
    private String startTT;
    /**
     * Comes from the "typeTask" intent extra and is written unchanged as the JSON "type" field.
     */
    private String typeTask;
    private String text;
    private TextView date_typeTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_call_log);

        Typeface.createFromAsset( getAssets(), "fontawesome-webfont.ttf" );

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout Ll = findViewById(R.id.hubsp);
        // With attachToRoot true, inflate returns the parent Ll. configureInflateView therefore
        // receives the container that now holds the CRM-specific "task" layout.
        View crmSpec = inflater.inflate(CrmData.getConfigureCRM().getInflateResourceId("task"),Ll,true);
        CrmData.getConfigureCRM().configureInflateView(AddNewCallLogActivity.this, "task", crmSpec);

        mDateText = findViewById(R.id.set_date);
        mTimeText = findViewById(R.id.set_time);
        mDateTextEnd = findViewById(R.id.set_date_end);
        mTimeTextEnd = findViewById(R.id.set_time_end);
        mDateTextCustom = findViewById(R.id.set_date_prop);
        mTimeTextCustom = findViewById(R.id.set_time_prop);
        mRepeatText = findViewById(R.id.set_remind);
        TextView mRepeatNoText = findViewById(R.id.set_repeat_no);
        mRepeatTypeText = findViewById(R.id.set_repeat_type);

        desc = findViewById(R.id.description_call_log);
        spinnerStatus = findViewById(R.id.status_spinner);
        status = findViewById(R.id.set_status);
        spinnerDuration = findViewById(R.id.spinner_duration);
        duration = findViewById(R.id.set_duration);

        start = false;

        // Defaults: reminder on, repeat count 1, repeat type "Hour". The labels are filled from
        // these at the end of onCreate.
        mRepeat = "true";
        mRepeatNo = Integer.toString(1);
        mRepeatType = "Hour";
        // Initialize time to current time
        mCalendar = Calendar.getInstance();
        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mMinute = mCalendar.get(Calendar.MINUTE);

        mYear = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added. March comes back as 2 and is stored as 3,
        // matching the +1 in onDateSet.
        mMonth = mCalendar.get(Calendar.MONTH) + 1;
        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        dateStart = new int[]{mDay, mMonth, mYear, mHour, mMinute};
        Date dt = new Date(mYear,mMonth,mDay,mHour,mMinute,0);
        Log.d("yeeeeeeaaaaaaaaaaaar",Integer.toString(mYear));
        long time= dt.getTime();
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        day.format(time);
        SimpleDateFormat tempo = new SimpleDateFormat("HH:mm", Locale.US);

        // The zero-padded strings give fixed-width labels: a minute value of 7 becomes "07".
        mMinuteS = lessThan(mMinute);
        mHourS = lessThan(mHour);
        mMonthS = lessThan(mMonth);
        mDayS = lessThan(mDay);
        // The default end time is one hour after now with the same minute: at 14:05 the end label
        // shows "15:05".
        mHourSEnd = lessThan(mHour+1);
        mTime =  tempo.format(time);
        mTimeEnd =  mHourSEnd+":"+ mMinuteS;
        // Format date
        String dtg = mDayS+"/"+ mMonthS+"/"+ mYear;
        SimpleDateFormat dtd = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = dtd.parse(dtg);
            date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mDate =  day.format(date);

        typeTask = getIntent().getStringExtra("typeTask");

        // TextUtils.isEmpty treats both a missing extra and "" as empty. text is only set when
        // typeTask matches call, task, event or deal, ignoring case.
        if (!TextUtils.isEmpty(typeTask)){
            Log.d("tyyyyyyyyyyyypeTTTTTT", typeTask);
            if(typeTask.equalsIgnoreCase("call")){
              text = getResources().getString(R.string.icon_call);
            }if(typeTask.equalsIgnoreCase("task")){
                text = getString(R.string.icon_tasks);
            }if(typeTask.equalsIgnoreCase("event")){
                text = getString(R.string.icon_event);
            }if(typeTask.equalsIgnoreCase("deal")){
                text = getString(R.string.icon_deal);
            }
            Log.d("teeeeeeeeeeeeeeeeextTTTTTT", text);
        }

        // The first entry of each list is empty. A spinner that is never touched keeps index 0, so
        // add() then reads "" for status or duration.
        String[] states = {"", "Not Started", "In Progress", "Complete", "Deferred", "Waiting"};
        String[] durations = {"","00:05", "00:15","00:30","00:45","01:00", "02:00", "03:00", "08:00", "1 day"};
        List<String> durationList = new ArrayList<>(Arrays.asList(durations));
        List<String> statusList = new ArrayList<>(Arrays.asList(states));


        // Each spinner copies its chosen entry into its paired TextView label.
        initializeArraySpinner(spinnerStatus, status, statusList);
        initializeArraySpinner(spinnerDuration, duration, durationList);


        try {
            mDateText.setText(mDate);
            mTimeText.setText(mTime);
            mDateTextEnd.setText(mDate);
            mTimeTextEnd.setText(mTimeEnd);
            mDateTextCustom.setText(mDate);
            mTimeTextCustom.setText(mTimeEnd);
            mRepeatNoText.setText(mRepeatNo);
            mRepeatTypeText.setText(mRepeatType);
            mRepeatText.setText(mRepeatType);
            // startDT and startTT keep the initial start date and time as they were first shown.
            startDT = mDate;
            startTT = mTime;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds a simple string adapter and a listener that copies the selected item into textView. A
     * null list leaves the spinner without an adapter, and other errors are logged instead of
     * thrown.
     */
    private void initializeArraySpinner(final Spinner spinner, final TextView textView, List<String> list){
        if(list == null){
            return;
        }

        try{
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    spinner.setSelection(i);
                    String selectedItemText = (String) spinner.getSelectedItem();
                    // Selecting the blank first entry writes "" to the label.
                    textView.setText(TextUtils.isEmpty(selectedItemText) ? "" : selectedItemText);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Log.e(LOG_TAG, "initializeArraySpinner E: "+e.getMessage(), 1);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // set menu layout
        getMenuInflater().inflate(R.menu.add_call_log, menu);
        return true;
    }

        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.add_call:
                try {
                    // A JSONException from add() is only printed, and the menu item is still
                    // reported as handled, so the screen stays open.
                    add();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.discard_call:
                Toast.makeText(getApplicationContext(), "Discarded", Toast.LENGTH_SHORT).show();
                onBackPressed();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the entry from the spinners, the reminder state, the description and dateStart. Every
     * other collected value (end and custom dates, repeat type) is left out of the JSON.
     */
    public void add() throws JSONException {

        String dur = spinnerDuration.getSelectedItem().toString();
        String stat = spinnerStatus.getSelectedItem().toString();

        String reminImp;
        // The reminder field becomes "on" for the "true" state and the string "false" otherwise.
        if (mRepeat=="true"){
            reminImp = "on";
        }else reminImp = "false";

        // The fields are joined without padding, so day 5, hour 9 and minute 7 give "5/…/… 9:7".
        // The parser still accepts these single digits for dd, MM, HH and mm.
        String dt = dateStart[0] + "/" + dateStart[1] + "/" + dateStart[2] + " " + dateStart[3] + ":" + dateStart[4];

        final String DATE_TIME_PATTERN =  "dd/MM/yyyy HH:mm";
        SimpleDateFormat tempo = new SimpleDateFormat(DATE_TIME_PATTERN);
        long time = 0;
        Date date;
        try {
            date = tempo.parse(dt);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String descr =  desc.getText().toString();

        new Item(typeTask, time, dur, stat, reminImp, descr, "high", "hjk");

        // priority is always "high". time is epoch milliseconds in the device's default time zone.
        JSONObject jsonAddCall = new JSONObject();

        jsonAddCall.put("type", typeTask);
        jsonAddCall.put("time", time);
        jsonAddCall.put("duration", dur);
        jsonAddCall.put("status", stat);
        jsonAddCall.put("reminder", reminImp);
        jsonAddCall.put("description",descr);
        jsonAddCall.put("priority", "high");

        String addCallJson = jsonAddCall.toString();


        Intent putExtra = new Intent();
        // The caller reads the entry as a JSON string from the "personGet" extra of a RESULT_OK
        // result.
        putExtra.putExtra("personGet",addCallJson);
        setResult(RESULT_OK, putExtra);
        finish();

        Toast addedToast = Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT);
        addedToast.show();

        onBackPressed();
    }

    /**
     * The time picker always opens at the current clock time rather than the last pick, in 12-hour
     * mode because of the false flag. The chosen value arrives in onTimeSet.
     */
    public void timeSet(){
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(AddNewCallLogActivity.this,
                calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),false);
        timePickerDialog.setThemeDark(false);
        timePickerDialog.show(getFragmentManager(), "Timepickerdialog");
    }

    /**
     * The date picker opens at today, with the 0-based month as Calendar provides it. onDateSet
     * converts the result back to 1-based.
     */
    public void dateSet(){
        // Calendar Dialog
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(AddNewCallLogActivity.this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Pads single digits with one leading zero: 7 becomes "07" and 12 stays "12".
     */
    protected String lessThan(int n){
        String value;
        if(n <10){
            value = "0"+n;
        }else value = ""+ n;
        return value;
    }

    /**
     * The tag has to be stored before the picker opens, because onTimeSet relies on type to find
     * its target.
     */
    public void setTime(View v){
        type = v.getTag().toString();
        timeSet();
    }

    public void setDate(View v){
        type = v.getTag().toString();
        Log.d("setDateCustom ==========================>>>>>>>>>>>>>>>>>>>>>>>>>>>", type);
        dateSet();
    }

    public void setTimeEnd(View v){
        start = false;
        timeSet();
    }
    public void setDateEnd(View v){
        start = false;
        dateSet();
    }
    public void setTimeCustom(View v){
        type = v.getTag().toString();
        timeSet();
    }
    public void setDateCustom(View v){
        type = v.getTag().toString();
        Log.d("setDateCustom ==========================>>>>>>>>>>>>>>>>>>>>>>>>>>>", type);
        dateSet();
    }

    /**
     * The seconds argument is ignored. A type other than start, end or custom updates only the
     * working fields and no label or array.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        mHour = hourOfDay;
        mMinute = minute;
        mMinuteS = lessThan(mMinute);
        mHourS = lessThan(mHour);
        mTime =  mHourS+":"+ mMinuteS;

        if(type.equalsIgnoreCase("start")){
            dateStart[4] = mMinute;
            dateStart[3] = mHour;
            mTimeText.setText(mTime);
        }
        if(type.equalsIgnoreCase("end")){
            dateEnd[4] = mMinute;
            dateEnd[3] = mHour;
            mTimeTextEnd.setText(mTime);
        }
        if(type.equalsIgnoreCase("custom")){
            dateCustom[4] = mMinute;
            dateCustom[3] = mHour;
            mTimeTextCustom.setText(mTime);
        }
        type = "";
    }

    /**
     * The picked month arrives 0-based and is shifted by one, so dateStart, dateEnd and dateCustom
     * all hold 1-based months.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        mDay = day;
        mMonth = month + 1;
        mYear = year;
        mMonthS = lessThan(mMonth);
        mDayS = lessThan(mDay);
        mDate =  mDayS+"/"+ mMonthS+"/"+mYear;

        String dtg = mDate;
        SimpleDateFormat dtd = new SimpleDateFormat("dd/MM/yyyy");
        try {
            dtd.parse(dtg);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(type.equalsIgnoreCase("start")){
            dateStart[0] = mDay;
            dateStart[1] = mMonth;
            dateStart[2] = mYear;
            mDateText.setText(mDate);
        }
        if(type.equalsIgnoreCase("end")){
            dateEnd[0] = mDay;
            dateEnd[1] = mMonth;
            dateEnd[2] = mYear;
            mDateTextEnd.setText(mDate);
        }
        if(type.equalsIgnoreCase("custom")){
            dateCustom[0] = mDay;
            dateCustom[1] = mMonth;
            dateCustom[2] = mYear;
            mDateTextCustom.setText(mDate);
        }
        type = "";
    }

    /**
     * The cast requires the clicked view to be a Switch. Its checked state becomes the
     * "true"/"false" string that add() turns into the reminder field.
     */
    public void onSwitchRepeat(View view) {
        if (((Switch) view).isChecked()) {
            mRepeat = "true";
            mRepeatText.setText(R.string.on);
        } else {
            mRepeat = "false";
            mRepeatText.setText(R.string.repeat_off);
        }
    }

    /**
     * Offers six reminder labels. Picking "Custom date" shows the custom_date section, and any
     * other choice hides it again. The chosen label is shown in both repeat text views.
     */
    public void selectRepeatType(View v) {
        final String[] items = new String[6];

        items[0] = "Email";
        items[1] = "Day before";
        items[2] = "Week before";
        items[3] = " Day of";
        items[4] = "Custom date";
        items[5] = " No reminder";


        // Create List Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Type");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                mRepeatType = items[item];
                mRepeatTypeText.setText(mRepeatType);
                mRepeatText.setText(mRepeatType);
                if(mRepeatType.equalsIgnoreCase("Custom date")){
                    AddNewCallLogActivity.this.findViewById(R.id.custom_date).setVisibility(View.VISIBLE);
                }else AddNewCallLogActivity.this.findViewById(R.id.custom_date).setVisibility(View.GONE);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


}
