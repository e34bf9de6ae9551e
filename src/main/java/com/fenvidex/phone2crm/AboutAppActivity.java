/*
 * Shows the user the other CRMs this app supports: an expandable list with each one's name and
 * links, leaving out the CRM currently configured in CrmData. onCreate walks a fixed list of CRM
 * type keys. For each key that has data from Utils.getCrmData, it adds entry 0 to crms and builds
 * a CrmUrl from entries 1 to 3. The two lists therefore stay parallel for ExpAboutAdapter. A
 * listener keeps track of the last expanded group, and the Up button finishes the activity.
 */
package com.fenvidex.phone2crm;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.fenvidex.phone2crm.tools.Utils;

import java.util.ArrayList;

public class AboutAppActivity extends AppCompatActivity {

    ExpandableListView mListView;
    private ExpAboutAdapter adapter;
    ArrayList<String> crms;
    /**
     * Parallel to crms: index i in both lists comes from the same CRM key, which the adapter
     * relies on.
     */
    ArrayList<CrmUrl> crmUrls = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(R.string.other_crm_apps);
        mListView = findViewById(R.id.listViewAboutExp);
        crms = new ArrayList<>();
        crmUrls = new ArrayList<>();
        String[] allCRM  = {"actselcrm","amocrm","apptivocrm", "basecrm", "bitrix24", "bpmonline",
                "capsulecrm", "closeiocrm","highrisecrm",
                "hubspotcrm", "infusioncrm", "insightlycrm",
                "megaplancrm", "msdynamicscrm", "nimblecrm",
                "onepagecrm", "orocrm","pipedrivecrm",
                "pipelinedealscrm", "prosperworkscrm", "salesforcecrm",
                "salesforceiqcrm","solvecrm","sugarcrm",
                "suitecrm", "vtigercrm", "workbookscrm",
                "zohocrm", "zurmocrm"};
        for (int i = 0;i<allCRM.length;i++) {
            // Skips the active CRM. The array holds 29 keys, so when the current type is one of
            // them at most 28 rows appear.
            if(!CrmData.getCrmType().equals(allCRM[i])) {
                String[] data =Utils.getCrmData(allCRM[i]);
                // A key with no data is skipped for both lists together, so their lengths always
                // match.
                if (data != null){
                    crms.add(data[0]);
                    crmUrls.add(new CrmUrl(data[2], data[1], data[3]));
                }

            }
        }
        adapter = new ExpAboutAdapter(this, crmUrls, crms);
        mListView.setAdapter(adapter);
        // Keep only one group expanded at a time
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Holds the last expanded position, starting at -1 before any group is opened. When a
            // different group expands, the recorded one is collapsed.
            int previousGroup = -1;
            @Override
            public void onGroupExpand(int groupPosition) {
                if(groupPosition != previousGroup)
                    mListView.collapseGroup(previousGroup);
                previousGroup = groupPosition;
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Link holder for one list row. The constructor order differs from the data array: bcrLink
     * takes entry 2, callTrackerLink entry 1 and salesmanLink entry 3.
     */
    public class CrmUrl{
        String bcrLink;
        String callTrackerLink;
        String salesmanLink;

        public CrmUrl(String bcrLink, String callTrackerLink, String salesmanLink){
            this.bcrLink = bcrLink;
            this.callTrackerLink = callTrackerLink;
            this.salesmanLink = salesmanLink;
        }
    }

}
