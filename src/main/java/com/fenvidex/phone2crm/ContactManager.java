/*
 * Keeps an in-memory cache of per-number contact details and reads, writes and deletes a
 * work/private status that is stored in the device contacts as extra data rows. Each status row
 * has CUSTOM_MIME_TYPE, the label in DATA1, the number in DATA2 and the tag "CallTracker" in
 * DATA3, and that same layout is used to insert, read and delete them. Lookups start from a
 * PhoneLookup query and then read the Data rows of each matched contact. They either run
 * synchronously through getContactInfoByNumber or in UpdateContactInfoTask, whose result reaches
 * the shared cache on the main thread. A single notification id shows or replaces the status
 * notification.
 */
package com.fenvidex.phone2crm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Extends ContextWrapper so the content resolver, resources, system services and startActivity all
 * go through the wrapped context.
 */
public class ContactManager extends ContextWrapper {

	/**
	 * Selects status rows together with the "CallTracker" value in DATA3, both when writing them
	 * and when querying or deleting them.
	 */
	String CUSTOM_MIME_TYPE = "vnd.com.google.cursor.item/contact_user_defined_field";
	private static final String LOG_TAG = "ContactManager";
	private NotificationManager notificationManager = null;
	/**
	 * Wall-clock time in milliseconds when the status notification was last posted;
	 * CheckLogNotification measures its age from here.
	 */
	private long lastNotificationShow = 0;
	private boolean bIsNotificationShowed = false;
	/**
	 * One id for every status notification, so posting a new one replaces the old and cancel
	 * removes whichever is shown.
	 */
	private static final int CALLS_NOTIFICATION_MSG_ID = 3;
	/**
	 * Cache entries are matched by PhoneNumberUtils.compare, not by string equality; AddToCache
	 * keeps at most one entry per matching number.
	 */
	private ArrayList<ContactInfo> contactInfoArray = new ArrayList<ContactInfo>();

	/**
	 * Values of ContactInfo.status; the stored labels "phone2crm.work" and "phone2crm.private" map
	 * to WORK and PRIVATE, and anything else stays UNKNOWN.
	 */
	public static final int NUMBER_STATUS_WORK = 1;
	public static final int NUMBER_STATUS_PRIVATE = 0;
	public static final int NUMBER_STATUS_UNKNOWN = -1;

	public static final int NUMBER_DIRECTION_OUTGOING = 0;
	public static final int NUMBER_DIRECTION_INCOMING = 1;

