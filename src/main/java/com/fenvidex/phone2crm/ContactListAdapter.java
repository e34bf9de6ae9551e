/*
 * Shows a list of ContactInfo calls in the platform's two-line row. The first line holds the name,
 * or the number when the name is empty. The second line holds the number followed by the call date
 * and time.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvidex.phone2crm.structure.ContactInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Простой список звонков (CallLogsFragment): имя, номер и дата
 */
public class ContactListAdapter extends ArrayAdapter<ContactInfo> {

    public ContactListAdapter(Context context, ArrayList<ContactInfo> contacts) {
        // text1 is the field the base adapter fills with toString(). getView overwrites it right
        // after, so ContactInfo's toString never shows.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // A null or empty name counts as missing. ci.date is read as milliseconds since the epoch
        // and formatted in the device's default locale and time zone.
        ContactInfo ci = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(android.text.TextUtils.isEmpty(ci.name) ? ci.number : ci.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(ci.number + "  "
                + DateFormat.getDateTimeInstance().format(new Date(ci.date)));
        return view;
    }
}
