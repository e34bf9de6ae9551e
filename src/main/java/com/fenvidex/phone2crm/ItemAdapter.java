/*
 * Shows CRM items, each stored as a JSON string, as list rows with a type icon, title,
 * description, dates and status, and lets the user edit or delete each row. getView parses the
 * row's JSON on every call. It uses -100 to mark a missing date or time, -1 for the current
 * moment, and -2 or 0 for a date to hide. The edit button hands the JSON to NewCall for a result,
 * and the delete button removes the entry from the shared itemList after confirmation and
 * refreshes the list.
 */
package com.fenvidex.phone2crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvidex.phone2crm.structure.CrmLogInfo;
import com.fenvidex.phone2crm.tools.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAdapter extends ArrayAdapter<String> {
    private static final int EDIT_ITEM_REQUEST = 2;
    private static CrmLogInfo curCrmLogInfo;
    private static final String LOG_TAG = "ITEM ADAPTER";
    Context context;
    private final String dateFormatDefault = "yyyy-MM-dd";
    private final String timeFormatDefault = "HH:mm";
    private final String dateTimeFormatDefault = dateFormatDefault + " " + timeFormatDefault;
    /**
     * Backing list for the rows. getCount, getItem and the edit and delete handlers all use it
     * directly, so removing an entry here changes what the adapter shows once notifyDataSetChanged
     * is called.
     */
    List<String> itemList;
    private int layoutId;
    LayoutInflater inflater;
    private AssetManager assets;

    String formatDt = "";
    String formatDD = "";
    String formatTT = "";
    /**
     * Scratch values for the row being built, shared by all getView calls. dateLong, timeLong and
     * endDateLong are reset at the start of each call so one row's dates never leak into the next.
     */
    long dateLong;
    long timeLong;
    long endDateLong;
    long startDateLong;
    long dueDateLong;
    long dueTimeLong;
    long startTimeLong;
    private String statusText;

    public ItemAdapter(Context context, int layoutId, List<String> itemList) {
        super(context, layoutId, itemList);
        this.context = context;
        this.layoutId = layoutId;
        this.itemList = itemList;
    }

    @Override
    public void add(String object) {
        super.add(object);
    }

    @Override
    public int getCount() {
        return this.itemList.size();
    }

    @Override
    public String getItem(int index) {
        return this.itemList.get(index);
    }


    /**
     * Ids are just positions, so an id does not stay with its entry after an earlier entry is
     * deleted.
     */
    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final String item = getItem(position);
        final View rowView;
        // A recycled row keeps its old texts, which is why status_info, statusText and the date
        // fields are reset below before parsing.
        if (row == null)
            rowView = inflater.inflate(R.layout.entries_layout, parent, false);
        else
            rowView = row;
        String typeDataSend = new String();
        TextView edit = rowView.findViewById(R.id.edit);
        TextView delete = rowView.findViewById(R.id.delete);

        TextView thumbnail_image = rowView.findViewById(R.id.thumbnail_image);
        TextView date_time = rowView.findViewById(R.id.recycle_date_time);
        TextView duration = rowView.findViewById(R.id.recycle_duration);
        TextView repeat_info = rowView.findViewById(R.id.recycle_repeat_info);
        TextView status_info = rowView.findViewById(R.id.recycle_status_info);
        TextView custom_info = rowView.findViewById(R.id.recycle_custom_info);
        TextView description = rowView.findViewById(R.id.recycle_description);
        new SimpleDateFormat(dateTimeFormatDefault, Locale.US);

        String descr = "";
        // The date format follows the device settings. Its localized pattern is kept only when it
        // is a SimpleDateFormat; otherwise dateTimeLocalizedFormat stays empty, and the
        // SimpleDateFormat built from it later formats every date as an empty string.
        java.text.DateFormat dateLocalFormat = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat timeLocalFormat = android.text.format.DateFormat.getTimeFormat(context);
        String dateTimeLocalizedFormat = "";
        if (dateLocalFormat instanceof SimpleDateFormat) {
            SimpleDateFormat dateLocal = (SimpleDateFormat) dateLocalFormat;
            SimpleDateFormat timeLocal = (SimpleDateFormat) timeLocalFormat;
            String dateLocalizedFormat = dateLocal.toLocalizedPattern();
            String timeLocalizedFormat = timeLocal.toLocalizedPattern();
            dateTimeLocalizedFormat = dateLocalizedFormat;
        }
        String nameContact = "";
        // -100 marks a value not found in the JSON; optLong also yields -100 when the key exists
        // but its value is not a number.
        dateLong = timeLong = endDateLong = -100;
        statusText = "";
        status_info.setText("");
        try {
            JSONObject jsonArr = new JSONObject(item);
            typeDataSend = jsonArr.getString("typeDataSend");
            // title is read after titleEdit, so title wins when both exist; a missing key only
            // logs and keeps the earlier value.
            try {
                nameContact = jsonArr.getJSONObject("titleEdit").getString("value");
            } catch (Exception e) {
                Log.e(LOG_TAG, "getView()  titleEdit E: " + e.getMessage());
            }
            try {
                nameContact = jsonArr.getJSONObject("title").getString("value");
            } catch (Exception e) {
                Log.e(LOG_TAG, "getView() title E: " + e.getMessage());
            }
            // Later keys overwrite earlier ones, so notesEdit has the highest priority, then
            // notes, description and comments. With description "A" and notes "B" the text is "B".
            // A malformed entry stops the remaining checks in this block.
            try {
                if (jsonArr.has("comments")) {
                    descr = jsonArr.getJSONObject("comments").getString("value");
                }
                if (jsonArr.has("description")) {
                    descr = jsonArr.getJSONObject("description").getString("value");
                }
                if (jsonArr.has("notes")) {
                    descr = jsonArr.getJSONObject("notes").getString("value");
                }
                if (jsonArr.has("notesEdit")) {
                    descr = jsonArr.getJSONObject("notesEdit").getString("value");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getView()  notesEdit E: " + e.getMessage());
            }

            // additional_info goes on a new line, added only when text precedes it: "Call back"
            // and "VIP" give "Call back\nVIP". A malformed additional_info throws to the outer
            // catch and ends parsing.
            if (!TextUtils.isEmpty(descr))
                descr += "\n";
            if (jsonArr.has("additional_info")) {
                descr += jsonArr.getJSONObject("additional_info").getString("value");
            }
            String curCrm = CrmData.getCrmType();

            // Not guarded here: a missing viewDateText throws to the outer catch. That skips the
            // end date, time and status parsing and leaves dateLong at -100, so no dates are
            // shown.
            dateLong = jsonArr.getJSONObject("viewDateText").optLong("value", -100);

            try {
                endDateLong = jsonArr.getJSONObject("viewEndDateText").optLong("value", -100);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getView() viewEndDateText  E: " + e.getMessage());
            }

            // For this CRM type the time comes from dueTimeText. Unlike startTimeText below, a
            // missing entry here also aborts the rest of parsing.
            if (curCrm.equalsIgnoreCase("hubspotcrm")) {
                timeLong = jsonArr.getJSONObject("dueTimeText").optLong("value", -100);
            } else {
                try {
                    timeLong = jsonArr.getJSONObject("startTimeText").optLong("value", -100);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getView() E: " + e.getMessage());
                }
            }

            // dateLocalFormat switches to the localized pattern only when both date and time are
            // present. If either is -100, the device format remains and is used later for
            // repeat_info and custom_info. A -1 value is replaced by the current time.
            if (dateLong != -100 && timeLong != -100) {

                if (dateLong == -1) {
                    dateLong = Calendar.getInstance().getTimeInMillis();
                }
                if (timeLong == -1) {
                    timeLong = Calendar.getInstance().getTimeInMillis();
                }

                dateLocalFormat = new SimpleDateFormat(dateTimeLocalizedFormat);
                formatDD = dateLocalFormat.format(dateLong);

                formatTT = timeLocalFormat.format(timeLong);

                formatDt = formatDD;

                // A -2 date is still formatted above, but formatDt is then blanked.
                if (dateLong == -2) {
                    formatDt = "";
                }
            } else {
                formatDt = "";
            }

            // statusSpinner overrides status when both exist. Without an arr list, the stored
            // value is the text itself, and empty text throws so the catch leaves status_info
            // blank. With an arr list, the value is an index: arr ["Open","Done"] with value 1
            // gives "Done", and value -1 or a missing value gives no status.
            try {
                JSONObject status = new JSONObject();
                if (jsonArr.has("status")) {
                    status = jsonArr.getJSONObject("status");
                }
                if (jsonArr.has("statusSpinner")) {
                    status = jsonArr.getJSONObject("statusSpinner");
                }
                JSONArray arrStr = status.optJSONArray("arr");
                if (arrStr == null) {
                    statusText = status.optString("value");

                    if (TextUtils.isEmpty(statusText)) {
                        throw new RuntimeException("statusSpinner - empty!");
                    }
                } else {
                    String[] spinnerArr = new String[arrStr.length()];
                    for (int i = 0; i < spinnerArr.length; i++) {
                        spinnerArr[i] = arrStr.optString(i);
                    }
                    int value = status.optInt("value", -1);
                    if (value > -1) {
                        statusText = spinnerArr[value];
                    }
                }

                if (!TextUtils.isEmpty(statusText))
                    status_info.setText(context.getString(R.string.status) + ": " + statusText);

            } catch (Exception e) {
                Log.e(LOG_TAG, "getView() E: " + e.getMessage());
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getView() E: " + e.getMessage());
        }

        // Visibility is set in both cases because a recycled row may still carry the other state.
        if (!TextUtils.isEmpty(nameContact)) {
            date_time.setVisibility(View.VISIBLE);
            date_time.setText(nameContact);
        }
        if (TextUtils.isEmpty(nameContact))
            date_time.setVisibility(View.GONE);

        // The icon font is loaded from assets on every getView call; edit, delete and the
        // thumbnail use it so their string resource texts render as glyphs.
        Typeface fontAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        edit.setTypeface(fontAwesomeFont);
        delete.setTypeface(fontAwesomeFont);
        thumbnail_image.setTypeface(fontAwesomeFont);

        // 0, -2 and the missing marker -100 leave the date blank, and -1 shows the current time.
        // dateLocalFormat here uses the localized pattern only if the earlier date-and-time branch
        // ran.
        if (dateLong == 0 || dateLong == -2 || dateLong == -100) {
            repeat_info.setText("");
        } else {
            if (dateLong == -1) {
                dateLong = Calendar.getInstance().getTimeInMillis();
            }
            repeat_info.setText(dateLocalFormat.format(dateLong));
        }

        description.setText(descr);

        // The end date follows the same rules as the start date above, so a missing
        // viewEndDateText also leaves it blank.
        if (endDateLong == 0 || endDateLong == -2 || endDateLong == -100) {
            custom_info.setText("");
        } else {
            if (endDateLong == -1) {
                endDateLong = Calendar.getInstance().getTimeInMillis();
            }
            custom_info.setText(dateLocalFormat.format(endDateLong));
        }

        // The comparisons ignore case, so "Task" and "TASK" both get the tasks icon; an
        // unrecognised or empty type leaves the icon blank.
        String textContext = new String();
        if (typeDataSend.equalsIgnoreCase("call"))
            textContext = context.getString(R.string.icon_call);
        if (typeDataSend.equalsIgnoreCase("task"))
            textContext = context.getString(R.string.icon_tasks);
        if (typeDataSend.equalsIgnoreCase("event"))
            textContext = context.getString(R.string.icon_event);
        if (typeDataSend.equalsIgnoreCase("deal"))
            textContext = context.getString(R.string.icon_deal);
        thumbnail_image.setText(textContext);
        TextView type_call = rowView.findViewById(R.id.type_call);
        type_call.setText(typeDataSend.toUpperCase());
        final String finalTypeDataSend = typeDataSend;
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is read when the button is clicked, using the position captured when
                // the row was bound. The context must be an Activity for the cast below, and that
                // Activity receives the result with request code EDIT_ITEM_REQUEST, 2.
                final String ed = itemList.get(position);

                Intent openStartingPoint = new Intent(getContext(), NewCall.class);
                openStartingPoint.putExtra("position", position);
                openStartingPoint.putExtra("typeTask", finalTypeDataSend);
                openStartingPoint.putExtra("editData", ed);
                ((Activity) ItemAdapter.this.context).startActivityForResult(openStartingPoint, EDIT_ITEM_REQUEST);

                Log.d(LOG_TAG, "Edit  button Clicked ");
            }
        });


        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ItemAdapter.this.context);
                builder.setTitle(R.string.delete);
                builder.setMessage(R.string.activity_delete_ask);

                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                // Removes the entry at the captured position from the shared list,
                                // then notifies the view so getCount and the rows refresh.
                                itemList.remove(position);
                                notifyDataSetChanged();
                                Log.d(LOG_TAG, "Delete button Clicked YES");
                                dialogInterface.dismiss();

                            }
                        });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Log.d(LOG_TAG, "Delete button Clicked NO");
                            }
                        });
                builder.show();


            }
        });
        return rowView;
    }
}
