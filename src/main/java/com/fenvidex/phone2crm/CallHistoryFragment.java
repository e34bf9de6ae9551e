/*
 * Builds the call-history screen: it reads up to 100 of the newest call-log rows and fills in
 * contact names the log lacks through a phone-number lookup cached per number. When photos are
 * enabled it also finds a contact photo uri per number. It then splits the rows into all,
 * outgoing, incoming and missed lists, and groups each list by day label. init must run after
 * onCreateView has found the tabs and pager: it rebuilds the four CallsList holders, fills them
 * through getCalls, then hands them in bundles to the four CallHistoryBaseFragment pages. The name
 * and uri maps and the group lists are fields shared by these steps.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.cache.CallsList;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.ContactListInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CallHistoryFragment extends BaseFragment {

    private static final String LOG_TAG = "CallHistoryFragment";

    /**
     * Stays true until the first row with a non-null cached name is seen; while true, every row
     * gets a contacts lookup.
     */
    boolean cacheNameEmpty = true;
    /**
     * Cleared together with cacheNameEmpty on the first named row, after which unnamed rows start
     * being counted.
     */
    boolean beforeFirstName = true;

    /**
     * Number to resolved name; the value "no" records that a lookup ran and found nothing, so the
     * same number is not queried again.
     */
    HashMap<String, String> mapName = new HashMap<>();
    /**
     * Number to photo uri string; an empty string is stored when no photo exists, so a number's
     * photo is looked up once per init.
     */
    Map<String, String> mapUri = new HashMap<>();

    /**
     * Set to -1 when call-log permission is granted on API 23 and up, and to 1 below API 23;
     * onResume reruns init whenever it is positive.
     */
    int callLogState = 1;

    /**
     * Set once init has run on API 23 and up, so every later onResume rebuilds the lists.
     */
    boolean resume = false;

    ViewPager pager;
    android.support.v4.app.Fragment fragment;
    TabLayout tabs;

    HistoryPagerAdapter adapter;

    /**
     * Counts null-name rows seen after the first named row; once above zero, every later row gets
     * a contacts lookup.
     */
    int unnamedCallCount;

    List<CallListHistory> callHistory = new ArrayList<>();
    List<CallListHistory> callHistoryOut = new ArrayList<>();
    List<CallListHistory> callHistoryIn = new ArrayList<>();
    List<CallListHistory> callHistoryMiss = new ArrayList<>();

    /**
     * The four holders are parcelled into the page bundles, and getCalls assigns their grouped
     * histories before setupViewPager reads them.
     */
    CallsList callList;
    CallsList callListIn;
    CallsList callListOut;
    CallsList callListMiss;

    /**
     * Flat per-type row lists that getCalls fills and getCallListHistory groups by day.
     */
    ArrayList<ContactListInfo> arrayOfUsers = null;
    ArrayList<ContactListInfo> arrayOfUsersOut = null;
    ArrayList<ContactListInfo> arrayOfUsersIn = null;
    ArrayList<ContactListInfo> arrayOfUsersMiss = null;

    /**
     * Scratch group lists shared by getter, getChildByType and getGroupArrayNumByType; index i of
     * the names matches index i of the arrays.
     */
    ArrayList<ArrayList<ContactListInfo>> mGroupsArray = null;
    ArrayList<String> mGroupNames = null;

    View myView;

    public static CallHistoryFragment newInstance() {
        CallHistoryFragment fragment = new CallHistoryFragment();
        return fragment;
    }

    /**
     * Inflates the layout and runs init, then builds the pager and tabs again, so the fresh view
     * always ends with an adapter and icons.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myView = inflater.inflate(R.layout.activity_call_history, container, false);

        //*********************************all init********************************************//

        tabs = myView.findViewById(R.id.tabs);
        pager = myView.findViewById(R.id.pager);

        init(myView);

        setupViewPager(pager);
        tabs.setupWithViewPager(pager);
        setupTabIcons();

        return myView;
    }

    /**
     * Resets every cache and flag, reloads the call log when allowed, and rebuilds the pager,
     * because the page fragments only receive the lists through their bundles when they are
     * created.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void init(View view) {

        getActivity().setTitle(myContext.getString(R.string.call_history));

        mapName = new HashMap<>();

        cacheNameEmpty = true;
        beforeFirstName = true;

        unnamedCallCount = 0;

        callList = new CallsList(null);
        callListIn = new CallsList(null);
        callListOut = new CallsList(null);
        callListMiss = new CallsList(null);

        callHistory = new ArrayList<>();
        callHistoryIn = new ArrayList<>();
        callHistoryOut = new ArrayList<>();
        callHistoryMiss = new ArrayList<>();

        //************************************************   Permission   ****************************************************//

        if (android.os.Build.VERSION.SDK_INT >= 23) {

            // On API 23 and up, the log is read only if READ_CALL_LOG is already granted;
            // otherwise the holders keep empty histories.
            resume = true;

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED) {
                callLogState = -1;
                getCalls();
            }
        } else {
            callLogState = 1;
            getCalls();
        }

        // Needs pager and tabs from onCreateView; calling init before the view exists would fail
        // here.
        setupViewPager(pager);
        tabs.setupWithViewPager(pager);
        setupTabIcons();
    }

    private FragmentActivity myContext;

    /**
     * Keeps the attaching activity as a FragmentActivity, used for strings and the support
     * fragment manager.
     */
    @Override
    public void onAttach(Activity activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    /**
     * With resume set, every resume reloads. When permission was never granted on API 23 and up,
     * callLogState keeps its starting 1 and init runs a second time. Below API 23, resume stays
     * false and init runs once.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (resume) {
            init(myView);
        }

        if (callLogState > 0) init(myView);
    }

    /**
     * The icon order must match the order of addFragment calls in setupViewPager: all, outgoing,
     * incoming, missed.
     */
    private void setupTabIcons() {

        int[] imageResId = {
                R.mipmap.phone_call_all,
                R.mipmap.phone_call_out,
                R.mipmap.phone_call_in,
                R.mipmap.phone_call_missed
        };

        tabs.getTabAt(0).setIcon(imageResId[0]);
        tabs.getTabAt(1).setIcon(imageResId[1]);
        tabs.getTabAt(2).setIcon(imageResId[2]);
        tabs.getTabAt(3).setIcon(imageResId[3]);
    }

    /**
     * Creates a new adapter each time with four pages whose bundles carry the current CallsList
     * holders under the key "list"; positions 0 to 3 are all, outgoing, incoming and missed.
     */
    public void setupViewPager(ViewPager viewPager) {

        adapter = new HistoryPagerAdapter(myContext.getSupportFragmentManager());

        fragment = new CallHistoryBaseFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("list", callList);
        // set Fragmentclass Arguments
        fragment.setArguments(bundle);

        adapter.addFragment(fragment);

        // 'Out' Fragment

        fragment = new CallHistoryBaseFragment();

        Bundle bundleOut = new Bundle();
        bundleOut.putParcelable("list", callListOut);
        // set Fragmentclass Arguments
        fragment.setArguments(bundleOut);

        adapter.addFragment(fragment);

        // 'In' Fragment

        fragment = new CallHistoryBaseFragment();

        Bundle bundleIn = new Bundle();
        bundleIn.putParcelable("list", callListIn);
        // set Fragmentclass Arguments
        fragment.setArguments(bundleIn);

        adapter.addFragment(fragment);

        //  'Missed' Fragment

        fragment = new CallHistoryBaseFragment();

        Bundle bundleMiss = new Bundle();
        bundleMiss.putParcelable("list", callListMiss);
        // set Fragmentclass Arguments
        fragment.setArguments(bundleMiss);

        adapter.addFragment(fragment);

        viewPager.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    /**
     * Serves the fragments in the order they were added; getCount is fixed at 4, so exactly four
     * fragments must be added before the adapter is used.
     */
    public static class HistoryPagerAdapter extends FragmentStatePagerAdapter {

        private final List<android.support.v4.app.Fragment> mFragmentList = new ArrayList<>();

        android.support.v4.app.Fragment fragment;

        public HistoryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

        }

        private String getFragmentTag(int position) {
            return "android:switcher:" + R.id.pager + ":" + position;
        }

        public void addFragment(android.support.v4.app.Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

    }

    //***********************************************   Call List   *************************************************//

    public void getCalls() {

        // Clears and reallocates every list, queries the call log, resolves names and photo uris
        // row by row, splits rows by type, then groups each list by day and stores the result in
        // the four holders.
        callHistory = new ArrayList<>();
        callHistoryIn = new ArrayList<>();
        callHistoryOut = new ArrayList<>();
        callHistoryMiss = new ArrayList<>();

        if (arrayOfUsers != null) arrayOfUsers.clear();
        arrayOfUsers = new ArrayList<>();

        if (arrayOfUsersIn != null) arrayOfUsersIn.clear();
        arrayOfUsersIn = new ArrayList<>();

        if (arrayOfUsersOut != null) arrayOfUsersOut.clear();
        arrayOfUsersOut = new ArrayList<>();

        if (arrayOfUsersMiss != null) arrayOfUsersMiss.clear();
        arrayOfUsersMiss = new ArrayList<>();

        // Only these columns are read; each is fetched below by column index.
        String[] projection = new String[]{
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.CACHED_NUMBER_LABEL,
                CallLog.Calls.CACHED_NUMBER_TYPE,
        };

        ContentResolver cr = getActivity().getContentResolver();
        Uri contacts = CallLog.Calls.CONTENT_URI;

        // Without READ_CALL_LOG this returns before querying, and the holders keep their earlier
        // histories.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // newest 100 entries only
        Cursor managedCursor = cr.query(contacts, projection, null, null, "_ID DESC limit 100");

        if (android.os.Build.VERSION.SDK_INT >= 23) {

            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        arrayOfUsers = new ArrayList<>();

        arrayOfUsersMiss = new ArrayList<>();
        arrayOfUsersOut = new ArrayList<>();
        arrayOfUsersIn = new ArrayList<>();

        // An empty cursor is closed without any rows being added, so every list groups to an empty
        // history.
        if ((managedCursor != null) && managedCursor.getCount() > 0) {
            while (managedCursor.moveToNext()) {

                try {

                    long mId = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls._ID));
                    long mDate = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DATE));
                    long mDuration = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION));
                    int mType = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
                    String mNumber = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
                    String mName = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String mCachedNumberLabel = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
                    int mCachedNumberType = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));

                    Log.d(LOG_TAG, "Date now:" + (new Date().getTime()) + " date:" + (new Date(mDate)).toString() + "(" + mDate + ") \n" +
                            "number: " + mNumber + " duration: " + mDuration + " type: " + mType + "\n" +
                            "cached_name: " + mName + " cached_number: " + mCachedNumberLabel + " cached_number_type: " + mCachedNumberType + " prevId: "
                            , 10);

                    ContactInfo callInfo = new ContactInfo();

                    // Stores the row id, number, cached name, date, duration and type; the -1 and
                    // empty-string arguments are fixed for every row.
                    callInfo.Set(mId, -1, mNumber, mName, "", mDate, mDuration, mType);

                    Log.d(LOG_TAG, "current cached_name: " + mName, 10);
                    Log.d(LOG_TAG, "current cacheNameEmpty: " + cacheNameEmpty, 10);
                    Log.d(LOG_TAG, "current beforeFirstName: " + beforeFirstName, 10);

                    // This test is true whenever mName is non-null, including an empty string, so
                    // the first such row ends the lookup-everything phase.
                    if (!TextUtils.isEmpty(mName) || (mName != null)) {
                        if (beforeFirstName) {
                            cacheNameEmpty = false;
                            beforeFirstName = false;
                            Log.d(LOG_TAG, "current cached_name not null", 10);

                        }
                    }

                    // Trace for names null, A, B, null, C: row 0 is looked up because
                    // cacheNameEmpty is still true, rows 1 and 2 are not, row 3 raises the count
                    // to 1, and rows 3 and 4 are looked up.
                    if (!beforeFirstName && (mName == null)) {
                        unnamedCallCount++;
                    }

                    // A name found here replaces the cached name only when it is non-empty.
                    if (cacheNameEmpty || unnamedCallCount > 0) {
                        String name = "";

                        Log.d(LOG_TAG, "search for number " + mNumber, 10);

                        // A cached "no" yields an empty name without querying; an empty cached
                        // value counts as missing, so that number is queried again.
                        if (!TextUtils.isEmpty(mapName.get(mNumber))) {
                            if (mapName.get(mNumber).equals("no")) {
                                name = "";
                            } else {
                                name = mapName.get(mNumber);
                            }
                        } else {
                            // The result is cached before "no" is turned into an empty name, so
                            // later rows with this number skip the query.
                            name = getContactNameFromNumber(mNumber);
                            mapName.put(mNumber, name);

                            if (name.equals("no")) {
                                name = "";
                            } else {
                                Log.d(LOG_TAG, "name:" + name, 10);
                            }
                        }

                        Log.d(LOG_TAG, "name cached_name:" + name, 10);
                        if (!TextUtils.isEmpty(name))
                            callInfo.name = name;
                    }

                    String uri = "";

                    // Numbers equal to "0000000" skip the photo lookup and keep an empty uri.
                    if (Constants.USE_PHOTO) {
                        if (!mNumber.equals("0000000")) {
                            if ((mapUri.get(mNumber) != null)) {
                                uri = mapUri.get(mNumber);
                            } else {
                                uri = "";

                                // get() makes this thread wait for the background lookup, so each
                                // new number's photo is resolved before the row is added.
                                Uri pUri = new UpdateCallLogsListTask(getActivity(), mNumber).execute().get();

                                if (pUri != null) {
                                    // Removes "/photo" from the contacts/<id>/photo uri built by
                                    // getPhotoUri, leaving the contact's own uri.
                                    uri = pUri.toString().replace("/photo", "");

                                    if (mNumber.equals("554")) {
                                        Log.d(LOG_TAG, "uri photo 554 " + pUri);
                                    }
                                }

                                // The empty string is cached too when no photo was found.
                                mapUri.put(mNumber, uri);
                            }
                        }
                    }

                    ContactListInfo user = new ContactListInfo(callInfo, uri, false);

                    arrayOfUsers.add(user);

                    // Missed and outgoing rows get their own lists; any other type value is
                    // counted as incoming. Every row also goes into the all list.
                    if (mType == CallLog.Calls.MISSED_TYPE) {
                        arrayOfUsersMiss.add(user);
                    } else if (mType == CallLog.Calls.OUTGOING_TYPE) {
                        arrayOfUsersOut.add(user);
                    } else {
                        arrayOfUsersIn.add(user);
                    }
                } catch (Exception e) {
                    // A row that throws is logged and skipped, and the loop goes on with the next
                    // row.
                    Log.e(LOG_TAG, "Cursor.moveToNext(); E: " + e.getMessage(), 1);
                }
            }

            try {
                managedCursor.close();
                Log.d(LOG_TAG, "Cursorclose in if ", 10);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cursor.moveToNext(); Exception E: " + e.getMessage(), 1);
            }

        } else if (managedCursor != null) {
            managedCursor.close();
        }

        callHistory = new ArrayList<>();
        callHistoryIn = new ArrayList<>();
        callHistoryOut = new ArrayList<>();
        callHistoryMiss = new ArrayList<>();

        // Each call rebuilds the shared group lists, so the four histories are built one after
        // another.
        callHistory = getCallListHistory(arrayOfUsers);
        Log.d(LOG_TAG, "arrayOfUsers : " + arrayOfUsers.size(), 1);

        callHistoryIn = getCallListHistory(arrayOfUsersIn);
        Log.d(LOG_TAG, "callHistoryIn : " + arrayOfUsersIn.size(), 1);

        callHistoryOut = getCallListHistory(arrayOfUsersOut);
        Log.d(LOG_TAG, "arrayOfUsersOut : " + arrayOfUsersOut.size(), 1);

        callHistoryMiss = getCallListHistory(arrayOfUsersMiss);

        // The holders were created in init and are read by setupViewPager, so these assignments
        // must come before the pager is built.
        callList.callListHistories = callHistory;
        callListIn.callListHistories = callHistoryIn;
        callListOut.callListHistories = callHistoryOut;
        callListMiss.callListHistories = callHistoryMiss;

        Log.d(LOG_TAG, "arrayOfUsersMiss : " + arrayOfUsersMiss.size(), 1);
    }

    /**
     * Formats the timestamp as dd/MM/yyyy in the device time zone. When it equals the formatted
     * date for a day offset of -1 it becomes the yesterday string, and when it equals the date for
     * offset 0 it becomes the today string.
     */
    public String formatDate(long dateStamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String dateString = formatter.format(dateStamp);

        if (dateString.equalsIgnoreCase(getYesterdayDateString(-1))) {
            dateString = getString(R.string.yesterday);
        } else if (dateString.equalsIgnoreCase(getYesterdayDateString(0))) {
            dateString = getString(R.string.today);
        }

        return dateString;
    }

    /**
     * Returns the current time shifted by the given number of days: 0 gives now, and -1 gives the
     * same time one day earlier.
     */
    private Date yesterday(int day) {

        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, day);

        return cal.getTime();
    }

    private String getYesterdayDateString(int day) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        return dateFormat.format(yesterday(day));
    }

    /**
     * Returns the first display name from the phone lookup, or "no" when the lookup ran but found
     * no name. It returns an empty string when the encoded number is empty, and on an exception it
     * returns whatever name held, normally empty.
     */
    private String getContactNameFromNumber(String contactNum) {
        String name = "";
        String phoneNumber = contactNum;

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        if (CrmData.isDebugMode()) Log.d(LOG_TAG, "uri:" + uri, 4);

        // Strips the lookup prefix to test whether any encoded number follows it; with nothing
        // left, no query is made.
        if (!TextUtils.isEmpty(uri.toString().replace("content://com.android.contacts/phone_lookup/", ""))) {
            try {
                Cursor cursor = getActivity().getContentResolver().query(uri,
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                        null,
                        null,
                        null);

                // Only the first matching contact's name is used.
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }

                try {
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (CrmData.isDebugMode())
                        Log.d(LOG_TAG, "Cursorclose num search if ", 10);

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cursor.moveToNext(); Exception E: " + e.getMessage(), 1);
                }

                Log.d(LOG_TAG, "name:" + name, 10);

                // Turns an empty result into the "no" marker that getCalls caches.
                if (TextUtils.isEmpty(name)) {
                    name = "no";
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Cursor.moveToNext(); Exception E2 : " + e.getMessage(), 1);
            }
        }

        return name;
    }

    /**
     * Resolves a number's contact photo uri on a background thread; getCalls waits for its result.
     */
    private class UpdateCallLogsListTask extends AsyncTask<Void, Void, Uri> {
        android.content.Context context;
        String num;

        UpdateCallLogsListTask(Context context, String num) {
            this.context = context;
            this.num = num;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            try {
                // Clears ErrorLog before each lookup, so an error recorded here belongs to this
                // number.
                ErrorLog.clear();
                int contactID = getContactIDFromNumber(num, context);
                return getPhotoUri(contactID);

            } catch (Exception e) {

                final String error = e.getLocalizedMessage();

                Log.e(LOG_TAG, "UpdateContactInfoTask->doInBackground; E: " + error);

                // Records the message only when no error is already set and the message is
                // non-empty; the task then returns null, which getCalls treats as no photo.
                if (!ErrorLog.isError() && !TextUtils.isEmpty(error)) {
                    ErrorLog.set(0, error, "");
                }

                return null;
            }
        }
    }

    /**
     * Returns the _ID of the last row the phone lookup yields, or -1 when there are no rows.
     */
    public static int getContactIDFromNumber(String contactNumber, Context context) {
        String UriContactNumber = Uri.encode(contactNumber);
        int phoneContactID = -1;
        Cursor contactLookupCursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, UriContactNumber),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        while (contactLookupCursor.moveToNext()) {
            phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        }
        contactLookupCursor.close();

        return phoneContactID;
    }

    /**
     * Groups contactsList by day label and pairs group i with label i; groups keep the order in
     * which each label first appears. Example: rows from today, today and yesterday give a today
     * group of two rows, then a yesterday group of one row.
     */
    List<CallListHistory> getCallListHistory(List<ContactListInfo> contactsList) {

        mGroupsArray = new ArrayList<>();
        mGroupNames = new ArrayList<>();

        List<CallListHistory> eventData = new ArrayList<>();

        getter(contactsList);

        // Group names and group arrays were appended together in getChildByType, so the indexes
        // line up.
        for (int i = 0; i < mGroupNames.size(); i++) {
            eventData.add(new CallListHistory(mGroupsArray.get(i), mGroupNames.get(i)));
        }

        return eventData;
    }

    /**
     * Fills mGroupsArray and mGroupNames as a side effect; the return value is always null.
     */
    private List<ContactListInfo> getter(List<ContactListInfo> mArrayContacts) {

        if (mGroupsArray == null) {
            mGroupsArray = new ArrayList<>();
        }

        if (mGroupNames == null) {
            mGroupNames = new ArrayList<>();
        }

        // Clearing keeps groups from an earlier list out of this one.
        mGroupsArray.clear();
        mGroupNames.clear();

        if ((mArrayContacts != null) && mArrayContacts.size() > 0) {
            for (int i = 0; i < mArrayContacts.size(); i++) {
                ContactListInfo entity = mArrayContacts.get(i);
                getChildByType(formatDate(entity.contactInfo.date)).add(entity);
            }
        }

        return null;
    }

    /**
     * Returns the existing group for the label, or appends a new empty group and its label at the
     * same index.
     */
    private ArrayList<ContactListInfo> getChildByType(String type) {

        SimpleDateFormat formatteryyyyMMdd = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        // A linear search over the labels; -1 means the label is new.
        int groupNum = getGroupArrayNumByType(type);
        if (groupNum >= 0) {
            return mGroupsArray.get(groupNum);
        } else {
            ArrayList<ContactListInfo> child = new ArrayList<>();
            mGroupNames.add(type);
            mGroupsArray.add(child);
            return child;
        }
    }

    /**
     * Returns the index of the first label equal to type, or -1 when there is none or the list is
     * null.
     */
    private int getGroupArrayNumByType(String type) {

        if (mGroupNames == null) {
            return -1;
        }

        for (int i = 0; i < mGroupNames.size(); i++) {
            if (mGroupNames.get(i).equals(type)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Checks the Data table for a photo row of the contact and, if one exists, returns the
     * contact's photo uri; otherwise it returns null.
     */
    public Uri getPhotoUri(int _id) {
        Cursor cur = null;

        // Ids of 0 or less, including the -1 from getContactIDFromNumber, return null without a
        // query.
        if (_id > 0) {
            try {
                cur = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + "=" + _id + " AND "
                                + ContactsContract.Data.MIMETYPE + "='" +
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
                // A null cursor or one with no rows means the contact has no photo.
                if (cur != null) {
                    if (!cur.moveToFirst()) {
                        return null; // no photo
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            // This uri is built from the id only after the cursor was closed in the finally block.
            Uri person = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, _id);

            return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        }

        return null;
    }
}
