/*
 * Shows the device call log as four tabbed lists (all, outgoing, incoming, missed), split into day
 * sections, and fills each entry with a contact name and photo URI looked up from the contacts
 * provider. A CursorLoader reads the newest 100 call-log rows. onLoadFinished then resolves names
 * through getContactNameFromNumber and photos through a blocking UpdateCallLogsListTask, files
 * each row by call type, and groups every list by day through getCallListHistory, getter and
 * getChildByType. The grouped sections go into four CallsList holders, which become the "list"
 * argument of four CallHistoryBaseFragment pages in a HistoryPagerAdapter. Lookups are memoized
 * per number in mapName and mapUri, and the grouping helpers share the mGroupsArray and
 * mGroupNames fields, so grouping calls must run one at a time.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The loader callbacks receive a Cursor over CallLog.Calls. onAttach must run before onCreateView
 * because onCreateView reads myContext.
 */
public class CallHistoryLoaderFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = "CallHistoryLoaderFragment";
    HistoryPagerAdapter adapter;
    private FragmentActivity myContext;
    Fragment fragment;
    View myView;
    TabLayout tabs;
    /**
     * Holders for each tab's grouped sections. init creates them, while onLoadFinished and
     * getCalls only replace their callListHistories, so the pages keep receiving the same holder
     * objects.
     */
    CallsList callList, callListIn, callListOut, callListMiss ;
    ViewPager pager;
    /**
     * Name-lookup state carried from row to row: cacheNameEmpty and beforeFirstName stay true
     * until a row with a non-null cached name appears, and missingNameCount counts later rows
     * whose cached name is null. init resets all three but onLoadFinished does not, so they also
     * carry over between reloads of the same view.
     */
    boolean cacheNameEmpty = true;
    int missingNameCount;

    boolean beforeFirstName = true;
    /**
     * Per-number memo of contact-name lookups; the value "no" marks a number that was looked up
     * and matched no display name.
     */
    HashMap<String, String> mapName = new HashMap<>();
    /**
     * Per-number memo of contact URIs derived from photo URIs. An empty string marks a number
     * already checked that has no photo, so it is not queried again. init does not reset this map.
     */
    Map<String, String> mapUri = new HashMap<>();
    List<CallListHistory> callHistory = new ArrayList<>();
    List<CallListHistory> callHistoryOut = new ArrayList<>();
    List<CallListHistory> callHistoryIn = new ArrayList<>();
    List<CallListHistory> callHistoryMiss = new ArrayList<>();
    /**
     * Flat per-tab lists built row by row before grouping; arrayOfUsers gets every row, and each
     * row also lands in exactly one of the other three.
     */
    ArrayList<ContactListInfo> arrayOfUsers = null,
            arrayOfUsersOut = null,
            arrayOfUsersIn = null,
            arrayOfUsersMiss = null;
    /**
     * Parallel lists filled by getter: mGroupNames.get(i) is the day label for the entries in
     * mGroupsArray.get(i).
     */
    ArrayList<ArrayList<ContactListInfo>> mGroupsArray = null;
    ArrayList<String> mGroupNames = null;
    public static CallHistoryLoaderFragment newInstance() {
        return new CallHistoryLoaderFragment();
    }
    /**
     * Inflates the view, resets state, then starts loader 0, whose callbacks fill the pager later.
     * The tabs are linked to the pager here, before it has an adapter.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.activity_call_history, container, false);
        tabs = myView.findViewById(R.id.tabs);
        pager = myView.findViewById(R.id.pager);
        // myContext is set in onAttach, which the fragment lifecycle calls before onCreateView.
        getActivity().setTitle(myContext.getString(R.string.call_history));
        init(myView);
        // If a loader with id 0 already exists, initLoader reuses it and may deliver its last
        // cursor to onLoadFinished again instead of querying anew.
        getLoaderManager().initLoader(0, null, this);
        tabs.setupWithViewPager(pager);
        return(myView);

    }

    /**
     * Resets all per-load state: the name-lookup flags, fresh CallsList holders, and empty flat
     * and grouped lists. mapUri is left as it is.
     */
    private void init(View view) {

        mapName = new HashMap<String, String>();
        cacheNameEmpty = true;
        beforeFirstName = true;
        missingNameCount = 0;

        callList = new CallsList(null);
        callListIn = new CallsList(null);
        callListOut = new CallsList(null);
        callListMiss = new CallsList(null);
        callHistory = new ArrayList<CallListHistory>();
        callHistoryIn = new ArrayList<>();
        callHistoryOut = new ArrayList<>();
        callHistoryMiss = new ArrayList<>();

        callHistory = new ArrayList<CallListHistory>();
        callHistoryIn = new ArrayList<>();
        callHistoryOut = new ArrayList<>();
        callHistoryMiss = new ArrayList<>();
        // Clearing before replacing also empties the old list object, so anything still holding it
        // sees it empty.
        if (arrayOfUsers != null) arrayOfUsers.clear();
        arrayOfUsers = new ArrayList<>();
        if (arrayOfUsersIn != null) arrayOfUsersIn.clear();
        arrayOfUsersIn = new ArrayList<>();
        if (arrayOfUsersOut != null) arrayOfUsersOut.clear();
        arrayOfUsersOut = new ArrayList<>();
        if (arrayOfUsersMiss != null) arrayOfUsersMiss.clear();
        arrayOfUsersMiss = new ArrayList<>();
    }

    /**
     * Stores the host as a FragmentActivity; the cast throws ClassCastException if the host is not
     * one.
     */
    @Override
    public void onAttach(Activity activity) {
        myContext=(FragmentActivity) activity;
        super.onAttach(activity);
    }
    /**
     * Gives each of the four tabs an icon in the adapter's page order: all, outgoing, incoming,
     * missed. The pager must already have its adapter so that getTabAt finds four tabs; a missing
     * tab would make setIcon throw.
     */
    private void setupTabIcons() {
        int tabIcons[] = new int[4];
        tabIcons[0] = R.mipmap.phone_call_all;
        tabIcons[1] = R.mipmap.phone_call_out;
        tabIcons[2] = R.mipmap.phone_call_in;
        tabIcons[3] = R.mipmap.phone_call_missed;
        tabs.getTabAt(0).setIcon(tabIcons[0]);
        tabs.getTabAt(1).setIcon(tabIcons[1]);
        tabs.getTabAt(2).setIcon(tabIcons[2]);
        tabs.getTabAt(3).setIcon(tabIcons[3]);
    }

    /**
     * Builds a four-page adapter from the current CallsList holders, in the order all, outgoing,
     * incoming, missed that setupTabIcons expects, and installs it on the given pager. These are
     * the same steps that end onLoadFinished.
     */
    public void setupViewPager(ViewPager viewPager) {
        adapter = new HistoryPagerAdapter(myContext.getSupportFragmentManager());

        fragment = new CallHistoryBaseFragment();

        Bundle allArgs = new Bundle();
        allArgs.putParcelable("list", callList);
        fragment.setArguments(allArgs);

        adapter.addFragment(fragment);

        fragment = new CallHistoryBaseFragment();

        Bundle outArgs = new Bundle();
        outArgs.putParcelable("list", callListOut);
        fragment.setArguments(outArgs);

        adapter.addFragment(fragment);

        fragment = new CallHistoryBaseFragment();

        Bundle inArgs = new Bundle();
        inArgs.putParcelable("list", callListIn);
        fragment.setArguments(inArgs);

        adapter.addFragment(fragment);

        fragment = new CallHistoryBaseFragment();

        Bundle missedArgs = new Bundle();
        missedArgs.putParcelable("list", callListMiss);
        fragment.setArguments(missedArgs);

        adapter.addFragment(fragment);

        viewPager.setAdapter(adapter);

        adapter.notifyDataSetChanged();

    }

    /**
     * Serves a fixed list of pre-built pages. getCount always reports 4, so exactly four fragments
     * must be added before the adapter goes on a pager, or getItem throws
     * IndexOutOfBoundsException for the missing positions.
     */
    public static class HistoryPagerAdapter extends FragmentStatePagerAdapter {

        Fragment fragment;
        private final List<Fragment> mFragmentList = new ArrayList<>();
        public HistoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * Builds the tag string "android:switcher:<pager id>:<position>" for a page position.
         */
        private String getFragmentTag(int position) {
            return "android:switcher:" + R.id.pager + ":" + position;
        }
        /**
         * Pages keep the order in which they are added: position i returns the i-th added
         * fragment.
         */
        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }
        /**
         * Returns the pre-built fragment instead of creating one, so every request for a position
         * yields the same instance.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }
        @Override
        public int getCount() {
            return 4;
        }


        /**
         * No titles are given, so the tabs show only the icons set by setupTabIcons.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Requests the newest 100 call-log rows. The limit is appended to the sort-order string, so
     * the provider's query orders by _ID descending and stops after 100 rows. On API 23 and later,
     * READ_CALL_LOG and WRITE_EXTERNAL_STORAGE must both already be granted; otherwise both are
     * requested with request code 1 and no loader is returned.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
                CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE};

        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
                return new CursorLoader(getActivity(), android.provider.CallLog.Calls.CONTENT_URI, projection, null, null,
                        "_ID DESC limit " + 100);
            else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return null;
            }
        } else {
            // Below API 23 permissions are granted at install time, so the loader is created
            // without a check.
            return new CursorLoader(getActivity(), android.provider.CallLog.Calls.CONTENT_URI, projection, null, null,
                    "_ID DESC limit " + 100);
        }
    }
    /**
     * Rebuilds the four tabs from the loaded cursor. Each row becomes a ContactListInfo with a
     * resolved name and photo URI and is filed by call type. Every list is then grouped by day,
     * and a fresh adapter with four new pages replaces the pager's adapter. Nothing is shown when
     * the cursor has no rows, and a row that throws is logged and left out on its own.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        callHistory = new ArrayList<CallListHistory>();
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

        // Only READ_CALL_LOG is checked again here; without it the lists stay empty and the
        // permission is requested once more with request code 1.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_CALL_LOG},
                        1);
                return;

            }
        }

        arrayOfUsers = new ArrayList<>();
        arrayOfUsersMiss = new ArrayList<>();
        arrayOfUsersOut = new ArrayList<>();
        arrayOfUsersIn = new ArrayList<>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try {

                    long prevID = cursor.getLong( cursor.getColumnIndex(CallLog.Calls._ID) );
                    long date = cursor.getLong( cursor.getColumnIndex( CallLog.Calls.DATE ) );
                    long duration = cursor.getLong( cursor.getColumnIndex( CallLog.Calls.DURATION) );
                    int type = cursor.getInt( cursor.getColumnIndex( CallLog.Calls.TYPE ) );
                    String phoneNumber = cursor.getString( cursor.getColumnIndex( CallLog.Calls.NUMBER ));
                    String cached_name = cursor.getString(cursor.getColumnIndex( CallLog.Calls.CACHED_NAME ));
                    String cached_number = cursor.getString(cursor.getColumnIndex( CallLog.Calls.CACHED_NUMBER_LABEL));
                    int cached_number_type = cursor.getInt(cursor.getColumnIndex( CallLog.Calls.CACHED_NUMBER_TYPE));

                    Log.d(LOG_TAG, "Date now:" + new Date().getTime() + " date:" + new Date(date).toString() +
                            "(" + date + ")" + " \nnumber: " + phoneNumber + " duration: " + duration + " type: " + type +
                            "\ncached_name: " + cached_name + " cached_number: " + cached_number +
                            " cached_number_type: " + cached_number_type + " prevId: ", 4);

                    ContactInfo contactInfo = new ContactInfo();
                    // Rows with no number, or a number starting with "-", get the placeholder
                    // "0000000" and the localized unknown-number label; the name and photo lookups
                    // below skip this placeholder.
                    if (TextUtils.isEmpty(phoneNumber) || phoneNumber.startsWith("-")) {
                        phoneNumber = "0000000";
                        cached_name = getString(R.string.uknown_number);
                    }
                    // contactInfo is built from the row's values here; its name field is
                    // overwritten below only when a lookup yields a non-empty name.
                    contactInfo.Set(prevID, -1, phoneNumber, cached_name, "", date, duration, type);

                    Log.d(LOG_TAG, "current phoneNumber: " + phoneNumber, 10);
                    Log.d(LOG_TAG, "current cached_name: " + cached_name, 10);
                    Log.d(LOG_TAG, "current cacheNameEmpty: " + cacheNameEmpty, 10);
                    Log.d(LOG_TAG, "current beforeFirstName: " + beforeFirstName, 10);

                    if (!phoneNumber.equals("0000000")) {
                        // The test holds for any non-null cached_name, empty ones included,
                        // because TextUtils.isEmpty is true for null. The first such row ends the
                        // no-cached-names phase until init runs again.
                        if ((!TextUtils.isEmpty(cached_name) || cached_name != null) && beforeFirstName) {
                            cacheNameEmpty = false;
                            beforeFirstName = false;

                            Log.d(LOG_TAG, "current cached_name not null", 10);
                        }

                        if (!beforeFirstName && cached_name == null)
                            missingNameCount++;

                        // Lookups run while no cached name has been seen, or once any row after
                        // the first named one lacked a cached name. Example with cached names
                        // null, "Ann", null, "Bob": row 1 is looked up because cacheNameEmpty is
                        // still true. Row 2 is not, because the flags are cleared and the count is
                        // 0. Row 3 raises missingNameCount to 1 and is looked up. Row 4 is looked
                        // up too, although it has a name, because the count never decreases.
                        if (cacheNameEmpty || missingNameCount > 0) {
                            String name;

                            Log.d(LOG_TAG, "search for number " + phoneNumber, 10);

                            // A memoized non-empty value is reused, and "no" becomes an empty
                            // name. An empty memo value counts as absent, so that number is
                            // queried again.
                            if (!TextUtils.isEmpty(mapName.get(phoneNumber))) {
                                if (mapName.get(phoneNumber).equals("no"))
                                    name = "";
                                else{
                                    name = mapName.get(phoneNumber);
                                }
                            } else {
                                // The result is stored before "no" turns into "", so the memo also
                                // remembers lookups that found nothing.
                                name = getContactNameFromNumber(phoneNumber);
                                mapName.put(phoneNumber, name);
                                if (name.equals("no"))
                                    name = "";
                                else
                                    Log.d(LOG_TAG, "name:" + name, 10);
                            }

                            Log.d(LOG_TAG, "name cached_name:" + name, 10);
                            // An empty name leaves the name from the call log in place.
                            if (!TextUtils.isEmpty(name))
                                contactInfo.name = name;

                        }
                    }


                    Uri uri;
                    String u = "";
                    // Photos are looked up only when Constants.USE_PHOTO is set and the number is
                    // real; otherwise u stays "" and the entry has no image URI.
                    if (Constants.USE_PHOTO && !phoneNumber.equals("0000000")) {

                        if(mapUri.get(phoneNumber) != null) {
                            u = mapUri.get(phoneNumber);
                        }else {
                            // execute().get() blocks the calling thread, which is the main thread
                            // for loader callbacks, until the background lookup ends. Each
                            // uncached number therefore costs two provider queries before the next
                            // row is read. InterruptedException or ExecutionException from get()
                            // falls into the per-row catch.
                            uri = new UpdateCallLogsListTask(getActivity(), phoneNumber).execute().get();

                            u = "";
                            if (uri != null) {
                                String temp = uri.toString();
                                // getPhotoUri returns the contact URI with the photo directory
                                // appended; removing "/photo" leaves the contact's own URI. For
                                // example, .../contacts/42/photo becomes .../contacts/42.
                                temp = temp.replace("/photo", "");
                                u = temp;

                                if (phoneNumber.equals("554"))
                                    Log.d(LOG_TAG, "uri photo 554 " + uri);
                            }
                            // Empty results are cached as well, so a number without a photo is not
                            // looked up again.
                            mapUri.put(phoneNumber, u);

                        }
                     }

                    ContactListInfo plainDataInfo = new ContactListInfo(contactInfo, u, false);

                    arrayOfUsers.add(plainDataInfo);


                    // Any type that is neither missed nor outgoing, such as incoming, rejected or
                    // voicemail, goes to the incoming tab.
                    if(type == android.provider.CallLog.Calls.MISSED_TYPE)
                        arrayOfUsersMiss.add(plainDataInfo);
                    else if (type == android.provider.CallLog.Calls.OUTGOING_TYPE)
                        arrayOfUsersOut.add(plainDataInfo);
                    else
                        arrayOfUsersIn.add(plainDataInfo);

                }
                catch (Exception e) {
                    Log.e(LOG_TAG,"Cursor.moveToNext(); E: "+e.getMessage(), 1);
                }
            } // while

            // Each getCallListHistory call replaces mGroupsArray and mGroupNames, so the four
            // calls must stay sequential. The section lists they return keep their own group lists
            // afterwards.
            callHistory = new ArrayList<CallListHistory>();
            callHistoryIn = new ArrayList<>();
            callHistoryOut = new ArrayList<>();
            callHistoryMiss = new ArrayList<>();
            callHistory =getCallListHistory(arrayOfUsers);
            Log.e(LOG_TAG, "arrayOfUsers : " + arrayOfUsers.size(), 1);

            callHistoryIn = getCallListHistory(arrayOfUsersIn);
            Log.e(LOG_TAG, "callHistoryIn : " + arrayOfUsersIn.size(), 1);

            callHistoryOut = getCallListHistory(arrayOfUsersOut);
            Log.e(LOG_TAG, "arrayOfUsersOut : " + arrayOfUsersOut.size(), 1);

            callHistoryMiss = getCallListHistory(arrayOfUsersMiss);

            // Assigning into the existing holders keeps them the same objects that the pages
            // receive below.
            callList.callListHistories = callHistory;
            callListIn.callListHistories = callHistoryIn;
            callListOut.callListHistories = callHistoryOut;
            callListMiss.callListHistories = callHistoryMiss;

            Log.e(LOG_TAG, "arrayOfUsersMiss : " + arrayOfUsersMiss.size(), 1);

            // Every load replaces the adapter with four new page fragments; the page order all,
            // outgoing, incoming, missed must match setupTabIcons.
            adapter = new HistoryPagerAdapter(myContext.getSupportFragmentManager());

            fragment = new CallHistoryBaseFragment();

            Bundle allArgs = new Bundle();
            allArgs.putParcelable("list", callList);
            fragment.setArguments(allArgs);

            adapter.addFragment(fragment);

            fragment = new CallHistoryBaseFragment();

            Bundle outArgs = new Bundle();
            outArgs.putParcelable("list", callListOut);
            fragment.setArguments(outArgs);

            adapter.addFragment(fragment);

            fragment = new CallHistoryBaseFragment();

            Bundle inArgs = new Bundle();
            inArgs.putParcelable("list", callListIn);
            fragment.setArguments(inArgs);

            adapter.addFragment(fragment);

            fragment = new CallHistoryBaseFragment();

            Bundle missedArgs = new Bundle();
            missedArgs.putParcelable("list", callListMiss);
            fragment.setArguments(missedArgs);

            adapter.addFragment(fragment);

            pager.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            // Icons are set last, after the pager has its adapter, so all four tabs exist.
            setupTabIcons();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
    /**
     * Synchronous variant that reads the newest 5 call-log rows on the calling thread and
     * refreshes the four CallsList holders without touching the pager. It needs init to have
     * created the holders and an attached activity. Unlike onLoadFinished, it substitutes no
     * placeholder for empty numbers and looks up photos whatever the value of Constants.USE_PHOTO.
     */
    public void getCalls (){
        callHistory = new ArrayList<>();
        callHistoryIn = new ArrayList<>();
        callHistoryOut = new ArrayList<>();
        callHistoryMiss = new ArrayList<>();

        if (arrayOfUsers != null)
            arrayOfUsers.clear();
        arrayOfUsers = new ArrayList<>();
        if (arrayOfUsersIn != null)
            arrayOfUsersIn.clear();
        arrayOfUsersIn = new ArrayList<>();
        if (arrayOfUsersOut != null)
            arrayOfUsersOut.clear();
        arrayOfUsersOut = new ArrayList<>();
        if (arrayOfUsersMiss != null)
            arrayOfUsersMiss.clear();
        arrayOfUsersMiss = new ArrayList<>();

        String[] projection = new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
                CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE};
        Cursor cursor = getActivity().getContentResolver().query( CallLog.Calls.CONTENT_URI, projection,
                null ,null,"_ID DESC limit "+5);

        // On API 23 and later without READ_CALL_LOG it returns after the reset above, leaving the
        // holders' previous sections as they were.
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                      != PackageManager.PERMISSION_GRANTED)
              return;

        arrayOfUsers = new ArrayList<>();
        arrayOfUsersMiss = new ArrayList<>();
        arrayOfUsersOut = new ArrayList<>();
        arrayOfUsersIn = new ArrayList<>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try {
                    long prevID = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));

                    long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    String cached_name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String cached_number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
                    int cached_number_type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));

                    Log.d(LOG_TAG, "Date now:" + new Date().getTime() + " date:" + new Date(date).toString() +
                            "(" + date + ")" + " \nnumber: " + phoneNumber + " duration: " + duration + " type: " + type +
                            "\ncached_name: " + cached_name + " cached_number: " + cached_number +
                            " cached_number_type: " + cached_number_type + " prevId: ", 4);


                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.Set(prevID, -1, phoneNumber, cached_name, "", date, duration, type);


                    Log.d(LOG_TAG, "current cached_name: " + cached_name, 10);
                    Log.d(LOG_TAG, "current cacheNameEmpty: " + cacheNameEmpty, 10);
                    Log.d(LOG_TAG, "current beforeFirstName: " + beforeFirstName, 10);

                    // Same phase logic as in onLoadFinished, written here as a nested test.
                    if (!TextUtils.isEmpty(cached_name) || cached_name != null) {
                        if (beforeFirstName) {
                            cacheNameEmpty = false;
                            beforeFirstName = false;
                            Log.d(LOG_TAG, "current cached_name not null", 10);
                        }
                    }

                    if (!beforeFirstName && cached_name == null)
                        missingNameCount++;

                    if (cacheNameEmpty || missingNameCount > 0) {
                        String name ;

                        Log.d(LOG_TAG, "search for number " + phoneNumber, 10);

                        if (!TextUtils.isEmpty(mapName.get(phoneNumber))) {
                            if (mapName.get(phoneNumber).equals("no"))
                                name =  "";
                            else {
                                name = mapName.get(phoneNumber);
                            }
                        } else {
                            name = getContactNameFromNumber(phoneNumber);
                            mapName.put(phoneNumber, name);
                            if (name.equals("no"))
                                name = "";
                            else
                                Log.d(LOG_TAG, "name:" + name, 10);
                        }
                        Log.d(LOG_TAG, "name cached_name:" + name, 10);
                    }
                    // An entry cached as "" by an earlier miss is non-null and counts as a hit.
                    String temp_uri = mapUri.get(phoneNumber);
                    String u ="";

                    if(temp_uri != null) {
                        u = mapUri.get(phoneNumber);
                    }else {
                        // Blocks until the background lookup finishes, as in onLoadFinished.
                        Uri uri = new UpdateCallLogsListTask(getActivity(), phoneNumber).execute().get();

                        u = "";
                        if (uri != null) {
                            String temp = uri.toString();
                            temp = temp.replace("/photo", "");
                            u = temp;

                            if (phoneNumber.equals("554"))
                                Log.d(LOG_TAG, "uri photo 554 " + uri);
                        }
                        mapUri.put(phoneNumber, u);

                    }

                    ContactListInfo plainDataInfo = new ContactListInfo(contactInfo, u, false);
                    arrayOfUsers.add(plainDataInfo);

                    if(type == android.provider.CallLog.Calls.MISSED_TYPE)
                        arrayOfUsersMiss.add(plainDataInfo);
                    else if (type == android.provider.CallLog.Calls.OUTGOING_TYPE)
                        arrayOfUsersOut.add(plainDataInfo);
                    else
                        arrayOfUsersIn.add(plainDataInfo);

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cursor.moveToNext(); E: " + e.getMessage(), 1);
                }
            } // while
        }
        // The cursor is closed after all rows are read; an error while closing is only logged.
        if(cursor != null) {

            try {
                cursor.close();
            }
            catch(Exception e) {
                Log.e(LOG_TAG,"Cursor.moveToNext(); Exception E: "+e.getMessage(), 1);
            }
        }

        // Grouping and assignment mirror the end of onLoadFinished; with no rows, all four holders
        // receive empty section lists.
        callHistory = new ArrayList<>();
        callHistoryIn = new ArrayList<>();
        callHistoryOut = new ArrayList<>();
        callHistoryMiss = new ArrayList<>();
        callHistory =getCallListHistory(arrayOfUsers);
        Log.e(LOG_TAG, "arrayOfUsers : " + arrayOfUsers.size(), 1);

        callHistoryIn = getCallListHistory(arrayOfUsersIn);
        Log.e(LOG_TAG, "callHistoryIn : " + arrayOfUsersIn.size(), 1);

        callHistoryOut = getCallListHistory(arrayOfUsersOut);
        Log.e(LOG_TAG, "arrayOfUsersOut : " + arrayOfUsersOut.size(), 1);

        callHistoryMiss = getCallListHistory(arrayOfUsersMiss);

        callList.callListHistories = callHistory;
        callListIn.callListHistories = callHistoryIn;
        callListOut.callListHistories = callHistoryOut;
        callListMiss.callListHistories = callHistoryMiss;

        Log.e(LOG_TAG, "arrayOfUsersMiss : " + arrayOfUsersMiss.size(), 1);
    }

    /**
     * Looks up one number's photo URI on a background thread: first the contact ID through
     * PhoneLookup, then getPhotoUri. As an inner class it reaches the fragment's getActivity()
     * inside getPhotoUri, so the fragment must still be attached while it runs. Callers wait for
     * it with get().
     */
    private class UpdateCallLogsListTask extends AsyncTask<Void, Void, Uri> {
        Context context;
        String num;

        UpdateCallLogsListTask(Context context, String num)
        {
            this.context=context;
            this.num = num;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            Uri uri=null;
            try {
                // ErrorLog is cleared at the start of each lookup, so after a failure it reflects
                // only this lookup.
                ErrorLog.clear();

                // The ID -1 for an unknown number makes getPhotoUri return null without a query.
                final int contactID = getContactIDFromNumber(num, context);
                uri = getPhotoUri(contactID);

            } catch(Exception e) {
                String errMsg = e.getLocalizedMessage();

                Log.e(LOG_TAG, "UpdateContactInfoTask->doInBackground; E: " + errMsg);

                // The exception is recorded only if nothing has set an error since the clear above
                // and the message is not empty.
                if(!ErrorLog.isError() && !TextUtils.isEmpty(errMsg)) {
                    ErrorLog.set(0, errMsg, "");
                }
            }
            return uri;
        }
    }
    // Returns the Contact name from the given Phone number
    private String getContactNameFromNumber(String numberString) {

        // Returns "" when an exception occurs and "no" when the query succeeds but yields no
        // display name. Callers store either value in mapName, and only "no" prevents a repeat
        // lookup.
        String name="";

        // encode the phone number and build the filter URI
        Uri contactUri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numberString));
        Log.d(LOG_TAG, "uri:"+contactUri, 10);
        if (numberString.contains("6547465"))
            Log.d(LOG_TAG, "uri 6547465 :"+contactUri, 10);

        try {
            Cursor c = getActivity().getContentResolver().query(contactUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (numberString.contains("6547465"))
                Log.d(LOG_TAG, "cursor 6547465 :"+c, 10);

            // Only the first matching row's DISPLAY_NAME is used.
            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                if (numberString.contains("6547465"))
                    Log.d(LOG_TAG, "name 6547465 :"+name, 10);
            }
            c.close();
            Log.d(LOG_TAG, "name:"+name, 10);
            if (TextUtils.isEmpty(name))
                name = "no";
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Returns the PhoneLookup _ID of the last row the cursor yields, or -1 when the number matches
     * no contact. For example, two contacts sharing a number give the ID of whichever row comes
     * last. Being static, it needs only a Context.
     */
    public static int getContactIDFromNumber(String contactNumber,Context context)
    {
        String UriContactNumber = Uri.encode(contactNumber);
        int phoneContactID = -1;
        Cursor contactLookupCursor = context.getContentResolver().
                query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,UriContactNumber),
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                        null, null, null);
        while(contactLookupCursor.moveToNext()){
            phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        }
        contactLookupCursor.close();

        return phoneContactID;
    }

    /**
     * Groups a flat list into day sections in order of first appearance. For example, calls from
     * today, today, then yesterday give two sections: "Today" with 2 entries and "Yesterday" with
     * 1. A null or empty input gives an empty list. Fresh group fields are created on every call,
     * so earlier results keep their lists.
     */
    List<CallListHistory> getCallListHistory(List<ContactListInfo> callListArray){

        List<CallListHistory> sectionList = new ArrayList<>();

        mGroupsArray = new ArrayList<>();
        mGroupNames = new ArrayList<>();
        // getter works only through its side effect on the two group fields; it always returns
        // null.
        getter(callListArray);
        for(int i = 0; i < mGroupNames.size(); i++)
            sectionList.add(new CallListHistory(mGroupsArray.get(i), mGroupNames.get(i)));
        return sectionList;
    }

    /**
     * Formats each entry's date as dd/MM/yyyy, swaps in "Yesterday" or "Today" when it matches
     * those days, and appends the entry to that label's group, creating the group at the end if it
     * is new. Entries keep their input order within each group.
     */
    private List<ContactListInfo> getter(List<ContactListInfo> oldList )
    {
        if(mGroupsArray == null)
            mGroupsArray = new ArrayList<>();
        if(mGroupNames == null)
            mGroupNames = new ArrayList<>();
        mGroupsArray.clear();
        mGroupNames.clear();

        if(oldList != null && oldList.size() > 0) {


            for(int i = 0; i < oldList.size(); i++) {
                ContactListInfo item = oldList.get(i);
                // SimpleDateFormat uses the device's default time zone, so day boundaries follow
                // local time; today and yesterday are recomputed from the current clock for each
                // item.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                String strDate = simpleDateFormat.format(item.contactInfo.date);
                String yesterday = "Yesterday";
                String today = "Today";
                // A date string can match at most one of the two days, and once it is replaced by
                // "Yesterday" it can no longer equal today's dd/MM/yyyy string.
                if (strDate.equalsIgnoreCase(getYesterdayDateString(-1)))
                    strDate = yesterday;
                if (strDate.equalsIgnoreCase(getYesterdayDateString(0)))
                    strDate = today;

                // The returned list is the stored group itself, so adding to it updates
                // mGroupsArray directly.
                ArrayList<ContactListInfo> newList = getChildByType(strDate);
                newList.add(item);

            }

        }else
            return null;

        return null;
    }

    /**
     * Returns the group list for a label, or appends a new empty group together with its label so
     * that both fields stay index-aligned.
     */
    private ArrayList<ContactListInfo> getChildByType(String type)
    {
        SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        int num = getGroupArrayNumByType(type);
        ArrayList<ContactListInfo> newArray = new ArrayList<ContactListInfo>();
        if(num >= 0)
            newArray = mGroupsArray.get(num);
        else
        {
            mGroupNames.add(type);
            mGroupsArray.add(newArray);

        }
        return newArray;
    }

    /**
     * Applies the same labeling as getter to a single timestamp, returning "Today", "Yesterday" or
     * the dd/MM/yyyy string.
     */
    public String formatDate(long dateTime) {
        SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String date = sfd.format(dateTime);
        String yesterday = "Yesterday";
        String today = "Today";
        if (date.equalsIgnoreCase(getYesterdayDateString(-1)))
            date = yesterday;
        if (date.equalsIgnoreCase(getYesterdayDateString(0)))
            date = today;
        return date;
    }

    /**
     * Returns the current time shifted by i days, so i = -1 gives this time yesterday;
     * Calendar.add handles month and year rollover.
     */
    private Date yesterday(int i) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, i);
        return c.getTime();
    }

    /**
     * Uses the same dd/MM/yyyy pattern as the grouping code, so plain string equality decides the
     * label.
     */
    private String getYesterdayDateString(int i) {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        return dateFormat.format(yesterday(i));
    }

    /**
     * Linear, case-sensitive search returning the group index, or -1 when the fields are null or
     * no label matches.
     */
    private int getGroupArrayNumByType(String type)
    {
        if(mGroupNames == null)
            return -1;

        for(int i = 0; i < mGroupNames.size(); i++)
            if(mGroupNames.get(i).equals(type))
                return i;
        return -1;
    }

    /**
     * Returns the contact URI with Contacts.Photo.CONTENT_DIRECTORY appended, but only if the
     * contact has a Data row of the photo MIME type. IDs of 0 or less return null without a query.
     */
    public Uri getPhotoUri(int contactId) {
        if(contactId <= 0)
            return null;

        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor = null;

        try {
            // Matches this contact's Data rows whose MIMETYPE is the photo item type; only the
            // existence of a row matters, since no column is read.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID
                            + "="
                            + contactId
                            + " AND "
                            + ContactsContract.Data.MIMETYPE
                            + "='"
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                            + "'", null, null);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    return null;
                }
            }
            else {
                return null;
            }
            // The finally block also closes the cursor after the early returns above.
            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    contactId);

            return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            cursor.close();
        }
        return null;
    }
}
