/*
 * Backs the about screen's expandable list. Each AboutAppActivity.CrmUrl in mGroups is one group,
 * titled by the entry at the same position in mGroupNames, so that list needs at least as many
 * entries. Every group has exactly one child row. That row wires four text views to open URLs
 * through Utils.runUrl: three come from the group's CrmUrl and one is a fixed address. Group rows
 * switch background and text colour with their expanded state.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.phone2crm.tools.Utils;

import java.util.ArrayList;

public class ExpAboutAdapter extends BaseExpandableListAdapter {
	
	private Context mContext;
	private ArrayList<String> mGroupNames;
	private ArrayList<AboutAppActivity.CrmUrl> mGroups;
	
	private static final String LOG_TAG = "ExpAboutAdapter";

	public ExpAboutAdapter(Context mContext, ArrayList<AboutAppActivity.CrmUrl> mGroups, ArrayList<String> mGroupNames) {
		super();
		this.mContext = mContext;
		this.mGroups = mGroups;
		this.mGroupNames = mGroupNames;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child, and getChild ignores childPosition and returns the group's own CrmUrl.
		return 1;
	}

	@Override
	public AboutAppActivity.CrmUrl getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		if (view == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inf.inflate(R.layout.about_list_group, null);
        }

        TextView textGroup = view.findViewById(R.id.titleCrmGroup);
        String text = mGroupNames.get(groupPosition);
        LinearLayout groupLayoutShadow = view.findViewById(R.id.groupLayoutShadow);
		LinearLayout groupLayout = view.findViewById(R.id.openGroup);
        // Expanded groups get white text on the coloured shadow drawable. Below JELLY_BEAN, the
        // older setBackgroundDrawable call is used instead of setBackground.
        if(isExpanded) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				groupLayoutShadow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.xml_shadow_with_color));
				textGroup.setTextColor(Color.parseColor("#ffffff"));
			} else {
				textGroup.setTextColor(Color.parseColor("#ffffff"));
				groupLayoutShadow.setBackground(mContext.getResources().getDrawable(R.drawable.xml_shadow_with_color));
			}
        } else {
			// Collapsed groups use the plain shadow, the textViewTextColor fill and dark text.
			groupLayoutShadow.setBackground(mContext.getResources().getDrawable(R.drawable.xml_shadow));
			groupLayout.setBackgroundColor(mContext.getResources().getColor(R.color.textViewTextColor));
			textGroup.setTextColor(Color.rgb(30, 0, 0));
        }
        textGroup.setText(text);
		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public AboutAppActivity.CrmUrl getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean lastChild, View view, ViewGroup parent) {
		if (view == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inf.inflate(R.layout.about_list_child_item, null);
        }
		TextView bcrProView = view.findViewById(R.id.bcr_pro);
		TextView bcrForView = view.findViewById(R.id.bcr_for);
		TextView callTrackerView = view.findViewById(R.id.call_tracker);
		TextView salescompanyView = view.findViewById(R.id.salescompany);
		
		// Links default to empty strings, and each one is read in its own try, so a failure on one
		// field leaves the others set.
		String bcrLinkValue = "", callTrackerLinkValue = "", salesmanLink = "";
		try {
			bcrLinkValue = mGroups.get(groupPosition).bcrLink;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			callTrackerLinkValue = mGroups.get(groupPosition).callTrackerLink;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			salesmanLink = mGroups.get(groupPosition).salesmanLink;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Listeners are replaced on every bind, so a recycled child view opens the current group's
		// links. This first link is a constant and does not come from mGroups.
		bcrProView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Utils.runUrl(mContext, "http://appmaker.example/products/business-card-reader-crm-pro.html");
			}
		});
		// The values are copied into finals because the anonymous listeners can only capture
		// effectively final locals.
		final String finalBcrLink = bcrLinkValue;
		bcrForView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.runUrl(mContext, finalBcrLink);
			}
		});
		final String finalCallTrackerLink = callTrackerLinkValue;
		callTrackerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.runUrl(mContext, finalCallTrackerLink);
			}
		});
		final String finalSalesmanLink = salesmanLink;
		salescompanyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.runUrl(mContext, finalSalesmanLink);
			}
		});
		
		return view;
	}

}