	public ContactManager(Context base) {
		super(base);
		notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Despite its name, the argument is a cutoff timestamp compared with each entry's timeStamp.
	 * For example, with 1000, an entry stamped 900 is removed and one stamped 1000 is kept.
	 */
	public void clearCache(long TTL_ms) {
		Log.d(LOG_TAG, "ClearCache; time = " + TTL_ms, 9);
		// Zero means clear everything, whatever the entries' timestamps.
		if (TTL_ms == 0) {
			contactInfoArray.clear();
		} else if (contactInfoArray != null && contactInfoArray.size() > 0) {
			try {
				// Removing through the iterator avoids the ConcurrentModificationException that
				// removing from the list inside a for-each loop would throw.
				Iterator<ContactInfo> it = contactInfoArray.iterator();
				while (it.hasNext()) {
					ContactInfo ci = it.next();
					if (ci.timeStamp < TTL_ms) {
						it.remove();
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "ClearCache; E: " + e.getMessage(),
						1);
			}
		}
	}

	/**
	 * Starts a background lookup only for numbers with no matching cache entry; the result is
	 * cached later in onPostExecute. Two calls for the same number made before the first task
	 * finishes both start tasks, and AddToCache then keeps a single entry.
	 */
	public void addToCacheInBackgroundTask(String phoneNumber) {
		Log.i(LOG_TAG, "AddToCacheInBackgroundTask [start]",
				8);
		Log.i(LOG_TAG,
				"AddToCacheInBackgroundTask; isExistPhoneNumberInCache(number) = "
						+ isExistPhoneNumberInCache(phoneNumber),
				10);
		if (!isExistPhoneNumberInCache(phoneNumber)) {
			UpdateContactInfoTask updateContactInfoTask = new UpdateContactInfoTask();
			updateContactInfoTask.execute(phoneNumber);
			Log.i(LOG_TAG,
					"AddToCacheInBackgroundTask : start task, number - "
							+ phoneNumber, 9);
		}
	}

	/**
	 * Cache first; on a miss it queries the contacts provider on the calling thread and caches the
	 * result. The provider lookup returns null only when the normalized number is empty, so
	 * unknown numbers are cached too, with UNKNOWN status.
	 */
	public ContactInfo getContactInfoByNumber(String phoneNumber) {
		ContactInfo ci = getContactInfoFromCacheByNumber(phoneNumber);
		if (ci != null)
			return ci;
		else {
			ci = getContactInfoFromContactsByNumber(phoneNumber);
			if (ci != null)
				AddToCache(ci);
		}
		return ci;
	}

	/**
	 * Linear scan that returns the first entry whose number loosely matches. Any exception during
	 * the scan is logged and treated as a miss.
	 */
	public ContactInfo getContactInfoFromCacheByNumber(String phoneNumber) {
		if (contactInfoArray == null)
			return null;
		try {
			for (ContactInfo ci : contactInfoArray) {
				if (comparePhoneNumbers(phoneNumber, ci.number)) {
					return ci;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getContactInfoByNumberFromCache; E: "
					+ e.getMessage(), 1);
		}
		return null;
	}

	public boolean isExistPhoneNumberInCache(String phoneNumber) {
		ContactInfo ci = getContactInfoFromCacheByNumber(phoneNumber);
		if (ci != null)
			return true;
		else
			return false;
	}

	/**
	 * Changes only the status of the first matching entry; a number that is not cached is ignored.
	 */
	public void updateContactInfoByNumberInCache(String phoneNumber, int status) {
		if (contactInfoArray == null)
			return;
		try {
			for (ContactInfo ci : contactInfoArray) {
				if (comparePhoneNumbers(phoneNumber, ci.number)) {
					ci.status = status;
					return;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getContactInfoByNumberFromCache; E: "
					+ e.getMessage(), 1);
		}
	}

	/**
	 * New numbers are appended. For a number already cached, only the status is overwritten, and
	 * only with a known status, so an UNKNOWN result never erases a status set earlier. The cached
	 * name and number are left as they were.
	 */
	private void AddToCache(ContactInfo ci) {
		if (ci == null || contactInfoArray == null)
			return;
		if (!isExistPhoneNumberInCache(ci.number)) {
			contactInfoArray.add(ci);
		} else {
			if (ci.status != NUMBER_STATUS_UNKNOWN)
				updateContactInfoByNumberInCache(ci.number, ci.status);
		}
	}

	/**
	 * Normalizes the number and looks up the contacts that own it. For each distinct contact, it
	 * reads that contact's status rows and uses the first row whose stored number matches and
	 * whose label is recognized. That contact's status and name are returned at once. If no
	 * contact has such a row, the result has UNKNOWN status, the name of the last contact visited,
	 * or empty when there was none. Returns null only for an empty normalized number.
	 */
	private ContactInfo getContactInfoFromContactsByNumber(String phoneNumber) {
		Log.i(LOG_TAG, "getContactInfoFromContactsByNumber; number = "
				+ phoneNumber, 10);
		String number = Utils.normalizePhoneNumber(phoneNumber);
		Log.i(LOG_TAG, "getContactInfoFromContactsByNumber; number new = "
				+ number, 10);
		if (TextUtils.isEmpty(number))
			return null;
		long startTime = new Date().getTime();
		ContactInfo ci = new ContactInfo();
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] projection = new String[] { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.TYPE, };
		// Sorting by _ID keeps rows of the same contact next to each other, which the duplicate
		// skip below depends on.
		Cursor cur = getContentResolver().query(uri, projection, null, null,
				ContactsContract.PhoneLookup._ID + " ASC");
		// Starts as the normalized number and is replaced by any longer stored number. For
		// example, a normalized "5551234" gives way to a stored "+1 555 123 4567".
		String phoneFound = number;
		String nameFound = "";
		try {
			Log.i(LOG_TAG,
					"getContactInfoFromContactsByNumber; cur.getCount() = "
							+ cur.getCount(), 10);
			// Holds the previous row's contact id; the first row is skipped only if its id is 0.
			int contactId = 0;
			while (cur.moveToNext()) {
				Log.i(LOG_TAG,
						"getContactInfoFromContactsByNumber; cur.getInt(cur.getColumnIndex(PhoneLookup._ID)) = "
								+ cur.getInt(cur
										.getColumnIndex(ContactsContract.PhoneLookup._ID))
								+ "; contactId = " + contactId,
						10);
				// PhoneLookup can return one row per matching phone entry of a contact; only the
				// first row of each contact is processed.
				if (contactId == cur.getInt(cur
						.getColumnIndex(ContactsContract.PhoneLookup._ID)))
					continue;
				contactId = cur
						.getInt(cur
								.getColumnIndex(ContactsContract.PhoneLookup._ID));
				nameFound = cur
						.getString(cur
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				String numberFound = cur
						.getString(cur
								.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
				if (numberFound.length() > phoneFound.length())
					phoneFound = numberFound;
				String id = contactId + "";
				Log.i(LOG_TAG,
						"getContactInfoFromContactsByNumber; id = " + id
								+ "; cur.getCount() = " + cur.getCount(),
						10);

				// The contact id is passed as a selection argument against Data.CONTACT_ID, so
				// status rows from every raw contact of this contact are found.
				Cursor pCur = getContentResolver()
						.query(ContactsContract.Data.CONTENT_URI,
								null,
								ContactsContract.Data.CONTACT_ID + " = ?"
										+ " and "
										+ ContactsContract.Data.MIMETYPE
										+ " = ?" + " and "
										+ ContactsContract.CommonDataKinds.Phone.DATA3 + " = ?",
								new String[] { id, CUSTOM_MIME_TYPE,
										"CallTracker" },
								null);
				Log.i(LOG_TAG,
						"getContactInfoFromContactsByNumber; pCur.getCount() = "
								+ pCur.getCount(), 10);

				boolean contactFound = false;
				// Reset for each contact, so a label seen on one contact never counts for another.
				int stat = NUMBER_STATUS_UNKNOWN;
				while (pCur.moveToNext()) {
					// DATA2 holds the number the status was recorded for and DATA1 holds the
					// label, matching the values written by addStatusAttributeInExistContact and
					// addNewContact.
					String statusNumber = pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.Data.DATA2));
					String statusLabel = pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

					Log.i(LOG_TAG,
							"getContactInfoFromContactsByNumber; phone = "
									+ statusNumber + "; statusLabel = "
									+ statusLabel + "; name = " + nameFound
									+ "; pCur.getCount() = " + pCur.getCount(),
							10);
					// Status rows recorded for the contact's other numbers are ignored; only the
					// row for the looked-up number counts.
					if (comparePhoneNumbers(number, statusNumber)) {
						if (!TextUtils.isEmpty(statusLabel)) {
							// An empty or unrecognized label leaves stat UNKNOWN, so that row does
							// not end the search and later rows are still checked.
							if (statusLabel
									.equals("phone2crm.private")) {
								stat = ContactManager.NUMBER_STATUS_PRIVATE;
							} else if (statusLabel
									.equals("phone2crm.work")) {
								stat = ContactManager.NUMBER_STATUS_WORK;
							}
						}
						if (stat != ContactManager.NUMBER_STATUS_UNKNOWN) {
							contactFound = true;
						}
					}
					Log.i(LOG_TAG,
							"getContactInfoFromContactsByNumber; contactFound - "
									+ contactFound + "; status - " + stat,
							10);
					if (contactFound)
						break;
				}
				// Closed before either branch, so the cursor is released whether this contact
				// matched or not.
				pCur.close();
				// no status row for this number in this contact, try the next one
				if (!contactFound)
					continue;

				// Fills the result with the found status, the longest number seen so far and this
				// contact's display name.
				ci.Set(stat, phoneFound, nameFound, "", -1, 0);
				Log.i(LOG_TAG, "getContactInfoFromContactsByNumber - benchmark:"
						+ (new Date().getTime() - startTime), 7);
				pCur.close();
				return ci;
			}
		} finally {
			// Runs on both the early return and the fall-through, so the lookup cursor is always
			// closed.
			if (cur != null) {
				cur.close();
			}
		}

		// Reached when no contact had a recognized status for this number, including when the
		// lookup returned no rows.
		ci.Set(ContactManager.NUMBER_STATUS_UNKNOWN, phoneFound, nameFound, "", -1, 0);
		Log.i(LOG_TAG,
				"getContactInfoFromContactsByNumber - benchmark (not found contact):"
						+ (new Date().getTime() - startTime), 7);
		return ci;
	}

	/**
	 * Single place for number matching, so the cache, the status rows and the notification text
	 * all use the same loose PhoneNumberUtils comparison.
	 */
	public boolean comparePhoneNumbers(String number1, String number2) {
		boolean bRes = PhoneNumberUtils.compare(number1, number2);
		return bRes;
	}

	/**
	 * Shows the name in brackets only when it is non-empty. FLAG_ACTIVITY_NEW_TASK lets the
	 * activity start from a non-activity context, and CLEAR_TOP reuses an instance already on top
	 * of the stack.
	 */
	public void showAskNumberStatusDialog(String fullNumber, String name,
			long contactId) {
		String phoneAndName = fullNumber;
		if (!TextUtils.isEmpty(name)) {
			phoneAndName += " (" + name + ")";
		}
		String text = String.format(getResources().getString(
				R.string.ask_phone_status_dialog_text), phoneAndName);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(this, AskPhoneStatusDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("text", text);
		intent.putExtra("number", fullNumber);
		intent.putExtra("name", name);
		intent.putExtra("contactId", contactId);
		startActivity(intent);
	}

	/**
	 * Replaces any shown status notification with one that reports the number and its status.
	 * Tapping it opens AskPhoneStatusDialog with the current status and contact id, so the user
	 * can change the status. A null contact info does nothing.
	 */
	public void showConfirmationAlert(ContactInfo ci) {
		Log.i(LOG_TAG, "showConfirmationAlert 1;", 4);
		if (ci == null)
			return;
		HideLogNotification();
		String status;
		// Only WORK is shown as work; PRIVATE and UNKNOWN are both shown with the private label.
		if (ci.status == ContactManager.NUMBER_STATUS_WORK)
			status = getResources().getString(R.string.work);
		else
			status = getResources().getString(R.string.privat);

		String name = ci.number;
		// The name is added only when it does not itself match the number, which avoids showing a
		// number twice when the stored name is just that number.
		if (!TextUtils.isEmpty(ci.name)
				&& !comparePhoneNumbers(ci.name, ci.number))
			name += "\n(" + ci.name + ")";
		String tickerText = String.format(
				getResources().getString(R.string.phone_status_notification_text),
				name, status);
		String msg = String.format(getResources().getString(
				R.string.phone_status_notification_msg_text), status);
		// Recorded both as the notification time and as the start of the five-minute window used
		// by CheckLogNotification.
		lastNotificationShow = System.currentTimeMillis();

		Log.i(LOG_TAG, "showConfirmationAlert 2;", 4);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setTicker(tickerText).setWhen(lastNotificationShow)
				.setAutoCancel(true).setContentTitle(name)
				.setContentText(msg);

		String phoneAndName = ci.number;
		if (!TextUtils.isEmpty(ci.name)) {
			phoneAndName += " (" + ci.name + ")";
		}
		String text = String.format(getResources().getString(
				R.string.ask_phone_status_dialog_text), phoneAndName);
		Intent intent = new Intent(this, AskPhoneStatusDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("text", text);
		intent.putExtra("number", ci.number);
		intent.putExtra("name", ci.name);
		intent.putExtra("currentStatus", ci.status);
		intent.putExtra("contactId", ci.tempContactId);
		// FLAG_CANCEL_CURRENT drops an earlier pending intent with request code 0, so the dialog
		// receives this notification's extras rather than stale ones.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pIntent);
		Notification n = builder.build();
		notificationManager.notify(CALLS_NOTIFICATION_MSG_ID, n);
		bIsNotificationShowed = true;
		Log.i(LOG_TAG, "showConfirmationAlert 3;", 4);
	}

	public void HideLogNotification() {
		notificationManager.cancel(CALLS_NOTIFICATION_MSG_ID);
		bIsNotificationShowed = false;
	}

	/**
	 * Hides the notification only if it is shown and was posted at least 300000 ms (five minutes)
	 * ago. For example, posted at T, it is kept at T+299999 and hidden at T+300000.
	 */
	public void CheckLogNotification() {
		if (bIsNotificationShowed
				&& lastNotificationShow <= System.currentTimeMillis()
						- 300000L)
			HideLogNotification();
	}

	/**
	 * True when PhoneLookup returns any row for the number. The number is used as given here and
	 * is not normalized first.
	 */
	public boolean contactExists(String number) {
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] mPhoneNumberProjection = {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}

	@SuppressWarnings("unused")
	private int getContactIdForNumber(String phone) {
		Log.i(LOG_TAG, "getRawContactIdForNumber; number = " + phone,
				10);
		phone = Utils.normalizePhoneNumber(phone);
		Log.i(LOG_TAG, "getRawContactIdForNumber; number new = " + phone,
				10);

		int contactId = 0;
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone));
		String[] mPhoneNumberProjection = {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);
		try {
			Log.i(LOG_TAG,
					"getRawContactIdForNumber; cur.getCount() = "
							+ cur.getCount(), 10);
			if (cur.moveToFirst()) {
				contactId = cur.getInt(cur
						.getColumnIndex(ContactsContract.PhoneLookup._ID));
				Log.i(LOG_TAG, "getRawContactIdForNumber; contactId = "
						+ contactId, 10);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return contactId;
	}

	/**
	 * Works in two steps: it takes the contact id of the first PhoneLookup match, then returns the
	 * first positive RAW_CONTACT_ID among that contact's phone rows. That raw contact may belong
	 * to any of the contact's numbers, not necessarily this one. Returns 0 when either step finds
	 * nothing.
	 */
	private int getRawContactIdForNumber(String phone) {
		Log.i(LOG_TAG, "getRawContactIdForNumber; number = " + phone,
				10);
		phone = Utils.normalizePhoneNumber(phone);
		Log.i(LOG_TAG, "getRawContactIdForNumber; number new = " + phone,
				10);
		String rawId;
		int rawContactId = 0;
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone));
		String[] mPhoneNumberProjection = {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);
		int contactId = 0;
		try {
			Log.i(LOG_TAG,
					"getRawContactIdForNumber; cur.getCount() = "
							+ cur.getCount(), 10);
			if (cur.moveToFirst()) {
				contactId = cur.getInt(cur
						.getColumnIndex(ContactsContract.PhoneLookup._ID));
				Log.i(LOG_TAG, "getRawContactIdForNumber; contactId = "
						+ contactId, 10);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		// With no matching contact, the phone-row query is skipped and 0 is returned.
		if (contactId > 0) {
			Cursor pCur = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
							+ contactId, null, null);
			Log.i(LOG_TAG,
					"getRawContactIdForNumber; pCur.getCount() - "
							+ pCur.getCount(), 10);
			while (pCur.moveToNext()) {

				String phoneNumber = pCur
						.getString(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				rawId = pCur
						.getInt(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID))
						+ "";
				Log.i(LOG_TAG,
						"getRawContactIdForNumber; id = " + rawId,
						10);
				Log.d(LOG_TAG, "getRawContactIdForNumber; phone - "
						+ phoneNumber + "; number - " + phone
						+ "; rawContactId - " + rawContactId, 7);
				int tmp = pCur
						.getInt(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
				// Rows with a non-positive raw id are passed over, and the loop stops at the first
				// usable one.
				if (tmp > 0) {
					rawContactId = tmp;
					break;
				}
			}
			pCur.close();
		}
		Log.i(LOG_TAG, "getRawContactIdForNumber; rawContactId = "
				+ rawContactId, 10);
		return rawContactId;
	}

	/**
	 * Inserts one status row on the raw contact found for the number, and returns without writing
	 * when there is none. Earlier status rows for the number are not removed here;
	 * deleteStatusAttributeInExistContact does that. Provider errors are only logged.
	 */
	public void addStatusAttributeInExistContact(String phone, String status) {
		int rawContactId = getRawContactIdForNumber(phone);
		Log.i(LOG_TAG, "onMarkPhoneNumber - rawContactId: " + rawContactId,
				9);
		if (rawContactId == 0 || phone == null)
			return;

		Log.i(LOG_TAG, "addStatusAttributeInExistContact; number = " + phone,
				10);
		// The normalized number is stored in DATA2, which the lookup later compares with its own
		// normalized number.
		phone = Utils.normalizePhoneNumber(phone);
		Log.i(LOG_TAG, "addStatusAttributeInExistContact; number new = "
				+ phone, 10);

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
				.withValue(ContactsContract.Data.MIMETYPE, CUSTOM_MIME_TYPE)
				.withValue(ContactsContract.Data.DATA1, status)
				.withValue(ContactsContract.Data.DATA2, phone)
				.withValue(ContactsContract.CommonDataKinds.Phone.DATA3,
						"CallTracker").build());
		// Apply Changes:
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			Log.e(LOG_TAG,
					"addStatusAttributeInExistContact; E1: " + e.getMessage(),
					1);
		} catch (OperationApplicationException e) {
			Log.e(LOG_TAG,
					"addStatusAttributeInExistContact; E2: " + e.getMessage(),
					1);
		}
	}

	/**
	 * Gathers the ids of status rows recorded for this number across every contact the number
	 * matches, then removes them all in one delete call. Rows recorded for the contact's other
	 * numbers stay.
	 */
	public void deleteStatusAttributeInExistContact(String number,
			String statusTag) {

		Log.i(LOG_TAG, "deleteStatusAttributeInExistContact; number = "
				+ number, 10);
		number = Utils.normalizePhoneNumber(number);
		Log.i(LOG_TAG,
				"deleteStatusAttributeInExistContact; number new = " + number,
				10);

		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] mPhoneNumberProjection = {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);
		try {
			String ids = "";
			String separator = "";
			Log.i(LOG_TAG,
					"deleteStatusAttributeInExistContact; cur.getCount() = "
							+ cur.getCount(), 10);
			int oldRawContactId = 0;
			while (cur.moveToNext()) {
				// The value is PhoneLookup's contact id and is matched against Data.CONTACT_ID
				// below, despite the variable name.
				int rawContactId = cur.getInt(cur
						.getColumnIndex(ContactsContract.PhoneLookup._ID));
				Log.i(LOG_TAG,
						"deleteStatusAttributeInExistContact - rawContactId: "
								+ rawContactId, 9);
				if (rawContactId == 0 || number == null)
					continue;
				// Skips a contact only when it repeats the row just before it, because this lookup
				// sets no sort order.
				if (oldRawContactId == rawContactId)
					continue;
				oldRawContactId = rawContactId;

				Cursor pCur = getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						null,
						ContactsContract.Data.CONTACT_ID + " = ?" + " and "
								+ ContactsContract.Data.MIMETYPE + " = ?"
								+ " and "
								+ ContactsContract.CommonDataKinds.Phone.DATA3 + " = ?",
						new String[] { rawContactId + "", CUSTOM_MIME_TYPE, "CallTracker" },
						null);
				Log.i(LOG_TAG,
						"deleteStatusAttributeInExistContact; pCur.getCount() = "
								+ pCur.getCount(), 1);

				while (pCur.moveToNext()) {
					String phoneId = pCur.getString(pCur.getColumnIndex("_id"));
					String phoneNumber = pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.Data.DATA2));
					String statusLabelOld = pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
					String label = pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3));

					Log.i(LOG_TAG,
							"deleteStatusAttributeInExistContact; phone = "
									+ phoneNumber + "; statusLabelOld = "
									+ statusLabelOld + "; label = " + label
									+ "; contactNumber = " + number
									+ "; pCur.getCount() = " + pCur.getCount(),
							10);
					if (comparePhoneNumbers(number, phoneNumber)) {
						// Builds a comma list of row ids; for example, matches 12 and then 15 give
						// "12, 15".
						ids += separator + phoneId;
						if(TextUtils.isEmpty(separator))
							separator = ", ";
					}
				}
				pCur.close();
				
