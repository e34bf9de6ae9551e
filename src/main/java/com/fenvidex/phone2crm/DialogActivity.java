/*
 * Shows a dialog, driven by intent extras, that asks whether to log a call or message to the CRM.
 * Yes opens CreateCallLogActivity on top of MainActivity and forwards the same extras. When the
 * checkbox is ticked, Yes stores a rule for the number through DBManager.changeTableRules with
 * rule_id 0, and No does the same with rule_id 2. Cancelling saves nothing. Each of the three
 * paths dismisses the dialog and finishes the activity. An empty number, or one starting with "-",
 * is treated as unknown and saved as "0000000".
 */
package com.fenvidex.phone2crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

public class DialogActivity extends ZeroActivity{
    private static final String TAG="DialogActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final String phone = getIntent().getStringExtra("phone");
        Log.d(TAG, "onCreate; " + phone, 5);
        final String name = getIntent().getStringExtra("name");
        // Defaults are used when an extra is missing: duration 1, date -100, entry id 0.
        final long duration = getIntent().getLongExtra("duration", 1L);
        final int directionType = getIntent().getIntExtra("directionType", 0);
        final Long date = getIntent().getLongExtra("date", -100);
        final long entryId = getIntent().getLongExtra("callHistoryId", 0L);
        // The key "messsageBody" must match the key used by the sender and the key forwarded on
        // Yes.
        final String messageBody = getIntent().getStringExtra("messsageBody");
        final boolean isMessage = getIntent().getBooleanExtra("isMessage", false);
        // Becomes 0 when no contact name was passed. The value is later stored in the rule's
        // unknown column.
        int isNumberAndName = 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.ask_action_layout, null);
        TextView editNameLogRule = dialogView.findViewById(R.id.contact);
        TextView editNumber = dialogView.findViewById(R.id.phone);
        TextView durationLogRule = dialogView.findViewById(R.id.duration);
        final CheckBox chBoxRules = dialogView.findViewById(R.id.chBoxRules);
        if ((name != null) && !TextUtils.isEmpty(name)) {
            editNameLogRule.setText(getString(R.string.save_contact, name));
        } else {
            editNameLogRule.setText(getString(R.string.save_unkn_contact));
            isNumberAndName = 0;
        }
        if (phone != null) {
            // For an empty or "-"-prefixed number, the unknown-number label replaces any name text
            // set above, and the phone line shows 0000000. A null phone leaves the phone line
            // unset.
            if (phone.equals("") || phone.startsWith("-")) {
                editNameLogRule.setText(getString(R.string.save_contact , getString(R.string.uknown_number)));
                editNumber.setText(getResources().getString(R.string.phone) + ": 0000000");
            } else {
                editNumber.setText(getResources().getString(R.string.phone) + ": " + phone);
            }
        }
        // Messages show their body in the third line, while calls show the duration cast to int
        // and formatted by Utils.
        if(isMessage)
            durationLogRule.setText(getResources().getString(R.string.message_body) + ": " + messageBody);
        else
            durationLogRule.setText(getResources().getString(R.string.duration) + ": " + Utils.ConvertSecondToHHMMString((int) duration));

        // isNumberAndName is reassigned above, so a final copy is needed to use it inside the
        // anonymous listeners.
        final int finalIsNumberAndName = isNumberAndName;
        builder.setView(dialogView)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The back stack is built so that pressing Back in CreateCallLogActivity
                        // returns to MainActivity instead of leaving the app.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(DialogActivity.this);
                        stackBuilder.addNextIntent(new Intent(DialogActivity.this, MainActivity.class));
                        Intent detailIntent = new Intent(DialogActivity.this, CreateCallLogActivity.class);
                        // The "isDialog" extra tells the detail screen that it was started from
                        // this dialog.
                        detailIntent.putExtra("isDialog","dialog");
                        detailIntent.putExtra("phone", phone);
                        detailIntent.putExtra("name", name);
                        detailIntent.putExtra("date", date);
                        detailIntent.putExtra("duration", duration);
                        detailIntent.putExtra("directionType", directionType);
                        detailIntent.putExtra("callHistoryId", entryId);
                        if (CrmData.isDebugMode()) Log.d(TAG, "descriptionText:  " + messageBody);
                        detailIntent.putExtra("messsageBody", messageBody);
                        detailIntent.putExtra("isMessage", isMessage);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        stackBuilder.addNextIntent(detailIntent);
                        stackBuilder.startActivities();
                        Log.d(TAG, "dialog.yes; chB - " + chBoxRules.isChecked(), 5);
                        // The rule is saved only after the detail screen has been started. Because
                        // changeTableRules turns an insert into an update when the digits already
                        // exist, choosing Yes again for the same number overwrites its rule.
                        if (chBoxRules.isChecked()) {
                            if (phone.equals("") || phone.startsWith("-"))
                                DBManager.changeTableRules(null, -1, "0000000",
                                        getString(R.string.uknown_number), "", finalIsNumberAndName, 0, true);
                            else
                                DBManager.changeTableRules(null, -1, phone, name,
                                        "", finalIsNumberAndName, 0, true);
                        }
                        dialog.dismiss();
                        finish();
                    }

                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "dialog.no; chB - " + chBoxRules.isChecked(), 5);
                // No saves the same rule as Yes, but with rule_id 2, and does not open any screen.
                if (chBoxRules.isChecked()) {
                    if (phone.equals("") || phone.startsWith("-"))
                        DBManager.changeTableRules(null, -1, "0000000",
                                getString(R.string.uknown_number), "", finalIsNumberAndName, 2, true);
                    else
                        DBManager.changeTableRules(null, -1, phone, name,
                                "", finalIsNumberAndName, 2, true);
                }
                dialog.dismiss();
                finish();

            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "dialog.cancel; ", 5);
                dialog.dismiss();
                finish();
            }
        });
        builder.setTitle(R.string.choose_action);
        final AlertDialog dialog = builder.create();
        Log.d(TAG, "dialog.show(); " , 5);
        dialog.show();

    }
}
