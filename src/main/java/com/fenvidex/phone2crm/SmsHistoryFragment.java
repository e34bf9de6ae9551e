/*
 * Loads the 50 newest SMS messages from the device's SMS content provider and shows them in three
 * tabbed pages: all, sent and received messages. For each message it resolves the sender to a
 * contact name and, optionally, a contact photo URI. init checks READ_SMS; getCalls then fills the
 * arrayOfUsers lists, groups each list by day through getCallListHistory and stores the groups in
 * the callList, callListOut and callListIn objects. setupViewPager hands those three objects to
 * fresh CallHistoryBaseFragment pages, so getCalls must run before setupViewPager for the pages to
 * carry data. onResume repeats the whole load whenever the permission is held.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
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
import com.fenvidex.phone2crm.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SmsHistoryFragment extends BaseFragment {

    private static final String LOG_TAG = "SmsHistoryFragment";


    View myView;
    /**
     * Containers passed to the three pages: callList holds every message, callListOut the sent
     * ones and callListIn the received ones; getCalls replaces their callListHistories on each
     * load.
     */
    CallsList callList, callListIn, callListOut;

    /**
     * Cache from phone number to photo URI string, with "" when the contact has no photo. It is
     * kept across reloads, so each number goes through the background photo lookup only once per
     * fragment instance.
     */
    Map<String, String> mapUri = new HashMap<>();

    List<CallListHistory> callHistory = new ArrayList<>();
    List<CallListHistory> callHistoryOut = new ArrayList<>();
    List<CallListHistory> callHistoryIn = new ArrayList<>();

    ArrayList<ContactListInfo> arrayOfUsers = null;
    ArrayList<ContactListInfo> arrayOfUsersOut = null;
    ArrayList<ContactListInfo> arrayOfUsersIn = null;
    ArrayList<ContactListInfo> arrayOfUsersMiss = null;
    /**
     * Working state for day grouping: mGroupNames.get(i) is the day label of the messages in
     * mGroupsArray.get(i); getCallListHistory resets both for every list it groups.
     */
    ArrayList<ArrayList<ContactListInfo>> mGroupsArray = null;
    ArrayList<String> mGroupNames = null;


    TabLayout tabs;
    Fragment fragment;
    ViewPager pager;
    HistoryPagerAdapter adapter;

    public static SmsHistoryFragment newInstance() {
        return new SmsHistoryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.activity_call_history, container, false);
        tabs = myView.findViewById(R.id.tabs);
        pager = myView.findViewById(R.id.pager);

        getActivity().setTitle("SMS Logs");

        // init needs tabs and pager already found, because it builds the pager itself; any
        // exception during loading is printed and the bare layout is still returned.
        try {
            init(myView);

            setupViewPager(pager);
            tabs.setupWithViewPager(pager);

            setupTabIcons();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return myView;
    }


    /**
     * Creates empty containers and loads messages only when READ_SMS is granted; below Android M
     * the permission is granted at install, so loading always runs there. When the permission is
     * missing, it requests it with request code 1 and builds the pages around the empty
     * containers.
     */
    private void init(View rootView) {
        callList = new CallsList(null);
        callListIn = new CallsList(null);
        callListOut = new CallsList(null);

        callHistory = new ArrayList<CallListHistory>();
        callHistoryIn = new ArrayList<CallListHistory>();
        callHistoryOut = new ArrayList<CallListHistory>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_SMS},
                        1);
            } else getCalls();
        else getCalls();

        setupViewPager(pager);
        tabs.setupWithViewPager(pager);

        setupTabIcons();

    }



    /**
     * Host activity captured in onAttach; setupViewPager takes its support FragmentManager from
     * here, so it must not run before attach.
     */
    private FragmentActivity myContext;

    @Override
    public void onAttach(Activity activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs the full reload on each resume while READ_SMS is held, which also loads the
            // data once the user grants the permission requested in init.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
                init(myView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupTabIcons() {

        // Icon order matches the page order added in setupViewPager: all, sent, received.
        int[] tabIcons = {
                R.mipmap.sms_all,
                R.mipmap.sms_out,
                R.mipmap.sms_in
        };

        tabs.getTabAt(0).setIcon(tabIcons[0]);
        tabs.getTabAt(1).setIcon(tabIcons[1]);
        tabs.getTabAt(2).setIcon(tabIcons[2]);

    }

    public void setupViewPager(ViewPager viewPager) {
        // Each call builds a new adapter and three new pages, so the pager shows the containers as
        // they are at this moment.
        adapter = new HistoryPagerAdapter(myContext.getSupportFragmentManager());

        fragment = new CallHistoryBaseFragment();
        Bundle callListbundle = new Bundle();
        // Every page receives its list under the same key "list" and is told apart only by its
        // position.
        callListbundle.putParcelable("list", callList);
        fragment.setArguments(callListbundle);
        adapter.addFragment(fragment);

        fragment = new CallHistoryBaseFragment();
        Bundle callListOutbundle = new Bundle();
        callListOutbundle.putParcelable("list", callListOut);
        fragment.setArguments(callListOutbundle);
        adapter.addFragment(fragment);

        fragment = new CallHistoryBaseFragment();
        Bundle callListInbundle = new Bundle();
        callListInbundle.putParcelable("list", callListIn);
        fragment.setArguments(callListInbundle);
        adapter.addFragment(fragment);


        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Serves pages in the order addFragment was called.
     */
    public static class HistoryPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        Fragment fragment;

        public HistoryPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the three addFragment calls in setupViewPager; getItem
            // would fail if fewer pages were added.
            return 3;
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Without titles the tabs show only the icons set in setupTabIcons.
            return null;
        }

        private String getFragmentTag(int position) {
            int viewId = 2131362147;
            return "android:switcher:" + viewId + ":" + position;
        }


    }


    /**
     * Reads messages, resolves names and photos, splits them by type and stores day-grouped
     * results in the three containers. If READ_SMS is missing on M or later, it only requests the
     * permission and returns with the lists emptied.
     */
    public void getCalls() {
        callHistory = new ArrayList<CallListHistory>();
        callHistoryIn = new ArrayList<CallListHistory>();
        callHistoryOut = new ArrayList<CallListHistory>();

        if (arrayOfUsers != null) {
            arrayOfUsers.clear();
        }
        arrayOfUsers = new ArrayList<>();

        if (arrayOfUsersIn != null) {
            arrayOfUsersIn.clear();
        }
        arrayOfUsersIn = new ArrayList<>();
        if (arrayOfUsersOut != null) {
            arrayOfUsersOut.clear();
        }
        arrayOfUsersOut = new ArrayList<>();

        if (arrayOfUsersMiss != null) {
            arrayOfUsersMiss.clear();
        }
        arrayOfUsersMiss = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_SMS},
                        1);
                return;
            }

        Uri smsUri = Uri.parse("content://sms/");
        final String[] PROJECTION = new String[]{
                "_id",
                "address",
                "person",
                "body",
                "date",
                "type"
        };


        // Sorted newest first with a row limit of 50, so the grouping below meets days in
        // descending order.
        Cursor c = getActivity().getContentResolver().query(smsUri, PROJECTION, null, null,"date desc limit 50");
        arrayOfUsers = new ArrayList<>();
        arrayOfUsersMiss = new ArrayList<>();
        arrayOfUsersOut = new ArrayList<>();
        arrayOfUsersIn = new ArrayList<>();

        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                try {
                    String number;
                    String name;
                    long id = c.getLong(c.getColumnIndex("_id"));

                    number = c.getString(c.getColumnIndex("address"));

                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                    String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
                    Cursor cursor = null;
                    // Addresses that Utils.isDigitOnly rejects are skipped before any lookup.
                    if (!Utils.isDigitOnly(number)) continue;
                    // Empty or negative addresses are stored as "0000000" with the unknown-number
                    // label; that value also stops the photo lookup below.
                    if (number.equals("") || number.startsWith("-")) {
                        number = "0000000";
                        name = this.getString(R.string.uknown_number);
                    } else {
                        // PhoneLookup matches the number against saved contacts; when no row
                        // exists, getString throws and the raw number is used as the name.
                        cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                        try {
                            cursor.moveToFirst();
                            name = cursor.getString(0);
                        } catch (Exception eee) {
                            name = number;
                        } finally {
                            cursor.close();
                        }
                    }

                    String body = c.getString(c.getColumnIndex("body"));

                    long date = c.getLong(c.getColumnIndex("date"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    // Debug-only trace of the row just read.
                    if (CrmData.isDebugMode()) Log.d(LOG_TAG, "Date now:" + new Date().getTime() + " date:" + new Date(date).toString() + "(" + date + ")" +
                            " \n" + "number: " + number +
                            " duration: " + -3 +
                            " type: " + type +
                            "\n" + "cached_name: " + name +
                            " cached_number: " + body +
                            " cached_number_type: " + 0 +
                            " prevId: ", 4
                    );


                    ContactInfo user = new ContactInfo();
                    // Each message is stored as a ContactInfo with its id, resolved number and
                    // name, timestamp, type and body; the other arguments are fixed values.
                    user.Set(id, -1, number, name, "", date, -10L, type, body, true);
                    String uri_photo = "";
                    if (Constants.USE_PHOTO)
                        if (!number.equals("0000000")) {
                            if (mapUri.containsKey(number)) {
                                uri_photo = mapUri.get(number);
                            } else {
                                // get() waits for the background task, so the photo URI is known
                                // before the row is added. A null result is cached as "", so a
                                // contact without a photo is not queried again.
                                Uri uri_p = new UpdateCallLogsListTask(getActivity(), number).execute().get();
                                // getPhotoUri returns the contact URI with a "photo" segment
                                // appended; removing "/photo" leaves the plain contact URI.
                                if (uri_p != null)
                                    uri_photo = uri_p.toString().replace("/photo", "");
                                else uri_photo = "";
                                mapUri.put(number, uri_photo);
                            }
                        }

                    {
                        ContactListInfo contactListInfo = new ContactListInfo(user, uri_photo,false);
                        arrayOfUsers.add(contactListInfo);

                        // The SMS provider marks received messages with type 1 and sent ones with
                        // type 2; other types, such as drafts, appear only in the all list.
                        if (type == 2) {
                            arrayOfUsersOut.add(contactListInfo);
                        } else if (type == 1) {
                            arrayOfUsersIn.add(contactListInfo);
                        }
                    }
                } catch (Exception e) {
                    // A failing row is logged and skipped, and the loop continues with the next
                    // message.
                    Log.e(LOG_TAG, "Cursor.moveToNext(); E: " + e.getMessage(), 1);
                }
            }
        }

        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cursor.moveToNext(); Exception E: " + e.getMessage(), 1);
            }
        }

        callHistory = new ArrayList<CallListHistory>();
        callHistoryIn = new ArrayList<CallListHistory>();
        callHistoryOut = new ArrayList<CallListHistory>();
        // Each list is grouped separately; getCallListHistory rewrites the shared group fields on
        // every call, so these calls must not overlap.
        callHistory = getCallListHistory(arrayOfUsers);
        Log.e(LOG_TAG, "arrayOfUsers : " + arrayOfUsers.size(), 1);
        callHistoryIn = getCallListHistory(arrayOfUsersIn);
        Log.e(LOG_TAG, "callHistoryIn : " + arrayOfUsersIn.size(), 1);
        callHistoryOut = getCallListHistory(arrayOfUsersOut);
        Log.e(LOG_TAG, "arrayOfUsersOut : " + arrayOfUsersOut.size(), 1);
        // The containers were created in init and are later bundled by setupViewPager, so these
        // assignments are what put data into the pages.
        callList.callListHistories = callHistory;
        callListIn.callListHistories = callHistoryIn;
        callListOut.callListHistories = callHistoryOut;
    }


    /**
     * Formats a timestamp as day/month/year and replaces the strings for the current and previous
     * calendar day with "Today" and "Yesterday", the same labels getter uses for groups.
     */
    public String formatDate(long millis) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String date = formatter.format(millis);
        if (date.equalsIgnoreCase(getYesterdayDateString(-1))) {
            date = "Yesterday";
        }
        if (date.equalsIgnoreCase(getYesterdayDateString(0))) {
            date = "Today";
        }
        return date;
    }

    /**
     * Returns the current time shifted by the given number of days; -1 gives this time yesterday.
     */
    private Date yesterday(int days) {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    private String getYesterdayDateString(int days) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        return dateFormat.format(yesterday(days));
    }


    /**
     * Returns the _ID of the last contact row PhoneLookup finds for the number, or -1 when none
     * match.
     */
    public static int getContactIDFromNumber(String contactNumber, Context context) {
        contactNumber = Uri.encode(contactNumber);
        int phoneContactID = -1;
        Cursor contactLookupCursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        while (contactLookupCursor.moveToNext()) {

            phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));

        }
        contactLookupCursor.close();

        return phoneContactID;
    }

    /**
     * Returns the photo URI of a contact only when it has a Data row of the photo MIME type;
     * non-positive ids, such as the -1 from getContactIDFromNumber, give null without a query.
     */
    public Uri getPhotoUri(int personId) {

        if (personId <= 0) return null;

        Uri contactUri;
        Cursor cursor = null;

        try {
            cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID
                            + "="
                            + personId
                            + " AND "
                            + ContactsContract.Data.MIMETYPE
                            + "='"
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                            + "'", null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    return null; // no photo
                }
            } else {
                return null; // error in cursor process
            }
            // The URI points at the contact's photo path; the Data row is only used to confirm
            // that a photo exists.
            contactUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId),
                    "photo");
            return contactUri;


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Converts a flat list into one CallListHistory per day label, in first-seen order. For
     * example, two messages from today followed by one from yesterday give "Today" with two
     * entries, then "Yesterday" with one.
     */
    List<CallListHistory> getCallListHistory(List<ContactListInfo> lst) {

        mGroupsArray = new ArrayList<>();
        mGroupNames = new ArrayList<>();

        List<CallListHistory> list = new ArrayList<>();
        getter(lst);
        for (int i = 0; i < mGroupNames.size(); i++)
            list.add(new CallListHistory(mGroupsArray.get(i), mGroupNames.get(i)));
        return list;
    }

    /**
     * Fills mGroupNames and mGroupsArray instead of returning the groups; a null or empty list
     * leaves both empty.
     */
    private List<ContactListInfo> getter(List<ContactListInfo> contact_list) {
        if (mGroupsArray == null)
            mGroupsArray = new ArrayList<ArrayList<ContactListInfo>>();

        if (mGroupNames == null)
            mGroupNames = new ArrayList<String>();

        mGroupsArray.clear();
        mGroupNames.clear();

        String lDate = null;
        if (contact_list != null && contact_list.size() > 0) {
            for (int j = 0; j < contact_list.size(); j++) {
                ContactListInfo i = contact_list.get(j);

                // Days are compared as dd/MM/yyyy strings in the device's default time zone, so
                // messages are grouped by calendar day.
                lDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(i.contactInfo.date);
                if (lDate.equalsIgnoreCase(getYesterdayDateString(-1))) {
                    lDate = "Yesterday";
                }
                if (lDate.equalsIgnoreCase(getYesterdayDateString(0))) {
                    lDate = "Today";
                }
                getChildByType(lDate).add(i);
            }
        }
        return null;
    }

    /**
     * Returns the group for a label. When the label is new, it appends an empty group and the
     * label at the same index, which keeps the two lists aligned.
     */
    private ArrayList<ContactListInfo> getChildByType(String typeName) {

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        int typeNum = getGroupArrayNumByType(typeName);

        if (typeNum >= 0)
            return mGroupsArray.get(typeNum);
        else {
            ArrayList<ContactListInfo> newArrayList = new ArrayList<ContactListInfo>();
            mGroupNames.add(typeName);
            mGroupsArray.add(newArrayList);
            return newArrayList;
        }
    }

    /**
     * Linear search for the label's index; -1 means the label is not yet present.
     */
    private int getGroupArrayNumByType(String typeName) {
        if (mGroupNames == null)
            return -1;

        for (int i = 0; i < mGroupNames.size(); i++) {
            if (mGroupNames.get(i).equals(typeName))
                return i;
        }
        return -1;
    }

    /**
     * Looks up a number's contact photo URI off the main thread; getCalls waits for its result.
     */
    private class UpdateCallLogsListTask extends AsyncTask<Void, Void, Uri> {

        String num;
        Context context;

        UpdateCallLogsListTask(@NonNull final Context context, @NonNull final String num) {
            this.context = context;
            this.num = num;
        }

        @Override
        protected Uri doInBackground(Void... param) {

            try {
                // Clears ErrorLog before the lookup, so an error recorded below belongs to this
                // number.
                ErrorLog.clear();
                int id = getContactIDFromNumber(num, context);
                Uri uri = getPhotoUri(id);
                return uri;

            } catch (Exception e) {
                String err = e.getLocalizedMessage();
                Log.e(LOG_TAG, "UpdateContactInfoTask->doInBackground; E: " + err);
                // Records the message only when no earlier error is set and the message is
                // non-empty, so the first recorded error is kept.
                if (!ErrorLog.isError()) {
                    if (!TextUtils.isEmpty(err)) {
                        ErrorLog.set(0, err, "");
                    }
                }
                return null;
            }
        }
    }
}
