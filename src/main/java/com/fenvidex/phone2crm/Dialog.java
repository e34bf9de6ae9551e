/*
 * Builds and shows an alert dialog holding only the dialog_separate message, using the Context
 * given at construction.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class Dialog {
    public Context mContext;

    public Dialog(Context context) {
        this.mContext=context;
    }

    public void dialogExample() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.dialog_separate);

        // show() creates and displays the dialog in one call, with no title or buttons set.
        builder.show();

    }
}
