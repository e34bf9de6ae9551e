/*
 * Shows the device's newest calls, at most 100, as a pull-to-refresh list, and opens a form to
 * save a tapped call unless it is already stored locally. Each onResume and each swipe refresh
 * runs init, which resets the name-lookup state, wires the list and banner clicks, and rebuilds
 * the list from the call-log provider. Each row's name comes from the call log's cached name, or,
 * once cached names look incomplete, from a contacts lookup. Those lookups are memoized per number
 * in mapName, where "no" records a number with no contact. Tapping the banner image opens a web
 * page.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallLogsFragment extends BaseFragment  implements SwipeRefreshLayout.OnRefreshListener {
    private static final String LOG_TAG = "CallLogsFragment";

    SwipeRefreshLayout swipeLayout;
    ListView mListView;

    ArrayList<ContactInfo> arrayOfUsers = null;
    ImageView imageView;
    View myView;

    /**
     * Counts rows with a null cached name seen after the first row that had a non-null one; once
     * above zero, every later row in the load goes through contacts lookup.
     */
    int missingNameCount;
    /**
     * Number-to-name memo for contacts lookups within one load, where the value "no" means the
     * lookup found no name; init replaces it each time.
     */
    HashMap<String, String> mapName = new HashMap<>();

    /**
     * Starts true and is cleared only together with firstBool, on the first row with a non-null
     * cached name, so the flip happens at most once per load.
     */
    boolean cachNameEmpty = true;
    boolean firstBool = true;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Kept in a field because init and callsHistoryToArray later find child views through it.
        myView = inflater.inflate(R.layout.call_logs_layout, container, false);
        swipeLayout = myView.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);

        getActivity().setTitle(getActivity().getResources().getString(R.string.call_log));
        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so calls made while the fragment was hidden appear.
        init(myView);
    }

    @Override
    public void onRefresh() {
        init(myView);
        // The load runs synchronously on the main thread, so the spinner can be stopped straight
        // after it returns.
        swipeLayout.setRefreshing(false);
    }

    private void init(View myView) {
        // Resets all lookup state so one load's decisions about cached names do not carry into the
        // next.
        mapName = new HashMap<>();
        cachNameEmpty = true;
        firstBool = true;
        missingNameCount = 0;
        mListView = myView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                ContactInfo selectedItem = (ContactInfo) mListView.getItemAtPosition(position);
                // Looks the call up in the local store by its call-log id with type "call"; an
                // already saved call only gets a toast, so it is not opened for saving again.
                boolean isSaved = Prefs.getPrefsPtr().isSavedInLocalDB(selectedItem.id, "call");
                if (isSaved) {
                    Toast.makeText(getActivity(), R.string.toast_call_saved, Toast.LENGTH_SHORT).show();
                } else {
                    // Hands the tapped row's raw fields to CreateCallLogActivity under fixed extra
                    // keys.
                    Intent intent = new Intent(getActivity(), CreateCallLogActivity.class);
                    intent.putExtra("duration", selectedItem.duration);
                    intent.putExtra("phone", selectedItem.number);
                    intent.putExtra("date", selectedItem.date);
                    intent.putExtra("callHistoryId", selectedItem.id);
                    intent.putExtra("directionType", selectedItem.directionType);
                    startActivity(intent);
                }
            }
        });

        imageView = myView.findViewById(R.id.imageViewBanner);
        setImageView();

        // Either outcome loads the list; whether rows appear depends on the READ_CALL_LOG check
        // inside callsHistoryToArray.
        if (Utils.checkPermission(getActivity(), new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0, false)) {
            callsHistoryToArray();
        } else {
            callsHistoryToArray();
        }

        // bunner clic Listener
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBunnerClick();
            }
        });
    }

    public void setImageView() {
        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.banner));
    }

    /**
     * Queries the call log newest-first, resolves a display name for each row, then binds a new
     * adapter; any exception is only logged, and the previously bound adapter stays.
     */
    public void callsHistoryToArray() {
        try {
            if (arrayOfUsers != null)
                arrayOfUsers.clear();

            // The adapter wraps this same list, so rows added below show once setAdapter runs at
            // the end.
            arrayOfUsers = new ArrayList<>();
            ContactListAdapter adapter = new ContactListAdapter(getActivity(), arrayOfUsers);
            String[] strFields = {
                    CallLog.Calls._ID,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.DATE,
                    android.provider.CallLog.Calls.DURATION,
                    android.provider.CallLog.Calls.TYPE,
                    android.provider.CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.CACHED_NUMBER_LABEL,
                    CallLog.Calls.CACHED_NUMBER_TYPE
            };

            // The limit clause rides on the sort-order string, so the provider returns at most 100
            // rows in descending _ID order.
            String strOrder = "_ID DESC limit 100";
            Cursor mCursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, strOrder);
            // On API 23 and later without READ_CALL_LOG, the cursor is closed and the list is left
            // as it was.
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                mCursor.close();
                return;
            }

            if (mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    long callHistoryId = mCursor.getLong(mCursor.getColumnIndex(CallLog.Calls._ID));
                    long callDate = mCursor.getLong(mCursor.getColumnIndex(CallLog.Calls.DATE));
                    long callDuration = mCursor.getLong(mCursor.getColumnIndex(android.provider.CallLog.Calls.DURATION));
                    int callType = mCursor.getInt(mCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE));
                    String phoneNumber = mCursor.getString(mCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
                    String cached_name = mCursor.getString(mCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
                    String cached_number = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
                    int cached_number_type = mCursor.getInt(mCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));

                    // Empty numbers and numbers starting with "-" get the marker "0000000" and the
                    // unknown-number label, and the check below skips name lookup for them.
                    if (TextUtils.isEmpty(phoneNumber) || phoneNumber.startsWith("-")) {
                        phoneNumber = "0000000";
                        cached_name = getString(R.string.uknown_number);
                    }

                    Log.d(LOG_TAG, "current phoneNumber: " + phoneNumber, 10);
                    Log.d(LOG_TAG, "current cached_name: " + cached_name, 10);
                    Log.d(LOG_TAG, "current cachNameEmpty: " + cachNameEmpty, 10);
                    Log.d(LOG_TAG, "current firstBool: " + firstBool, 10);

                    if (!phoneNumber.equals("0000000")) {
                        // True for any non-null cached name, empty included; the first such row
                        // marks cached names as available.
                        if (!TextUtils.isEmpty(cached_name) || cached_name != null) {
                            if (firstBool) {
                                cachNameEmpty = false;
                                firstBool = false;
                                Log.d(LOG_TAG, "current cached_name not null", 10);
                            }
                        }
                        // Example: rows A named, B null, C named; A clears firstBool, B raises the
                        // count to 1, so B and C are both looked up.
                        if (!firstBool && cached_name == null) {
                            missingNameCount++;
                        }
                        // Lookup also runs for every row up to the first row with a non-null
                        // cached name, because cachNameEmpty is still true there.
                        if (cachNameEmpty || missingNameCount > 0) {
                            Log.d(LOG_TAG, "search for number " + phoneNumber, 10);
                            // A memoized "no" becomes an empty name; the else branch stores every
                            // fresh result, so each number is queried once per load unless the
                            // query threw.
                            if (!TextUtils.isEmpty(mapName.get(phoneNumber))) {
                                if (mapName.get(phoneNumber).equals("no")) {
                                    cached_name = "";
                                } else {
                                    cached_name = mapName.get(phoneNumber);
                                }
                            } else {
                                cached_name = getContactNameFromNumber(phoneNumber);
                                mapName.put(phoneNumber, cached_name);

                                if (cached_name.equals("no")) {
                                    cached_name = "";
                                } else {
                                    Log.d(LOG_TAG, "name:" + cached_name, 10);
                                }
                            }
                            Log.d(LOG_TAG, "name cached_name:" + cached_name, 10);
                        }
                    }

                    Log.d(LOG_TAG, "Date now:" + new Date().getTime()
                            + " date:" + new Date(callDate).toString() + "(" + callDate + ")"
                            + " \nnumber: " + phoneNumber
                            + " duration: " + callDuration
                            + " type: " + callType + ""
                            + "\ncached_name: " + cached_name
                            + " cached_number: " + cached_number
                            + " cached_number_type: " + cached_number_type + ""
                            + " prevId: "
                            , 10);

                    ContactInfo newUser = new ContactInfo();
                    newUser.Set(callHistoryId, -1, phoneNumber, cached_name, "", callDate, callDuration, callType, "", false, "");
                    arrayOfUsers.add(newUser);
                }
                // The empty-state text is hidden only when the cursor returned rows.
                TextView textView = myView.findViewById(R.id.list_empty_test);
                textView.setVisibility(View.GONE);
            } else {
                TextView textView = myView.findViewById(R.id.list_empty_test);
                textView.setVisibility(View.VISIBLE);
            }
            if (mCursor != null) {
                Log.d(LOG_TAG, "cursor close ", 10);
                mCursor.close();
            }
            // Binding comes last, so the list shows only after all rows are built.
            mListView.setAdapter(adapter);
        } catch (Exception e) {
            Log.e(LOG_TAG, "logCalls; E: " + e.getMessage(), 1);
        }
    }

    /**
     * Opens the banner page with ACTION_VIEW; startActivity throws ActivityNotFoundException if no
     * app handles it.
     */
    public void setBunnerClick() {
        // baner linck click
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.banner-site.example/migration/crm/solve-migration-service/" +
                "?utm_source=solve" +
                "&utm_medium=banners" +
                "&utm_campaign=BusinessCardReader"));
        startActivity(i);
    }

    /**
     * Returns the first matching contact's display name, "no" when nothing matches or the name is
     * empty, and "" if the query throws.
     */
    private String getContactNameFromNumber(String str_number) {
        String name = "";
        // encode escapes characters such as '+' and '#', so the whole number stays one path
        // segment of the filter URI.
        Uri content_uri_lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(str_number));

        Log.d(LOG_TAG, "uri:" + content_uri_lookup, 10);
        // Extra logging only for numbers containing this digit sequence.
        if (str_number.contains("5550100")) {
            Log.d(LOG_TAG, "uri 5550100 :" + content_uri_lookup, 10);
        }
        try {
            Cursor mcursor = getActivity().getContentResolver().query(content_uri_lookup,
                    new String[]{ContactsContract.Data.DISPLAY_NAME},
                    null,
                    null,
                    null);

            if (str_number.contains("5550100")) {
                Log.d(LOG_TAG, "cursor 5550100 :" + mcursor, 10);
            }

            if (mcursor.moveToFirst()) {
                name = mcursor.getString(mcursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                if (str_number.contains("5550100")) {
                    Log.d(LOG_TAG, "name 5550100 :" + name, 10);
                }
            }
            Log.d(LOG_TAG, "name:" + name, 10);

            if (TextUtils.isEmpty(name)) {
                name = "no";
            }

            if (mcursor != null) {
                Log.d(LOG_TAG, "cursor phone close ", 10);
                mcursor.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }


}
