/*
 * Shows call or SMS history as an expandable list of groups whose children each carry a
 * ContactInfo, and lets the user open CreateCallLogActivity for an entry not yet saved locally.
 * onCreateView reads the CallsList from the "list" Parcelable argument and picks call or message
 * wording from the activity title. init rebuilds the adapter and listeners from callListHistories,
 * and it runs from onCreateView, from every onResume and on each swipe refresh. A banner image
 * under the list opens a web page.
 */
package com.fenvidex.phone2crm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.cache.CallsList;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.ContactListInfo;
import com.fenvidex.phone2crm.tools.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallHistoryBaseFragment extends BasePageFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String LOG_TAG = "CallHistoryBaseFragment";
    /**
     * Key under which the CallsList Parcelable is read from the fragment arguments.
     */
    private static final String ARGUMENT_LIST = "list";

    ExpandableListView mListView;
    View myView;
    List<ContactListInfo> arrayOfUsers = null;
    String key = "type";
    String type = "all";

    /**
     * Prefix for the duplicate toast; onCreateView switches it to "Message" when the activity
     * title contains "SMS".
     */
    String text = "Call";
    /**
     * Category passed to Prefs.isSavedInLocalDB; each child click resets it from
     * ContactInfo.isMessage, so the title-based value is replaced before it is used.
     */
    String storageType = "call";
    int typeCode;

    CallsList callsList;

    int num = 0;

    boolean isMess = false;

    Map<String, ContactListInfo> mapContact = new HashMap<String, ContactListInfo>();
    Map<String, Integer> mapId = new HashMap<String, Integer>();
    Map<String, Uri> mapUri = new HashMap<String, Uri>();

    int positionN;

    SwipeRefreshLayout swipeLayout;

    private ExAdapter adapter;
    ImageView imageView;

    public CallHistoryBaseFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myView = inflater.inflate(R.layout.call_history_fragment, container, false);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            callsList = arguments.getParcelable(ARGUMENT_LIST);
        }
        swipeLayout = myView.findViewById(R.id.swiperefreshl);
        swipeLayout.setOnRefreshListener(this);

        // The activity title alone tells SMS history from call history here, so a title such as
        // "SMS History" gives message wording and the SMS empty-state string.
        if (((String) getActivity().getTitle()).contains("SMS")) {

            text = "Message";
            storageType = "message";
            TextView textView = myView.findViewById(R.id.list_empty_testt);
            textView.setText(R.string.sms_list_empty);

        } else {
            TextView textView = myView.findViewById(R.id.list_empty_testt);
            textView.setText(R.string.list_empty);
        }

        Log.d(LOG_TAG, "init onCreateView; E: 1", 1);
        // onResume also runs after this on first display, so init runs twice then.
        init(myView);

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "init onResume; E: 1", 1);
        // Rebuilds the list and listeners from callListHistories each time the fragment comes back
        // to the foreground.
        init(myView);
    }

    @Override
    public void onRefresh() {

        Log.d(LOG_TAG, "init onRefresh; E: 1", 1);
        init(myView);
        // init works synchronously, so the refresh spinner can be stopped straight after it.
        swipeLayout.setRefreshing(false);
    }

    private void init(View view) {

        mListView = view.findViewById(R.id.listViewExp);

        // When callListHistories is null, the empty-state text keeps its current visibility and
        // only the banner is set up.
        if (callsList.callListHistories != null) {
            if (callsList.callListHistories.size() > 0) {

                TextView textView = view.findViewById(R.id.list_empty_testt);
                textView.setVisibility(View.GONE);

                // Each init creates a fresh adapter, so every rebuild starts again with all groups
                // expanded below.
                adapter = new ExAdapter(getActivity(), callsList.callListHistories);
                mListView.setAdapter(adapter);

                // Expands each group without animation so every child row shows at once.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    mListView.expandGroup(i, false);
                }

                mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                        // Group and child positions index callListHistories directly, which relies
                        // on the adapter showing groups and children in that list's order.
                        ContactInfo selectedItem = callsList.callListHistories.get(groupPosition).getContactListInfo().get(childPosition).contactInfo;
                        if (selectedItem.isMessage) {
                            storageType = "message";

                        } else {
                            storageType = "call";
                        }
                        Log.d(LOG_TAG, "storageType " + storageType);
                        // An entry already stored under this id and category only gets a toast,
                        // for example "Call is already in CRM", instead of opening the logging
                        // screen.
                        boolean checkCall = Prefs.getPrefsPtr().isSavedInLocalDB(selectedItem.id, storageType);
                        if (checkCall) {
                            Toast.makeText(getActivity(), text + " is already in CRM", Toast.LENGTH_SHORT).show();
                        } else {

                            Intent intent = new Intent(getActivity(), CreateCallLogActivity.class);
                            intent.putExtra("duration", selectedItem.duration);
                            intent.putExtra("phone", selectedItem.number);
                            intent.putExtra("date", selectedItem.date);
                            intent.putExtra("callHistoryId", selectedItem.id);
                            intent.putExtra("directionType", selectedItem.directionType);

                            intent.putExtra("directionType", selectedItem.directionType);
                            intent.putExtra("isMessage", selectedItem.isMessage);
                            // Only messages carry a body, under the "messsageBody" key; calls send
                            // just duration, phone, date, id, direction and the isMessage flag.
                            if (selectedItem.isMessage) {

                                intent.putExtra("messsageBody", selectedItem.description);

                            }
                            startActivity(intent);
                        }
                        // Returning true marks the child click as handled.
                        return true;
                    }
                });

                mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                        // Returning false leaves ExpandableListView's default expand or collapse
                        // toggle on a group tap.
                        return false;
                    }
                });
            } else {

                TextView textView = view.findViewById(R.id.list_empty_testt);
                textView.setVisibility(View.VISIBLE);
            }
        }


        // The banner is set up outside the history checks, so it gets its click handler even when
        // there is no list.
        imageView = view.findViewById(R.id.imageViewBanner);
        setImageView();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setBunnerClick();
            }
        });
    }

    /**
     * Opens the fixed banner page through an ACTION_VIEW intent, which the system routes to an app
     * that handles web links.
     */
    public void setBunnerClick() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.migration-service.example/migration/crm/solve-migration-service/?utm_source=solve&utm_medium=banners&utm_campaign=BusinessCardReader"));
        startActivity(i);
    }

    /**
     * Called from init on every rebuild, so the banner drawable is reloaded from mipmap resources
     * each time.
     */
    public void setImageView() {
        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.banner));
    }
}
