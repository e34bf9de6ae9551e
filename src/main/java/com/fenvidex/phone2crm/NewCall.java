/*
 * Form screen for creating or editing one CRM item such as a call, deal, task or event. The form
 * itself is supplied by CrmData.getConfigureCRM(). onCreate requires a "typeTask" extra, inflates
 * that type's layout into the hubsp container, and fills it either from the "editData" JSON in
 * edit mode or from the type alone. The action bar has cancel and confirm icons drawn as
 * FontAwesome glyphs. Confirm runs add(), which returns the saved JSON to the caller as
 * "personGet", plus "position" when editing. Cancel, discard and up all finish without a result.
 */
package com.fenvidex.phone2crm;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.fenvidex.phone2crm.tools.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCall extends BaseActivity
implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    public NewCall() {
    }


    String text;
    private static final String TAG = "NewCall";
    /**
     * Lowercased copy of the "typeTask" extra. It is used to pick the glyph, the title and the
     * layout.
     */
    String typeTask;
    String editData;
    /**
     * -1 means a new item. Any other value marks an edit and is passed back in the result.
     */
    int position;
    /**
     * True only when editData was present, and it decides whether add() returns "position".
     */
    boolean bEdit = false;

    /**
     * Font size in sp for the action bar glyphs.
     */
    private static final float SIZE_ICON = 28f;
    Menu optionsMenu;
    TextDrawable addDrawable;
    TextDrawable cancelDrawable;
    TextDrawable icon;
    private static final int EDIT_ITEM_REQUEST = -222;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }


    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_call_log);
        Typeface icFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        LayoutInflater inflater = this.getLayoutInflater();
        LinearLayout linearLayout = findViewById(R.id.hubsp);
        // The caller must supply "typeTask". Without it getStringExtra returns null, and
        // toLowerCase throws before anything is shown.
        typeTask = getIntent().getStringExtra("typeTask").toLowerCase();


        // The checks are independent, and a type outside the listed names leaves text null.
        if (typeTask.equalsIgnoreCase("call")) {
            text = getResources().getString(R.string.icon_call);
        }
        if (typeTask.equalsIgnoreCase("deal")) {
            text = getResources().getString(R.string.icon_deal);
        }
        if (typeTask.equalsIgnoreCase("task")) {
            text = getString(R.string.icon_tasks);
        }
        if (typeTask.equalsIgnoreCase("event") || typeTask.equalsIgnoreCase("meeting") || typeTask.equalsIgnoreCase("appointment")) {
            text = getString(R.string.icon_event);
        }
        // Converts 28 sp to pixels using the display's scaled density. For example, a scaled
        // density of 2.0 gives 56 px, and the cast drops any fraction.
        int tabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SIZE_ICON,
                getResources().getDisplayMetrics());

        getSupportActionBar().setTitle(getResources().getString(R.string.create_new) + " " + typeTask);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Both action icons draw a white glyph from the FontAwesome asset font on a red rectangle.
        addDrawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE)
                .fontSize(tabHeight)
                .toUpperCase()
                .useFont(icFont).endConfig()
                .buildRect(getString(R.string.icon_check_btn), Color.RED);
        cancelDrawable =
                TextDrawable.builder().beginConfig().textColor(Color.WHITE)
                        .fontSize(tabHeight).toUpperCase().useFont(icFont)
                        .endConfig().buildRect(getString(R.string.icon_close_btn), Color.RED);

        position = getIntent().getIntExtra("position", -1);
        // editData is read only when the caller also passed a position.
        if (position != -1) {
            editData = getIntent().getStringExtra("editData");

        }

        // Any failure while inflating, parsing editData or configuring the view logs the error,
        // shows a toast and closes the screen.
        try {
            // With attachToRoot true, inflate returns the hubsp container itself, not the inflated
            // child, and that container is what gets configured.
            View view = inflater.inflate(CrmData.getConfigureCRM().getInflateResourceId(typeTask), linearLayout, true);
            if (editData != null) {
                bEdit = true;
                JSONObject json = new JSONObject(editData);
                CrmData.getConfigureCRM().configureInflateView(this, json, view);
            } else {
                CrmData.getConfigureCRM().configureInflateView(this, typeTask, view);

            }


        } catch (Exception e) {
            Log.e(TAG, "onCreate; E: " + e.getMessage());
            Toast.makeText(this, R.string.error_create_activity_edit, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_call_log, menu);
        optionsMenu = menu;
        // Assumes the add_call_log menu lists the cancel item first and the confirm item second.
        optionsMenu.getItem(0).setIcon(cancelDrawable);
        optionsMenu.getItem(1).setIcon(addDrawable);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.add_call:
                try {
                    add();
                } catch (JSONException e) {
                    Log.e(TAG, "onOptionsItemSelected; E: " + e.getMessage());
                }
                return true;
            // Discard and up both behave like back. They finish without setResult, so the caller
            // receives RESULT_CANCELED.
            case R.id.discard_call:
                onBackPressed();
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    private void add() throws JSONException {
        // If the configurator reports that saving failed, nothing is returned and the form stays
        // open.
        if (CrmData.getConfigureCRM().saveDataToJson()) {
               String data = CrmData.getConfigureCRM().getConfigureDataJson().toString();
                Intent resultIntent = new Intent();

                resultIntent.putExtra("personGet", data);
                // "position" is added only in edit mode, so a new item comes back with "personGet"
                // alone.
                if (bEdit) {
                    resultIntent.putExtra("position", position);
                }
                setResult(RESULT_OK, resultIntent);
                finish();
        }
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {

    }


    

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

    }

}