				Log.i(LOG_TAG, "deleteStatusAttributeInExistContact; ids = "+ids, 8);
			}
			// When nothing matched, no delete is issued.
			if (!TextUtils.isEmpty(ids)) {
				// The list holds row ids taken directly from the provider's _id column, placed
				// into an IN clause.
				String where = ContactsContract.Data._ID + " IN (" + ids + ")";
				int deleteCount = getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
						where, null);
				
				Log.i(LOG_TAG,
						"deleteStatusAttributeInExistContact; deleteCount = "
								+ deleteCount
								, 9);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Builds one batch in which the raw contact insert comes first. Each non-empty field adds a
	 * Data insert that refers back to it, and the whole batch goes to the provider in one
	 * applyBatch call. Disabling aggregation keeps the provider from merging the new raw contact
	 * into an existing contact. Any failure is logged and nothing is returned.
	 */
	public void addNewContact(String accountName, String name, String nickname,
			String company, String phone, String status, String phone2,
			String email, String address, String website, String im) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The raw contact insert is the first operation, so index 0 is the back reference every
		// Data row uses for its RAW_CONTACT_ID.
		int rawContactInsertIndex = ops.size();
		Log.i(LOG_TAG, "addContact; rawContactInsertIndex - "
				+ rawContactInsertIndex);
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
						accountName)
				.withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
						ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
				.build());

		if (!TextUtils.isEmpty(name)) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							name).build());
		}
		if (!TextUtils.isEmpty(nickname)) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Nickname.NAME,
							nickname).build());
		}
		if (!TextUtils.isEmpty(company)) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Organization.COMPANY,
							company)
					.withValue(
							ContactsContract.CommonDataKinds.Organization.TYPE,
							ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					.build());
		}

		// Chooses the phone type from the status label: "phone2crm.private" gives HOME,
		// "phone2crm.work" gives WORK, and any other or empty label gives MOBILE.
		if (!TextUtils.isEmpty(phone)) {
			int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			if (!TextUtils.isEmpty(status)) {
				phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
				if (status.equals("phone2crm.private")) {
					phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
				} else if (!status.equals("phone2crm.work")) {
					phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
				}
			}
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							phone)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							phoneType).build());
		}

		// Written whenever a status is given, with the phone as passed in, not normalized, stored
		// in DATA2 for later number matching.
		if (!TextUtils.isEmpty(status)) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, CUSTOM_MIME_TYPE)
					.withValue(ContactsContract.Data.DATA1, status)
					.withValue(ContactsContract.Data.DATA2, phone)
					.withValue(ContactsContract.CommonDataKinds.Phone.DATA3,
							"CallTracker").build());
		}

		// The second number is stored with the work fax type.
		if (!TextUtils.isEmpty(phone2)) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							phone2)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
					.build());
		}
		if (!TextUtils.isEmpty(email)) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Email.DATA,
							email)
					.withValue(
							ContactsContract.CommonDataKinds.Email.TYPE,
							ContactsContract.CommonDataKinds.Email.TYPE_HOME)
					.build());
		}

		if (!TextUtils.isEmpty(address)) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							address)
					.withValue(
							ContactsContract.CommonDataKinds.Email.TYPE,
							ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					.build());
		}

		if (!TextUtils.isEmpty(website)) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Website.URL,
							website)
					.withValue(
							ContactsContract.CommonDataKinds.Website.TYPE,
							ContactsContract.CommonDataKinds.Website.TYPE_WORK)
					.build());
		}

		// The IM handle is stored with the QQ protocol constant.
		if (!TextUtils.isEmpty(im)) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA, im)
					.withValue(
							ContactsContract.CommonDataKinds.Im.PROTOCOL,
							ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ)
					.build());
		}
		try {
			getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(LOG_TAG, "addContact; E1: " + e.getMessage(), 1);
		}
	}

	/**
	 * onPreExecute clears the previous result, doInBackground runs the provider lookup off the
	 * main thread, and onPostExecute runs on the main thread and merges the result into the cache.
	 * Only one number is looked up per task.
	 */
	class UpdateContactInfoTask extends AsyncTask<String, Void, Void> {
		ContactInfo ci;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ci = null;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				ErrorLog.clear();
				String phone = params[0];
				// An exception leaves ci null, so nothing is cached and a later call will try the
				// lookup again.
				ci = getContactInfoFromContactsByNumber(phone);
			} catch (Exception e) {
				Log.e(LOG_TAG, "UpdateContactInfoTask; E: " + e.getMessage(), 1);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Caching here keeps this task's writes to the shared list on the main thread.
			if (ci != null)
				AddToCache(ci);
		}
	}
}
