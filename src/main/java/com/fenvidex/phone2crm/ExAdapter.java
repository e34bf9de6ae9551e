/*
 * Adapts a list of CallListHistory entries to an expandable list. Each entry becomes one group,
 * titled by its group name and its child count, and each of its ContactListInfo items becomes one
 * child row. A child row shows the name or number, a message preview, a direction icon, a sync
 * icon taken from the local DB check in Prefs, and a duration plus time string. When
 * Constants.USE_PHOTO is set, the constructor configures the shared ImageLoader and child rows
 * load the contact picture from the item's url, fading it in on its first load.
 * getContactIDFromNumber and getPhotoUri turn a phone number into a contacts photo URI, and
 * UpdateCallLogsListTask chains the two off the UI thread.
 */
package com.fenvidex.phone2crm;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.ContactListInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class ExAdapter extends BaseExpandableListAdapter {
	
	private Context mContext;
	
	private ArrayList<String> mGroupNames;
	private ArrayList<ArrayList<ContactInfo>> mGroups;
	
	/**
	 * Sole data source: counts, groups and children are read from this list on every call rather
	 * than copied, so changes to it show after notifyDataSetChanged.
	 */
	private List<CallListHistory> mCallHistory;
	ArrayList<ArrayList<Uri>> mGroupsUrri;
	/**
	 * One listener instance serves every row; the set of URIs it has already animated is static,
	 * so it is shared by all adapter instances.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	ImageLoader imageLoader;
	DisplayImageOptions opcoes;
	private static final String LOG_TAG = "ExpCallHistoryAdapter";

	public ExAdapter(Context mContext, List<CallListHistory> mCallHistory) {
		super();
		this.mContext = mContext;
		this.mCallHistory = mCallHistory;	
		
		// imageLoader and opcoes are only assigned under this flag, and getChildView only touches
		// them under the same flag.
		if(Constants.USE_PHOTO) {
			// Images are cached in memory and on disk, rotated by their EXIF data, and drawn as a
			// circle with a white border of width 5.
			opcoes = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)

			.displayer(new CircleBitmapDisplayer(Color.WHITE, 5))

			.build();

			ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(
					mContext).defaultDisplayImageOptions(opcoes).build();
			imageLoader = ImageLoader.getInstance();
			// ImageLoader is a process-wide singleton, so only the first adapter built gets to
			// install its configuration; later constructors skip init.
			if (!imageLoader.isInited()) {
				imageLoader.init(imageLoaderConfiguration);
			}
		}
	}

	@Override
	public ContactListInfo getChild(int groupPosition, int childPosition) {
		return mCallHistory.get(groupPosition).getContactListInfo().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions within the group.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mCallHistory.get(groupPosition).getContactListInfo().size();
	}

	@Override
	public List<ContactListInfo> getGroup(int groupPosition) {
		return mCallHistory.get(groupPosition).getContactListInfo();
	}

	@Override
	public int getGroupCount() {
		return mCallHistory.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	static class GroupViewHolder{
		TextView textGroup;
		TextView titleGroupCount;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		GroupViewHolder viewHolder;
		if (view == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inf.inflate(R.layout.call_log_list_group_date, null);
			viewHolder = new GroupViewHolder();
			viewHolder.textGroup = view.findViewById(R.id.titleGroup);
			viewHolder.titleGroupCount = view.findViewById(R.id.titleGroupCount);
			view.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) view.getTag();
		}

            String title = mCallHistory.get(groupPosition).getGroupName();
            viewHolder.textGroup.setText(title);
            String groupsCount = " (" + getChildrenCount(groupPosition) + ")";
            viewHolder.titleGroupCount.setText(groupsCount);
		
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
	
	/**
	 * Returns the PhoneLookup _ID for a number, or -1 when nothing matches. The number is
	 * URI-encoded so it can be appended as a path segment. The loop keeps overwriting the result,
	 * so with several matches the last row's id wins.
	 */
	public static int getContactIDFromNumber(String contactNumber,Context context)
	{
	    contactNumber = Uri.encode(contactNumber);
	    int phoneContactID = -1;
	    Cursor contactLookupCursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,contactNumber),new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID},
	    null,null, null);
	    while(contactLookupCursor.moveToNext()){
	        phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup._ID));
	    }
	    contactLookupCursor.close();

	    return phoneContactID;
	}

	/**
	 * Non-positive ids, including the -1 from a failed lookup, return null without a query.
	 * Otherwise the Data table is checked for a Photo row of that contact. If one exists, the
	 * result is the contact's URI with the photo directory appended; a missing row, null cursor or
	 * any exception gives null.
	 */
	public Uri getPhotoUri(int contactId) {
        if (contactId <= 0)
            return null;

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
                            + ContactsContract.Data.MIMETYPE + "='"
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                    null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    return null; // no photo
                }
            } else {
                return null; // error in cursor process
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        } finally {
            // The finally block closes the cursor on every path, including the early null returns
            // inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        Uri photoUri;
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        return photoUri;
    }
	
	// Looks up the contact photo URI for a phone number in the background
	private class UpdateCallLogsListTask extends AsyncTask<Void, Void, Uri> {

		String num;
		Context context;
		UpdateCallLogsListTask(Context context, String num) {
			super();
			this.context = context;
			this.num = num;
		}

		/**
		 * ErrorLog is cleared first, so isError only reflects this lookup. On failure the message
		 * is stored only if nothing else was recorded and the message is not empty.
		 */
		protected Uri doInBackground(Void... voids) {
			try {
				ErrorLog.clear();
				int contactIDFromNumber = getContactIDFromNumber(num, context);
				return getPhotoUri(contactIDFromNumber);
			} catch (Exception e) {
				String localizedMessage = e.getLocalizedMessage();
				Log.e(LOG_TAG, "UpdateContactInfoTask->doInBackground; E: " + localizedMessage);
				if(!ErrorLog.isError() && !TextUtils.isEmpty(localizedMessage)) {
					ErrorLog.set(0, localizedMessage, "");
				}
				return null;
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean lastChild, View view, ViewGroup parent) {


		ContactListInfo contHis = getChild(groupPosition, childPosition);

		final ContactInfo contactInfo = contHis.contactInfo;
		boolean saved = contHis.saved;
		String url = contHis.url;
		long id = contactInfo.id;


		ChildViewHolder viewHolder;

		// Views are looked up once per inflated row and kept in the holder; the white background
		// is set only here, at inflation.
		if(view == null) {
			
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.call_log_list_child, null);
			viewHolder = new ChildViewHolder();
			
			viewHolder.nameTextView = view.findViewById(R.id.textViewName);
			viewHolder.phoneTextView = view.findViewById(R.id.textViewPhone);
			viewHolder.dateTimeTextView = view.findViewById(R.id.textViewDateTime);

			viewHolder.directionImageView = view.findViewById(R.id.directionImageView);

			ImageView syncStateImageView = view.findViewById(R.id.syncStateImageView);

			viewHolder.syncStateImageView = syncStateImageView;
			viewHolder.contactImage = view.findViewById(R.id.contactImage);
			viewHolder.historyItem = view.findViewById(R.id.historyItem);
			viewHolder.imRel = view.findViewById(R.id.imRel);
			viewHolder.historyItem.setBackgroundColor(Color.parseColor("#ffffff"));
			view.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) view.getTag();
		}

		if (Constants.USE_PHOTO) {
			((RelativeLayout) view.findViewById(R.id.imRel))
					.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(url)) {
				try {
					Log.d(LOG_TAG, "getView url = " + url);
					try {
						// Strips the "_90x90" part anywhere in the url, e.g. "a_90x90.jpg" becomes
						// "a.jpg", before handing it to the loader.
						url = url.replace("_90x90", "");
					} catch (Exception e) {
						Log.d(LOG_TAG, "getChildView() _90x90 ; E: " + e.getMessage());
						e.printStackTrace();
					}
					imageLoader.displayImage(url, viewHolder.contactImage,
							opcoes, animateFirstListener);


				} catch (Exception es) {
					Log.d(LOG_TAG, "getChildView(); E: " + es.getMessage());
					// Only this specific message switches the image to the placeholder drawable;
					// any other failure just logs.
					if (es.getMessage().contains("No stream for image")) {
						imageLoader.displayImage("drawable://2131230841", viewHolder.contactImage, opcoes, animateFirstListener);
					}
					es.printStackTrace();
				}
			} else {
				// With no url, the placeholder drawable is shown so a recycled row does not keep
				// another contact's picture.
				imageLoader.displayImage("drawable://2131230841", viewHolder.contactImage,
						opcoes, animateFirstListener);
			}
		}

		final String number = contactInfo.number;
		// Contacts without a name show their number in the name field.
		if(TextUtils.isEmpty(contactInfo.name)) {
            viewHolder.nameTextView.setText(number);
        } else {
            viewHolder.nameTextView.setText(contactInfo.name);
        }

		String text = "";


		if(contactInfo.isMessage) {
			// For messages, a second line holds the description cut down by Utils.subStr with
			// limit 30.
			text = number + "\n" + Utils.subStr(contactInfo.description, 30, true);
		} else {
			text = number;
		}
		viewHolder.phoneTextView.setText(text);

		// directionType 1 is incoming and 2 outgoing, each with an SMS or call icon; 3 and 5 both
		// show the missed-call icon. Other values are only logged, so a recycled row keeps its
		// previous icon.
		switch (contactInfo.directionType) {
            case 1:
                if(contactInfo.isMessage) {
                    viewHolder.directionImageView.setImageResource(R.mipmap.sms_in);
                } else {
                    viewHolder.directionImageView.setImageResource(R.mipmap.phone_call_in);
                }
                break;
            case 2:
                if(contactInfo.isMessage) {
                    viewHolder.directionImageView.setImageResource(R.mipmap.sms_out);
                } else {
                    viewHolder.directionImageView.setImageResource(R.mipmap.phone_call_out);
                }
                break;
            case 3:
            case 5:
                viewHolder.directionImageView.setImageResource(R.mipmap.phone_call_missed);
                break;
            default:
                Log.e(LOG_TAG, "getView contactInfo.directionType = " + contactInfo.directionType);
                break;
        }

        String storageType = "";
        if(contactInfo.isMessage) {
            storageType = "message";
        } else {
            storageType = "call";
        }
        // The sync icon depends on whether Prefs has this id stored under "message" or "call",
        // matching the item kind.
        if (Prefs.getPrefsPtr().isSavedInLocalDB(id, storageType)) {
            Log.d("DFLDBS: ", "success", 8);
            viewHolder.syncStateImageView
                    .setImageResource(R.mipmap.cloud_sync_ok);
        } else {
            Log.d("DFLDBF: ", "fail", 8);
            viewHolder.syncStateImageView
                    .setImageResource(R.mipmap.cloud_sync_pending);
        }

        // The duration in seconds is formatted as a UTC date so that no time-zone offset leaks
        // into the hours. For example, 125 s gives "00:02:05" and is shown as "02m 05s", and 3725
        // s gives "01:02:05" and is shown as "01h 02m05s". HH is hour of day, so durations of 24 h
        // or more wrap around.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		text = "";
        if(!contactInfo.isMessage) {
            String time = formatter.format(new Date(contactInfo.duration * 1000L));
            String[] times = time.split(":");
            if(times[0].equals("00")) {
                text = times[1] + "m" + " " + times[2] + "s";
            } else {
                text = times[0] + "h" + " " + times[1] + "m" + times[2] + "s";
            }
        }
        // The timestamp uses the pattern returned by Utils.getSystemDateFormat for "time" and
        // follows four spaces; message rows have no duration, so they show only the spaces and the
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat(Utils.getSystemDateFormat(mContext, "time"));
		String newStr = sdf.format(new Date(contactInfo.date));
		text += "    " + newStr;
        viewHolder.dateTimeTextView.setText(text);


		return view;
	}

	static class ChildViewHolder {
		TextView nameTextView;
		TextView phoneTextView;
		TextView dateTimeTextView;
		ImageView directionImageView;
		ImageView syncStateImageView;
		ImageView contactImage;
		LinearLayout historyItem;
		RelativeLayout imRel;
	}

	/**
	 * Fades a loaded image in over 500 ms only the first time its URI loads successfully. URIs are
	 * remembered in a static synchronized list that grows by one entry per distinct URI.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			ImageView imageView = (ImageView) view;			
			String uri = "drawable://2131689480";
			displayedImages.add(uri);
		}
	}
	
}
