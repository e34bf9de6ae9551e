/*
 * Parses the "name" extra as a JSON array of objects and shows the keys of each object, in array
 * order, one per row of a plain ListView. It sets RESULT_OK whether or not parsing succeeded.
 */
package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Список пользовательских полей MS Dynamics (extra "name": [поля контакта, поля лида])
 */
public class FieldList extends Activity {
    private static final String LOG_TAG = "FieldList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        try {
            // A missing extra or malformed JSON throws here. The catch below logs the error, and
            // the list shows whatever keys were collected before the failure, possibly none.
            JSONArray groups = new JSONArray(getIntent().getStringExtra("name"));
            for (int i = 0; i < groups.length(); i++) {
                // getJSONObject throws if an array element is not an object, which stops
                // collecting at that element.
                JSONObject fields = groups.getJSONObject(i);
                for (Iterator<String> it = fields.keys(); it.hasNext(); )
                    names.add(it.next());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate E: " + e.getMessage());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
        // The result is set at creation, so the caller gets RESULT_OK even when the list is empty.
        setResult(RESULT_OK);
    }
}
