/*
 * Shows CRM search results passed in the starting intent as a JSON array, lets the user search
 * again by text, and returns the chosen record to the caller. onCreate fills the search box and
 * the list from the intent extras. The search button runs SearchTask in the background, and its
 * result replaces the list through show. results always holds the array on screen, so a list
 * position maps straight to its JSON object. pick returns that object's fields and the whole array
 * with RESULT_OK.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Выбор объекта CRM из результатов поиска (resultFilterJson) и повторный поиск по тексту
 */
public class SearchActivity extends BaseActivity {
    private static final String LOG_TAG = "SearchActivity";
    /**
     * Reassigned as a whole by show so it stays in step with the adapter's rows.
     */
    private JSONArray results = new JSONArray();
    private ArrayAdapter<String> adapter;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchText = findViewById(R.id.search_text);
        searchText.setText(getIntent().getStringExtra("filterValue"));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.search_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(results.optJSONObject(position));
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is only whitespace trims to empty and starts no search.
                String text = searchText.getText().toString().trim();
                if (!TextUtils.isEmpty(text))
                    new SearchTask(SearchActivity.this, text).execute();
            }
        });
        String json = getIntent().getStringExtra("resultFilterJson");
        try {
            // A missing or empty extra shows an empty list; malformed JSON is caught below and
            // only logged, so the list stays empty.
            show(TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json));
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate E: " + e.getMessage());
        }
    }

    private void show(JSONArray array) {
        // A null array, which SearchTask returns on failure, counts as empty, so the list is
        // cleared.
        results = array == null ? new JSONArray() : array;
        adapter.clear();
        for (int i = 0; i < results.length(); i++) {
            JSONObject o = results.optJSONObject(i);
            // optString gives an empty string for a missing Name or Phone, so the row still reads
            // "Name\nPhone" with a blank part.
            adapter.add(o.optString("Name") + "\n" + o.optString("Phone"));
        }
    }

    private void pick(JSONObject o) {
        // type comes from the nested attributes object; without that object an empty string is
        // returned.
        JSONObject attributes = o.optJSONObject("attributes");
        Intent result = new Intent()
                .putExtra("id", o.optString("Id"))
                .putExtra("name", o.optString("Name"))
                .putExtra("type", attributes == null ? "" : attributes.optString("type"))
                .putExtra("searchJsonArray", results.toString());
        setResult(RESULT_OK, result);
        finish();
    }

    private class SearchTask extends AsyncTask<Void, Void, JSONArray> {
        private final Context context;
        private final String text;

        SearchTask(Context context, String text) {
            this.context = context;
            this.text = text;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            // The error store is shared by the process, so it is cleared first and any error seen
            // in onPostExecute then belongs to this search.
            ErrorLog.clear();
            try {
                // Runs off the main thread; any exception is logged and becomes a null result.
                return CrmData.getConfigureCRM().searchObjectEvent(context, text, true);
            } catch (Exception e) {
                Log.e(LOG_TAG, "SearchTask E: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray array) {
            // Runs on the main thread, so it may touch the adapter. A toast appears only for a
            // null result: the stored CRM error if there is one, otherwise the nothing-found text.
            // An empty but non-null array just shows an empty list.
            show(array);
            if (array == null)
                Toast.makeText(context, ErrorLog.isError() ? ErrorLog.get() : getString(R.string.nothing_found),
                        Toast.LENGTH_LONG).show();
        }
    }
}
