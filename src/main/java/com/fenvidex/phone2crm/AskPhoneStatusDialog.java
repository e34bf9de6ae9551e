/*
 * Shows a dialog asking whether the number in the "number" extra is a work or a private one, with
 * the message taken from the "text" extra. Either button passes its choice to setStatus, which
 * rewrites the status attribute on the existing contact through ContactManager, records the
 * numeric status in the contact cache and closes the activity. Cancelling the dialog only closes
 * it.
 */
package com.fenvidex.phone2crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Вопрос: номер рабочий или личный; ответ записывается в контакт (ContactManager)
 */
public class AskPhoneStatusDialog extends ZeroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String number = getIntent().getStringExtra("number");
        final ContactManager manager = new ContactManager(this);
        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra("text"))
                .setPositiveButton(R.string.work, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setStatus(manager, number, ContactManager.NUMBER_STATUS_WORK, "phone2crm.work");
                    }
                })
                .setNegativeButton(R.string.privat, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setStatus(manager, number, ContactManager.NUMBER_STATUS_PRIVATE, "phone2crm.private");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void setStatus(ContactManager manager, String number, int status, String statusText) {
        // The attribute with this same text is deleted before it is added again, so the add below
        // always starts from a contact without it.
        manager.deleteStatusAttributeInExistContact(number, statusText);
        manager.addStatusAttributeInExistContact(number, statusText);
        // The cache receives the numeric status constant, while the contact itself gets the text
        // label.
        manager.updateContactInfoByNumberInCache(number, status);
        finish();
    }
}
