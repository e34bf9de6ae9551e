/*
 * Lets the user attach a phone call or text message from the device log to a CRM record, add a
 * text comment, a recorded voice note and follow-up activities, then queue everything for
 * background upload. onCreate calls init, which reads the call details from the launching Intent
 * into mContactInfo and may start a SearchContact task to match the phone number. It also wires up
 * an AudioRec shared through GlobalVariables, whose broadcasts refresh the record and play
 * controls. The create button runs pinAudioToTheCall and then attemptCreate, which builds the
 * description and enqueues BackgroundServiceJobIntent work for the call and for each entry in
 * personList. Results from the search, contact-creation and activity screens return through
 * onActivityResult and update mContactInfo and personList.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.AudioRec;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateCallLogActivity extends BaseActivity {
	private final static String LOG_TAG = "CreateCallLogActivity";

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: ADD_ITEM_REQUEST
	 * appends a returned activity to personList and EDIT_ITEM_REQUEST replaces one.
	 */
	private final static int ADD_ITEM_REQUEST = 1;
	private final static int EDIT_ITEM_REQUEST = 2;
	/**
	 * SEARCH_OBJECT returns a CRM record picked from search results; CREATE_OBJECT returns a newly
	 * created one. Both set mContactInfo.crmId and name.
	 */
	private final static int SEARCH_OBJECT = 2001;
	private final static int CREATE_OBJECT = 2002;
	/**
	 * Sentinel position meaning "not one list item": used by CreateDataSendTask for call data, by
	 * endCreateTaskItem, and as the default for the "position" extra.
	 */
	private final static int ALL_TASKS_ITEMS = -1;
	private ListView listView;
	private ItemAdapter adapter;
	private TextView textViewRelatedObject;
	private TextView editDescription;
	private Button buttonCreate;
	private Button buttonCancel;
	private TextView buttonAdd;
	private TextView buttonPhoneCall;
	private TextView voice_note_txt;
	private TextView buttonSearch;
	private TextView buttonIconFile;
	private TextView info_txt;
	private RadioButton taskRadioButton;
	private RadioButton callRadioButton;
	private RadioButton eventRadioButton;
	private boolean start;
	private TextView duration;
	private TextView status;
	private TextView textList;
	private TextView list_calls;
	private Spinner spinnerDuration;
	private Spinner spinnerStatus;
	/**
	 * Copy of the phone extra, kept so onResume can search for the contact again.
	 */
	private String mPhone = "";

	/**
	 * phone and name come from the Intent in init; name is later stripped of whitespace to form
	 * the voice note file name.
	 */
	private String type;
	public String phone = "";
	public String name = "";
	public String call_id = "";
	public long date = 0;

    /**
     * When non-empty, prepareCallDescription appends this path, after the note-record label, to
     * the call description.
     */
    public String destPathNoteRecFile = "";
	/**
	 * Decides whether onActivityResult caches the chosen CRM record in the local contacts table.
	 * SearchContact clears it before looking up a known id and sets it when it falls back to a
	 * full search. The manual search button also sets it.
	 */
	private boolean saveDB = false;
	boolean rateLater = false;
	/**
	 * The call or message being logged. Created in init, changed by search and activity results
	 * and by attemptCreate, and serialised to JSON for the background jobs.
	 */
	private ContactInfo mContactInfo = null;
	/**
	 * Last search results. They are passed to SearchActivity so it can show them without searching
	 * again.
	 */
	private JSONArray mJsonArray = null;
	/**
	 * Seconds value taken from the recorder's "rest_sec" broadcast extra and shown while
	 * recording.
	 */
	private int record_rest_sec = 0;
	private boolean isAmazonTransferring = false;

	/**
	 * When true, onResume runs SearchContact again; onCreate and init both set it to false.
	 */
	private boolean needSearch = false;
	private boolean recordExist = false;
	private File recordFile;

	/**
	 * Receiver for recorder status broadcasts. It is registered at the end of onCreate and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver br;
	/**
	 * When set, sendRecordToMSDynamics and sendRecordToHighrise append it to the description after
	 * a space.
	 */
	String fileUrl;
	/**
	 * True when the Intent describes a text message rather than a call. It disables comment
	 * editing, hides the duration and changes the storage type and file prefix.
	 */
	boolean isMessage;
	MediaPlayer mPlayer = new MediaPlayer();


	/**
	 * Builds the screen in a fixed order: restore the about_call flag, request permissions, run
	 * init, select a default activity type, then set up the recorder and its receiver. init must
	 * run before the recorder setup because it creates mContactInfo, which is read there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_call_log1);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.create_call_log_title);

		// about_call round-trips through the Intent extra that onPause and onStop write, so it
		// survives pausing and resuming with the same Intent.
		if (getIntent() != null)
			about_call = getIntent().getBooleanExtra(PREF_ABOUT_CALL_INFO_SAVED, false);
		else
			about_call = false;

		needSearch = false;
		GlobalVariables.hubspotRefreshCount = 0;

        // READ_SMS is requested only when the "logSMS" preference is on; otherwise the list
        // without it is used.
        showSMSLabel = Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false);
		if (showSMSLabel)
			Utils.checkPermission(this, PERMISSIONS_REQUIRED, PERMISSION_REQUEST_START_CODE, true);
		else
			Utils.checkPermission(this, PERMISSIONS_REQUIRED_WITHOUT_SMS, PERMISSION_REQUEST_START_CODE, true);

		face = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

		init();
		// Each radio button's tag is a view name handed to CrmData.fillAdditionView with the
		// button. The first visible button, in the order call, task, event, is then clicked so one
		// type starts selected. If none is visible, nothing is selected, and any exception is only
		// logged.
		try {
			String viewName = (String) callRadioButton.getTag();
			CrmData.fillAdditionView(viewName, callRadioButton);

			viewName = (String) taskRadioButton.getTag();
			CrmData.fillAdditionView(viewName, taskRadioButton);

			viewName = (String) eventRadioButton.getTag();
			CrmData.fillAdditionView(viewName, eventRadioButton);

			if (callRadioButton.getVisibility() == View.VISIBLE)
				callRadioButton.performClick();
			else {
				if (taskRadioButton.getVisibility() == View.VISIBLE)
					taskRadioButton.performClick();
				else {
					if (eventRadioButton.getVisibility() == View.VISIBLE)
						eventRadioButton.performClick();
				}
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "CreateCollLog onCreate: E" + e.getMessage());
		}

		// Reuses a recorder kept in GlobalVariables, so a recording outlives re-creation of this
		// screen; onDestroy clears the shared reference.
		audioRec = GlobalVariables.audioRec;
		// A null or empty name falls back to the phone number, and whitespace is then removed. For
		// example, name "Front Desk" on a call gives the recorder base name "call_to_FrontDesk".
		if(name == null)
			name = phone;
		else if(name.isEmpty())
			name=phone;

		String fn ="call_to_";
		if( mContactInfo.isMessage)
		    fn  = "message_to_";

		if(!TextUtils.isEmpty(name)) {
			name = name.replaceAll("[\\s]", "");
		} else
			name = "";

		// The call-history id as text, "0" when the Intent had no callHistoryId extra.
		call_id = String.valueOf(mContactInfo.callHistoryId);

		// A new recorder is built only when none is shared, and it is then published for later
		// screens.
		if(audioRec == null) {
			audioRec = new AudioRec(this, fn+name, call_id);
            GlobalVariables.audioRec = audioRec;
        }


		findViewById(R.id.VoiceNoteLayout).setVisibility(View.VISIBLE);
		audioControlUpdate();
		setUpListeners();


		// The recorder reports its status and remaining seconds by broadcast. The status defaults
		// to 1 when missing, an ERROR ordinal logs the recorder's error text, and every broadcast
		// redraws the audio controls.
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int st = intent.getIntExtra("status", 1);
				record_rest_sec = intent.getIntExtra("rest_sec", 0);
				Log.d(LOG_TAG, "BroadcastReceiver " + st +" rest sec=" + record_rest_sec, 1);

				if (st == AudioRec.audioRecEvent.ERROR.ordinal()) {
					Log.e(LOG_TAG, "BroadcastReceiver Error " + audioRec.getStrError(), 1);
				}
				audioControlUpdate();
				Log.d(LOG_TAG, "BroadcastReceiver " + AudioRec.audioRecEvent.values(), 1);

			}
		};
		// This action string must match the one the recorder broadcasts, or the controls stop
		// updating.
		IntentFilter intentFilter = new IntentFilter("aa.audiorec.broadcast");
		registerReceiver(br, intentFilter);

	}

	/**
	 * Unregisters the receiver and drops the shared recorder so the next opening of this screen
	 * builds a fresh one.
	 */
	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy", 5);
		unregisterReceiver(br);
		GlobalVariables.audioRec = null;
		super.onDestroy();
	}

	/**
	 * Writes about_call back into the Intent so onResume and a re-created onCreate read the
	 * current value.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause ");
		getIntent().putExtra(PREF_ABOUT_CALL_INFO_SAVED, about_call);
	}

	/**
	 * about_call is reloaded from the Intent. A new search starts only when needSearch is set, the
	 * device is online and a phone number is known.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");

		if(getIntent() != null)
			about_call = getIntent().getBooleanExtra(PREF_ABOUT_CALL_INFO_SAVED, false);
		else
			about_call = false;

		if (needSearch && Utils.isOnline(this) && !TextUtils.isEmpty(mPhone)) {
			Log.d(LOG_TAG, "onResume Search");
			new SearchContact(this, mPhone).execute();
		}

	}

	/**
	 * Stops any recording or playback when the screen is no longer visible, so the microphone and
	 * speaker are not held, and releases mPlayer.
	 */
	@Override
	protected void onStop() {
		getIntent().putExtra(PREF_ABOUT_CALL_INFO_SAVED, about_call);
		Log.d(LOG_TAG, "onStop", 5);
		super.onStop();

        if (audioRec.isRecording())
			audioRec.stopRecord();
        if (audioRec.isPlaying())
			audioRec.stopPlaying();

        if (mPlayer != null)
			mPlayer.release();

	}

	/**
	 * For the audio request, the loop stops at the first denied result and logs that permission's
	 * name; the counter indexes permissions in step with grantResults. When all are granted it
	 * starts the recording the record button was waiting for. Other request codes go to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_AUDIO_CODE) {
			int countOfGrantedPermissions = 0;
			Log.d(LOG_TAG, "onRequestPermissionsResult AudioRec");
			for (int res : grantResults) {
				if (res != PackageManager.PERMISSION_GRANTED) {
					Log.d(LOG_TAG, "onRequestPermissionsResult AudioRec " +
							String.format(getString(R.string.permissionDenied), permissions[countOfGrantedPermissions]));
					return;
				}
				countOfGrantedPermissions++;
			}
			Log.d(LOG_TAG, "onRequestPermissionsResult- start record", 5);
			if (audioRec != null)
				audioRec.startRecord();
			return;
		}
        Log.d(LOG_TAG, "onRequestPermissionsResult ");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Looks up the views, loads the call details from the Intent into a new ContactInfo, shows
	 * them, may start a contact search, and sets the click handlers for create, cancel,
	 * add-contact and search.
	 */
	private void init() {

	    // The auth check still runs for other CRM types, but the next statement sets needSearch to
	    // false whatever this branch chose.
	    if(!CrmData.getCrmType().equalsIgnoreCase("salesforcecrm")) {
            if (!Prefs.getPrefsPtr().isAuthAndRequestIfNeed())
                needSearch = true;
            else
                needSearch = false;

        }
		needSearch = false;

		textViewRelatedObject = findViewById(R.id.textViewRelatedObject);
		editDescription = findViewById(R.id.editDescription);
		buttonCreate = findViewById(R.id.buttonCreate);
		buttonCancel = findViewById(R.id.buttonCancel);
		buttonAdd = findViewById(R.id.buttonCreateRelatedObject);
		buttonPhoneCall = findViewById(R.id.icon_file_audio_call);
		voice_note_txt = findViewById(R.id.voice_note_txt);
		buttonSearch = findViewById(R.id.buttonSearch);
		buttonIconFile = findViewById(R.id.icon_file_audio);
		info_txt = findViewById(R.id.info_txt);
		taskRadioButton = findViewById(R.id.task_radio_button);
		eventRadioButton = findViewById(R.id.event_radio_button);
		callRadioButton = findViewById(R.id.call_radio_button);
		textViewRelatedObject.setFocusable(false);
		edit_comment = findViewById(R.id.edit_comment);
		delete_comment = findViewById(R.id.delete_comment);

		// Glyph text views use the icon font asset, so their text renders as icons.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fontawesome-webfont.ttf");
		((TextView) findViewById(R.id.edit_comment)).setTypeface(font);
		((TextView) findViewById(R.id.delete_comment)).setTypeface(font);
		((TextView) findViewById(R.id.icon_file_audio)).setTypeface(font);
		((TextView) findViewById(R.id.recordButton)).setTypeface(font);
		((TextView) findViewById(R.id.playButton)).setTypeface(font);
		((TextView) findViewById(R.id.icon_file_audio_call)).setTypeface(font);
		((TextView) findViewById(R.id.icon_description)).setTypeface(font);
		((TextView) findViewById(R.id.addEntity)).setTypeface(font);
		((TextView) findViewById(R.id.addEntityTmp)).setTypeface(font);
		buttonSearch.setTypeface(font);
		buttonAdd.setTypeface(font);

		list_calls = findViewById(R.id.list_calls);
		taskRadioButton = findViewById(R.id.task_radio_button);
		eventRadioButton = findViewById(R.id.event_radio_button);
		callRadioButton = findViewById(R.id.call_radio_button);
		textViewRelatedObject.setFocusable(false);

		list_calls = findViewById(R.id.list_calls);
		listView = findViewById(R.id.reminder_list);

		listView = findViewById(R.id.reminder_list);
		// The adapter shows personList, the pending activities as JSON strings. personList is
		// changed directly elsewhere, so callers also call notifyDataSetChanged themselves.
		adapter = new ItemAdapter(this, R.layout.entries_layout, personList);
		adapter.setNotifyOnChange(true);
		listView.setAdapter(adapter);

		// Every action handler first checks for an active recording; while recording,
		// stopAudioRecording asks whether to cancel it instead of acting.
		edit_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog title reads "add" when the description is empty and "edit" otherwise.
				if(audioRec.isRecording())
					stopAudioRecording(view);
				else
					setComments(TextUtils.isEmpty(editDescription.getText().toString())
							? R.string.add : R.string.edit,
							R.string.add_comment_msg, editDescription.getText().toString() );
			}
		});

		// For a message the field shows only a shortened body, so tapping it opens the full body
		// read-only instead of the editor.
		editDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if(audioRec.isRecording())
					stopAudioRecording(view);
                else if( isMessage)
					readComments(mContactInfo.description);
                else
                    setComments(TextUtils.isEmpty(editDescription.getText().toString()) ? R.string.add : R.string.edit,
                            R.string.add_comment_msg, editDescription.getText().toString() );

			}
		});

		delete_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if(audioRec.isRecording())
					stopAudioRecording(view);
                else
					onRemoveComments();
			}
		});

		String displayLanguage = Locale.getDefault().getLanguage();
		Log.d("Superlocale", displayLanguage);

		mContactInfo = new ContactInfo();

		// Intent extras describe the call; missing numeric extras default to 0 and missing strings
		// to null.
		Intent intent = getIntent();

		phone = intent.getStringExtra("phone");
		name = intent.getStringExtra("name");
		String crmId = intent.getStringExtra("crmId");
		long callHistoryId = intent.getLongExtra("callHistoryId", 0);
		long durationInSeconds = intent.getLongExtra("duration", 0);
		long timeStamp = intent.getLongExtra("date", 0);
		int directionType = intent.getIntExtra("directionType", 0);
		int accountType = intent.getIntExtra("accountType", 0);
		String callHistoryName = intent.getStringExtra("callHistoryName");
		mPhone = phone;

		isMessage = intent.getBooleanExtra("isMessage", false);
		String desc = intent.getStringExtra("messsageBody");
		if (CrmData.isDebugMode())
			Log.d(LOG_TAG, "descriptionText:  " + desc);
		// Single quotes are doubled for SQL, so "it's" becomes "it''s".
		if (!TextUtils.isEmpty(desc))
			desc = desc.replace("'", "''");
		if (CrmData.isDebugMode())
			Log.e(LOG_TAG, "  mContactInfo.description after replace5 : " + desc, 1);
		mContactInfo.description = desc;
		mContactInfo.isMessage = isMessage;


		// In message mode the comment buttons are disabled, and the field shows the body shortened
		// by Utils.subStr to 30.
		if (isMessage) {
			edit_comment.setEnabled(false);
			delete_comment.setEnabled(false);
			editDescription.setText(Utils.subStr(desc, 30, true));
			info_txt.setText(R.string.message_information);
		}

		// The automatic contact search needs a connection, a logged-in CRM and a non-empty phone.
		if (Utils.isOnline(this) && CrmData.isLogged() && !TextUtils.isEmpty(phone))
			new SearchContact(this, phone).execute();


		String resultFilterJSON = intent.getStringExtra("resultFilterJson");
		mContactInfo.duration = durationInSeconds;
		mContactInfo.name = name;

		// A phone value that is not all digits, such as a sender name, is also stored as the
		// company. It becomes the name when no name was given.
		if (Utils.isDigitOnly(phone)) {
			Log.i(LOG_TAG, "init() isDigitOnly phone = " + phone);
			mContactInfo.number = phone;
		} else {
			if (TextUtils.isEmpty(name))
				mContactInfo.name = phone;
			mContactInfo.number = phone;
			mContactInfo.company = phone;
			Log.i(LOG_TAG, "init() else isDigitOnly phone = " + phone);
		}
		mContactInfo.crmId = crmId;
		mContactInfo.date = timeStamp;
		mContactInfo.callHistoryId = callHistoryId;
		mContactInfo.callHistoryName = callHistoryName;
		mContactInfo.directionType = directionType;
		mContactInfo.accountType = accountType;

		ImageView directionCallImageView = findViewById(R.id.directionCallImageView);

		// Missed and rejected calls share one icon; any other direction type is only logged and
		// keeps the layout's default image.
		switch (mContactInfo.directionType) {
			case CallLog.Calls.INCOMING_TYPE:
				directionCallImageView.setImageResource(R.mipmap.phone_call_in);
				Log.i(LOG_TAG, "init() contactInfo.directionType phone_call_in = " + mContactInfo.directionType);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				directionCallImageView.setImageResource(R.mipmap.phone_call_out);
				Log.i(LOG_TAG, "init() contactInfo.directionType phone_call_out = " + mContactInfo.directionType);
				break;
			case CallLog.Calls.MISSED_TYPE:
			case CallLog.Calls.REJECTED_TYPE:
				directionCallImageView.setImageResource(R.mipmap.phone_call_missed);
				Log.i(LOG_TAG, "init() contactInfo.directionType phone_call_missed = " + mContactInfo.directionType);
				break;
			default:
				Log.i(LOG_TAG, "init() contactInfo.directionType = " + mContactInfo.directionType);
		}

		updateControls();

		// A leading byte-order mark is removed before parsing. On a parse error mJsonArray keeps
		// its current value.
		if (!TextUtils.isEmpty(resultFilterJSON)) {
			resultFilterJSON = resultFilterJSON.replaceFirst("\uFEFF", "");
			Log.i(LOG_TAG, "getContactFromSalesForceCrmByNameAndPhone; response = "
					+ resultFilterJSON, 7);
			try {
				mJsonArray = new JSONArray(resultFilterJSON);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "init; E: " + e.getMessage(), 1);
			}
		} else
			mJsonArray = null;

		// Pins the voice note first so attemptCreate sees its file name. It then requires auth and
		// a description accepted by Utils.emptyDescription before calling attemptCreate and
		// starting LineService. A toast warns when no voice-note storage target is set.
		buttonCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if (audioRec.isRecording())
					stopAudioRecording(view);
				else {
                    pinAudioToTheCall();

					if (!Prefs.getPrefsPtr().isAuthAndRequestIfNeed()) return;
					String descrNotEmpty = editDescription.getText().toString();
					if (Utils.emptyDescription(getBaseContext(), descrNotEmpty)) {

						attemptCreate();
						Intent service = new Intent(getBaseContext(), LineService.class);
						LineService.enqueueWork(getBaseContext(), service);
						if (Prefs.getPrefsPtr().getVoiceCloud().equals(""))
							Toast.makeText(getApplicationContext(), R.string.file_save_method_not_set, Toast.LENGTH_LONG).show();

					}

				}
			}
		});
		// Cancel still pins the recorded note to mContactInfo, then closes without saving
		// anything.
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(audioRec.isRecording())
					stopAudioRecording(v);
                else {
					pinAudioToTheCall();
					finish();
				}
			}
		});
		// When a record is already linked, the user must confirm before a new one is created. Both
		// paths open CreateContactActivity with the number and name, and the result returns as
		// CREATE_OBJECT.
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (audioRec.isRecording())
					stopAudioRecording(v);
				else {
					if (!TextUtils.isEmpty(textViewRelatedObject.getText())) {
						AlertDialog.Builder builder = new AlertDialog.Builder(CreateCallLogActivity.this);
						builder.setMessage("Do you want dublicate this Contact?");
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int k) {
								Intent i = new Intent(Intent.ACTION_MAIN);
								i.setClass(CreateCallLogActivity.this, CreateContactActivity.class);
								i.putExtra("phone", mContactInfo.number);
								i.putExtra("name", mContactInfo.name);
								startActivityForResult(i, CREATE_OBJECT);
							}
						});
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int k) {
							}
						});
						builder.show();
					} else {
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.setClass(CreateCallLogActivity.this, CreateContactActivity.class);
						i.putExtra("phone", mContactInfo.number);
						i.putExtra("name", mContactInfo.name);
						startActivityForResult(i, CREATE_OBJECT);
					}
				}
			}
		});
		// Manual search passes the number and any earlier results. saveDB is set so the chosen
		// record gets cached locally.
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (audioRec.isRecording())
					stopAudioRecording(v);
                else {
					Intent i = new Intent(CreateCallLogActivity.this, SearchActivity.class);
					i.putExtra("filterValue", mContactInfo.number);
					if (mJsonArray != null)
						i.putExtra("resultFilterJson", mJsonArray.toString());
					startActivityForResult(i, SEARCH_OBJECT);
					saveDB = true;
				}
			}
		});

		setTextOfCall();

	}

	/**
	 * The argument is inverted on entry: true disables the activity, search, add, comment, cancel
	 * and create controls, and false enables them.
	 */
	void hideWhenRecording(boolean enabled) {
        enabled = !enabled;
		((LinearLayout)findViewById(R.id.add_activity)).setEnabled(enabled);
		buttonSearch.setEnabled(enabled);
		buttonAdd.setEnabled(enabled);
		edit_comment.setEnabled(enabled);
		delete_comment.setEnabled(enabled);
		buttonCancel.setEnabled(enabled);
		buttonCreate.setEnabled(enabled);
	}


	private void setUpListeners() {
		// set up onClickListeners for record and play buttons
        ((TextView)findViewById(R.id.recordButton)).setOnClickListener(recordClickListener);
        ((TextView)findViewById(R.id.playButton)).setOnClickListener(playClickListener);
    }

	/**
	 * Acts on the recorder state captured at the start of the click: whether it is recording,
	 * whether a file exists, and whether it is playing.
	 */
	private View.OnClickListener recordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isRec = audioRec.isRecording();
            boolean isAudFlExist = audioRec.isAudioFileExist();
            boolean isPlaying = audioRec.isPlaying();
			Log.d(LOG_TAG, String.format("recordClickListener isRec = %s  isAudFlExist = %s  isPlaying = %s",
                    isRec, isAudFlExist, isPlaying), 1);

			// With no file yet and the microphone permission held: for the first 10 counted
			// prompts, a missing upload target shows a warning whose OK button raises the counter;
			// from then on recording starts here. The warning does not block recording, because
			// the final branch still starts it when permission is held.
			if (!isAudFlExist && ActivityCompat.checkSelfPermission(CreateCallLogActivity.this,
					Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                Log.d(LOG_TAG, "AudioRec nvv - start imed", 5);
                int recAskNum = GlobalVariables.countAudioNoteDialog;
				// the first attempts only warn when no upload target is set
				if (recAskNum < 10) {

					if (TextUtils.isEmpty(Prefs.getPrefsPtr().getVoiceCloud())) {
						new AlertDialog.Builder(CreateCallLogActivity.this).setMessage(R.string.upload_not_set).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                GlobalVariables.countAudioNoteDialog++;
								dialog.dismiss();

							}
						}).show();
					}
				} else
					audioRec.startRecord();
			}

			// An existing file while idle stops any playback and asks before deleting the file.
			// The return keeps this click from also starting a new recording.
			if (!isRec && isAudFlExist) {
                if(isPlaying)
					audioRec.stopPlaying();

                AlertDialog alertDialog =  new AlertDialog.Builder(CreateCallLogActivity.this).setTitle(R.string.delete_record).setMessage(R.string.delete_record_question).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
						audioRec.clearAudioFile(true);
    				    dialog.dismiss();
                    }
    			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
    			}).show();
    			return;
    		}

		    if(isRec) {
				audioRec.stopRecord();
		    }
		    else{
                Log.d(LOG_TAG, "AudioRec - test permit", 5);
			    // When RECORD_AUDIO is missing, checkPermission requests it with
			    // PERMISSION_REQUEST_AUDIO_CODE, and onRequestPermissionsResult starts recording
			    // once it is granted.
			    if (Utils.checkPermission(CreateCallLogActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_AUDIO_CODE, true)) {
                    Log.d(LOG_TAG, "AudioRec nvv - start imed", 5);
			        audioRec.startRecord(); //start recording
			    }
		    }


		}
	};

	/**
	 * Toggles playback of the recorded note; the resulting broadcasts redraw the play icon.
	 */
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		public void onClick(View v) {
            Log.d(LOG_TAG, "playClickListener", 1);
            if( audioRec.isPlaying())
				audioRec.stopPlaying();
            else {
				audioRec.startPlaying();
			}
		}
	};


	/**
	 * Only clicks from the listed action controls prompt to cancel the recording; clicks from any
	 * other view are ignored.
	 */
	private void stopAudioRecording(View v) {


        String alert = getString(R.string.alert);
        String yes = getString(R.string.yes);
        String no = getString(R.string.no);
        boolean isrec = audioRec.isRecording();

        Log.d(LOG_TAG,"isRecording = "+ isrec);
         if(isrec) {
            switch (v.getId()) {
                case R.id.add_activity:
                case R.id.buttonCancel:
                case R.id.buttonCreate:
                case R.id.buttonCreateRelatedObject:
                case R.id.buttonSearch:
                case R.id.delete_comment:
                case R.id.edit_comment:
                case R.id.textViewRelatedObject:
                    String question = getString(R.string.cancel_recording);
                    showDialog(this, alert, question, yes, no, v);
                    break;
                default:break;
            }
        }
    }

	/**
	 * On yes, stops the recording and replays the click on v, so the action the user first chose
	 * goes ahead. It returns true whatever the user picks, because show() returns before any
	 * button is pressed; answer only records the choice inside the listeners.
	 */
	boolean showDialog(Context context, String title, String question, String yes, String no, final View v) {
		final boolean [] answer = new boolean[]{false};
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(question);
		alertDialog.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                if (audioRec.isRecording()) {
					audioRec.stopRecord();
					v.performClick();
				}
				answer[0] = true;
			}
		});

		alertDialog.setNegativeButton(no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answer[0] = false;
			}
		});

		alertDialog.show();

		return true;
	}

	/**
	 * Public click handler: while recording it asks to cancel, otherwise it opens the
	 * activity-type chooser.
	 */
	public void addCall(View v) {

	    if( audioRec.isRecording() )
            stopAudioRecording(v);
	    else
		    dialogShow();
	}

	/**
	 * Both buttons call updateControls, so the delete icon hides once the text is cleared.
	 */
	private void onRemoveComments() {
		Log.d(LOG_TAG, "onRemoveComments click", 9);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.delete);
		alertDialog.setMessage(R.string.comments_delete_ask);
		alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editDescription.setText("");
				dialog.dismiss();
				updateControls();
			}
		});
		alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				updateControls();
			}
		});
		alertDialog.show();
	}

	/**
	 * Edits the comment in a multi-line dialog prefilled with msg. OK trims the text into
	 * editDescription, and updateControls then shows or hides the delete icon.
	 */
	private void setComments (int header_id, int msg_id, final String msg) {


		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		final EditText input = new EditText(this);
		 
		input.setMinLines(1);
		input.setMaxLines(6);
		input.setSingleLine(false);
		input.setGravity(Gravity.TOP | Gravity.LEFT);
		input.setLines(5);
		input.setText(msg);
		alertDialog.setView(input);
        alertDialog.setTitle(header_id);

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int which) {
                        String value = input.getText().toString().trim();
                        editDescription.setText(value);
						updateControls();
                    }
                });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						updateControls();
                    }
		});
		alertDialog.show();
	}

	private void readComments(String msg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.message_body);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}

	/**
	 * Redraws the audio controls from the recorder state. The record icon is "clear" when a file
	 * exists, "stop" while recording, and "start" otherwise; it is red (0xffff0000) only in the
	 * idle, no-file state and black otherwise.
	 */
	private void audioControlUpdate() {

		
		TextView recordBtn = findViewById(R.id.recordButton);
		recordBtn.setTypeface(face);
		boolean isFileExist = audioRec.isAudioFileExist();

        Log.d(LOG_TAG, "isAudioFileExist audioControlUpdate:"+ isFileExist);
		String strRecIcon = isFileExist ? getResources().getString(R.string.iconRecordClear)
                : (audioRec.isRecording() ? getResources().getString(R.string.iconRecordStop) :
				getResources().getString(R.string.iconRecordStart));

		int clr = 0xff000000;
		recordBtn.setText(strRecIcon);
		if(!isFileExist && !audioRec.isRecording()) {
			clr =  0xffff0000;
		}
		recordBtn.setTextColor(clr);
		recordBtn.setEnabled(!isAmazonTransferring);

		// The info text shows the file size when idle with a file and the remaining seconds while
		// recording. It is hidden when there is neither a file nor a recording.
		TextView rest = findViewById(R.id.rest_sec);
		if(audioRec.isAudioFileExist() && !audioRec.isRecording() && !audioRec.isPlaying())
            rest.setText(String.format(getResources().getString(R.string.voice_note_file_size), audioRec.getAudioFileName(AudioRec.audioRecFileProp.SIZE)));
		if(audioRec.isRecording())
            rest.setText( String.format(getResources().getString(R.string.voice_note_average_time), record_rest_sec));
		rest.setVisibility((audioRec.isAudioFileExist() || audioRec.isRecording()) ? View.VISIBLE : View.GONE);

		TextView playBtn = findViewById(R.id.playButton);
		playBtn.setTypeface(face);
        // The play button appears only when a file exists and nothing is being recorded.
        playBtn.setVisibility(audioRec.isAudioFileExist() && !audioRec.isRecording() ? View.VISIBLE : View.GONE);
        playBtn.setText(audioRec.isPlaying() ? getResources().getString(R.string.iconPlayStop)
                : getResources().getString(R.string.iconPlayStart));
		playBtn.setEnabled(!isAmazonTransferring);

		TextView imgMicro = findViewById(R.id.microphoneImg);
		imgMicro.setTypeface(face);
		// The microphone icon shows during recording and animates out once, at the first update
		// after recording ends.
		if( audioRec.isRecording() )
            imgMicro.setVisibility(View.VISIBLE);
        else {
			if(imgMicro.getVisibility() == View.VISIBLE) {
                imgMicro.startAnimation(AnimationUtils.makeOutAnimation(this, true));
                imgMicro.setVisibility(View.GONE);

			}
		}

	}

	/**
	 * Reads a JSON config from a raw resource, choosing an alternate resource for one CRM type
	 * setting. Each key among call, deal, task, meeting, event and appointment is added when its
	 * object has "visible" true, always in that fixed order. Each check has its own try, so one
	 * malformed entry drops only that type.
	 */
	public void dialogShow() {
		final List<String> items = new ArrayList<>();
		String save_set;
                try {
          	  if(CrmData.getCrmType().equalsIgnoreCase("msdynamicscrm") && Prefs.getPrefsPtr().isDynamicsGP()) {
				save_set = Utils.getDataFromRawResource(this, "save_set_gp");
			  } else {
				save_set = Utils.getDataFromRawResource(this, R.raw.save_set);
		      }

			JSONObject jsonObject = new JSONObject(save_set);
			try{
				if(jsonObject.has("call")&&jsonObject.getJSONObject("call").getBoolean("visible")) {
					items.add("Call");
				}
			}catch (Exception e){
				Log.e(LOG_TAG, "dialogShow() + Call  E:" + e.getMessage());
			}
			try{
				if(jsonObject.has("deal")&&jsonObject.getJSONObject("deal").getBoolean("visible")){
					items.add("Deal");
				}
			}catch (Exception e){
				Log.e(LOG_TAG, "dialogShow() + Deal  E:" + e.getMessage());
			}
			try{
				if(jsonObject.has("task")&&jsonObject.getJSONObject("task").getBoolean("visible")){
					items.add("Task");
				}
			}catch (Exception e){
				Log.e(LOG_TAG, "dialogShow() + Task  E:" + e.getMessage());
			}
			try{
				if(jsonObject.has("meeting")&&jsonObject.getJSONObject("meeting").getBoolean("visible")){
					items.add("Meeting");
				}
			}catch (Exception e){
				Log.e(LOG_TAG, "dialogShow() + Meeting  E:" + e.getMessage());
			}
			try{
				if(jsonObject.has("event")&&jsonObject.getJSONObject("event").getBoolean("visible")){
					items.add("Event");
				}
			}catch (Exception e){
				Log.e(LOG_TAG, "dialogShow() + Event  E:" + e.getMessage());
			}
			try{
				if(jsonObject.has("appointment")&&jsonObject.getJSONObject("appointment").getBoolean("visible")){
					items.add("Appointment");
				}
			}catch (Exception e){
				Log.e(LOG_TAG, "dialogShow() + Appointment  E:" + e.getMessage());
			}

		}catch (JSONException e){
			Log.e(LOG_TAG, "dialogShow()  E:" + e.getMessage());
		}
		// With several types the user picks one in a dialog, and the first is used if none was
		// tapped. Otherwise the single listed type starts NewCall directly.
		if(items.size() > 1){
			final String[] myList=items.toArray(new String[0]);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.add_new_activities));
    		final String[] typeTask = new String[]{null};
            alertDialog.setSingleChoiceItems(myList, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    typeTask[0] = myList[which];
				}
			});
            alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(CreateCallLogActivity.this, NewCall.class);
                    if(typeTask[0] == null) typeTask[0] =  myList[0];
                    intent.putExtra("typeTask", typeTask[0]);
					startActivityForResult(intent, ADD_ITEM_REQUEST);
				}
			});
            alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
            alertDialog.show();

			}else{//one item in list
				Intent intent = new Intent(CreateCallLogActivity.this, NewCall.class);
			    final String[] typeTask = new String[]{null};
			    typeTask[0] = items.get(0);
                if(typeTask[0] == null) typeTask[0] =  items.get(0);
                Log.d(LOG_TAG, "New activity = " + typeTask[0]+"= " + items.get(0));
                intent.putExtra("typeTask", typeTask[0]);
				startActivityForResult(intent, ADD_ITEM_REQUEST);
			}
		}

	/**
	 * Shows the call date, duration and number. The date pattern starts with the day when the
	 * system date format does, for example "dd MMM, HH:mm", and uses "MMM dd , HH:mm" otherwise.
	 */
	public void setTextOfCall(){
		Locale locale = getResources().getConfiguration().locale;
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd , HH:mm", locale);
		String preferableDateFormat = Utils.getSystemDateFormat(this, "date");
		if (preferableDateFormat.startsWith("dd"))
			sdf = new SimpleDateFormat("dd MMM, HH:mm", locale);
		String dateString = sdf.format(mContactInfo.date);
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
		dateFormat.setTimeZone(timeZone);

		// The duration is formatted as mm:ss of a UTC time, so only the minutes within an hour
		// appear. For example 125 s gives "02:05", which becomes "02m 05s"; 3725 s gives the same
		// text.
		String durationString = dateFormat.format(new Date(mContactInfo.duration * 1000));
		SimpleDateFormat sdfDuration = new SimpleDateFormat("mm:ss", Locale.US);
		String durationStrFormatted = sdfDuration.format(mContactInfo.date);
		durationString = durationString.replace(":","m ");

		((TextView)findViewById(R.id.call_set_date)).setText(dateString);
		((TextView)findViewById(R.id.call_duration_set_time)).setText(durationString+"s");
		((TextView)findViewById(R.id.call_phone_set_text)).setText(mContactInfo.number);

		if (isMessage)
			((TextView)findViewById(R.id.call_duration_set_time)).setVisibility(View.GONE);


	}
	/**
	 * Saves only when online, when the subscription check passes (skipped in debug mode or when
	 * the service instance is null), and when a CRM record is linked. Otherwise it alerts, opens
	 * the subscription screen, or marks the related-object field and stops.
	 */
	private void attemptCreate() {
		if (!Utils.isOnline(this)) {
			Utils.showInformationAlertDialog(this, R.string.warning, R.string.no_internet);
			return;
		}

		Phone2CrmService phone2CrmService = Phone2CrmService.getInstance();

		if (!Utils.isDebugMode(this)) {
			if (phone2CrmService != null) {
				if(Prefs.getPrefsPtr().needGetSubscription()) {
					Toast.makeText(this, getString(R.string.msg_without_subscription), Toast.LENGTH_SHORT).show();
					startActivity(new Intent(this, SubscriptionActivity.class));
					return;
				}
			} else Log.d(LOG_TAG, "attemptCreate; phone2CrmServicePtr == null");
		}

		textViewRelatedObject.setError(null);

		String desc = "";

		View focusView = null;

		boolean cancel = false;
		if (TextUtils.isEmpty(textViewRelatedObject.getText().toString())) {
			textViewRelatedObject.setError(getString(R.string.error_field_required));
			focusView = textViewRelatedObject;
			cancel = true;
		}

		if (cancel) {
			Toast.makeText(this, R.string.choose_or_create_contact, Toast.LENGTH_SHORT).show();
			focusView.requestFocus();
		} else {

			desc = editDescription.getText().toString();
			if( !TextUtils.isEmpty(desc)) {
				desc = desc.replace("'", "''");
			}

			// A message keeps its body as the description; only calls take the edited text here.
			if (!isMessage)
				mContactInfo.description = desc;

			mContactInfo.isMessage = isMessage;
			Log.d(LOG_TAG, "saveCallToDatabase   isMessage   "+isMessage);

			saveRecordFiles();

			prepareTableRecordToSave();
		}
	}

	/**
	 * Intent extra key under which about_call is stored between pauses.
	 */
	private static final String PREF_ABOUT_CALL_INFO_SAVED = "about_callinfo_saved";
	private boolean about_call;
	/**
	 * A records row with this type and a call's history id marks that call's data as already
	 * saved.
	 */
	private final int LABEL_ABOUT_CALL_DATA_SAVED = 2;
	/**
	 * True when a marker row exists for the current call-history id; saveRecordFiles then skips
	 * queuing the call again.
	 */
	private boolean isAboutCallDataSaved() {
		String what = String.format("select _id from records where type=%d and history_id=%d", LABEL_ABOUT_CALL_DATA_SAVED, mContactInfo.callHistoryId);
		String [] rec = DBManager.getSingleRow(null, what, 1);
		return  (rec != null);
	}

	/**
	 * Inserts the marker row for the current call. closeDatabase is called only when openDatabase
	 * returned a database.
	 */
	private void saveLabelAboutCallDataSaved() {
		SQLiteDatabase database = null;
		try {
			database = DBManager.getInstance().openDatabase();
			database.execSQL(String.format("insert into records (history_id,type) values (%d, %d);", mContactInfo.callHistoryId, LABEL_ABOUT_CALL_DATA_SAVED));
		} catch (Exception ex) {
			Log.e(LOG_TAG, "saveLabelAboutCallDataSaved E1:" + ex.getMessage());
		} finally {
			if (database != null)
				DBManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Builds mContactInfo.description from the field text with quotes doubled. For calls, a
	 * "label: path" line for destPathNoteRecFile goes after the text on its own line, or alone
	 * when the field is empty. For example "Left message" with path "rec1.m4a" becomes "Left
	 * message\n<label>: rec1.m4a". Messages get the field text unchanged.
	 */
	private void prepareCallDescription() {

		String noteRecord = "";

		if (!TextUtils.isEmpty(destPathNoteRecFile)) {
			noteRecord = String.format("%s: %s", getString(R.string.note_record), destPathNoteRecFile);
			if (!TextUtils.isEmpty(""))
				noteRecord = "\n" + noteRecord;
		}


		String oldstr = editDescription.getText().toString();
		if( !TextUtils.isEmpty(oldstr))
			oldstr = oldstr.replace("'", "''");

		mContactInfo.description = oldstr;

		if (!isMessage) {
			if (TextUtils.isEmpty(oldstr))
				mContactInfo.description = noteRecord;
			else {
				mContactInfo.description = oldstr;
				if (!TextUtils.isEmpty(noteRecord))
					mContactInfo.description += "\n" + noteRecord;
			}
		}
	}

	/**
	 * Queues an upload job (type 1, action "3") for the pinned voice-note file when it exists.
	 * Nothing is queued here when the voice storage preference is "crm". Always returns true.
	 */
	private boolean prepareTableRecordToSave() {

		String noteFilename = mContactInfo.note_record_filename;

        if( Prefs.getPrefsPtr().getVoiceCloud().equalsIgnoreCase("crm"))
			return true;

		Log.d(LOG_TAG,"prepareTableRecordToSave  noteFilename " + noteFilename);

        if( noteFilename != null && (new File(noteFilename)).exists()) {

		    String history_id = String.valueOf(mContactInfo.callHistoryId);
			Intent temIntent = new Intent(this, BackgroundServiceJobIntent.class);
	        Intent intent = temIntent.putExtra("type", 1).putExtra("jo", noteFilename).putExtra("history_id", history_id)
                .setAction("3");
	        BackgroundServiceJobIntent.enqueueWork(this, intent);
        }

		return true;
	}

	/**
	 * Finalises the description, then queues the call and activity jobs only when this call has no
	 * "already saved" marker. Any exception is logged, and the shared recorder is dropped when the
	 * delete-after-upload preference is on.
	 */
	public void saveRecordFiles() {
		try {
            prepareCallDescription();
            if (!isAboutCallDataSaved()) {
                showProgress(true);
                saveCallToDatabase();
                saveTaskToDatabase();
            }
		} catch (Exception ex) {
			Log.e(LOG_TAG, "saveRecordFiles E1:" + ex.getMessage(), 5);
		}

		if (Prefs.getPrefsPtr().getDeleteAfterUpload())
			GlobalVariables.audioRec = null;
	}

	/**
	 * Chooses how the file link is added by CRM type; unknown types take the same path as
	 * "highrisecrm".
	 */
	public void sendRecordToCrm() {
		String crmType = CrmData.getCrmType();
		switch (crmType) {
			case "highrisecrm":
				sendRecordToHighrise();
				break;
			case "msdynamicscrm":
				sendRecordToMSDynamics();
				break;
			default:
				sendRecordToHighrise();
				break;
		}
	}


	public void sendRecordToMSDynamics() {
		if (fileUrl != null)
			mContactInfo.description = mContactInfo.description + " " + fileUrl;
	}

	public void sendRecordToHighrise() {
		if (fileUrl != null)
			mContactInfo.description = mContactInfo.description + " " + fileUrl;
	}

	/**
	 * Reads the success counter and asks for a rating when it is exactly 5, or when "later" was
	 * chosen and the counter is a multiple of 10, for example 20. It returns true only when no
	 * dialog is shown, which lets the caller go to the main screen.
	 */
	public boolean checkRateRecognizeIteration() {
		rateLater = Prefs.getPrefsPtr().getPrefsBoolByKey("rateLater", false);

		boolean isAsk = false;

		int count = Prefs.getPrefsPtr().getPrefsIntByKey ("countsuccsaved");
		Log.d(LOG_TAG, "checkRateRecognizeIteration(); rateLater = " + rateLater + " count = " + count, 3);
		if (count == 5 || (rateLater && (count % 10) == 0)) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.billing_rate_title));
			alertDialog.setMessage(getString(R.string.billing_rate_msg));
			alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(LOG_TAG, "Rate Call Tracker - Yes", 5);
					Utils.RateApp(CreateCallLogActivity.this, "",  getString(R.string.unable_to_find_market_app));
					Prefs.getPrefsPtr().sendStatistic(mTracker, "", "Rate It Ask", "Yes Rate It", 1);
					rateLater = false;
					Prefs.getPrefsPtr().saveRateRules (rateLater);
					dialog.cancel();
				}
			});
			alertDialog.setNeutralButton(getString(R.string.ask_later), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(LOG_TAG, "Rate Call Tracker - Ask later", 5);
					rateLater = true;
					Prefs.getPrefsPtr().sendStatistic(mTracker, "", "Rate It Ask", "Ask Later Rate It", 1);
					Prefs.getPrefsPtr().saveRateRules (rateLater);
					dialog.cancel();
				}
			});
			alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(LOG_TAG, "Rate Call Tracker - No", 5);
					rateLater = false;
					Prefs.getPrefsPtr().sendStatistic(mTracker, "", "Rate It Ask", "No Rate It", 1);
					Prefs.getPrefsPtr().saveRateRules (rateLater);
					dialog.cancel();
				}
			});
			// Every button calls dialog.cancel(), which fires this listener, so any answer or a
			// dismissal finishes the screen.
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			alertDialog.show();
		} else {
			isAsk = true;
		}
		return isAsk;
	}

	/**
	 * Hides the search button while busy. On API 13 and above the progress view fades with the
	 * short animation time, and its visibility is set both before and after the fade.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		View mCreateCallLogForm = findViewById(R.id.mCreateCallLogForm);
		final View mProgressView = findViewById(R.id.login_progress);
		buttonSearch.setVisibility(show ? View.GONE : View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(
					show ? 1 : 0).setListener(new AnimatorListenerAdapter() {@Override
			public void onAnimationEnd(Animator animation) {mProgressView.setVisibility(show ? View.VISIBLE : View.GONE); }
			});
		} else mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Copies the identifying fields into the given ContactInfo.
	 */
	private void setContactNamePhoneId(ContactInfo contactInfo, String phone,
									   String contactName, String crmId,
									   long callHistoryId, String callHistoryName) {
		contactInfo.number = phone;
		contactInfo.name = contactName;
		contactInfo.crmId = crmId;
		contactInfo.callHistoryId = callHistoryId;
		contactInfo.callHistoryName = callHistoryName;
	}

	/**
	 * Searches the CRM for the phone number in the background. Several hits open SearchActivity, a
	 * single hit links directly, and none leaves the screen unchanged.
	 */
	class SearchContact extends AsyncTask<Void, Void, Integer> {

		JSONArray jsonArray = null;
		Context context;
		String phone;

		SearchContact(Context context, String phone) {
			super();
			this.context = context;
			this.phone = phone;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		/**
		 * First looks up a CRM id cached in the local contacts table. With no hit it runs the full
		 * search and sets saveDB so a later pick is cached. Returns the hit count, or 0 on null or
		 * on an exception, whose message goes into ErrorLog if no error is set yet.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				ErrorLog.clear();
				phone = Utils.getStringForPathSearch(phone);
				saveDB = false;
				jsonArray = CrmData.getConfigureCRM().searchObjectID(context, DBManager.searchRowTableContacts(null, phone));
				if (jsonArray == null || jsonArray.length() < 1) {
					saveDB = true;
					jsonArray = CrmData.getConfigureCRM().searchObjectEvent(context, phone, true);
				}

				if (jsonArray != null) {
					Log.d(LOG_TAG, "Search result by Id array:  " + jsonArray.toString(), 1);
					return jsonArray.length();
				}
			} catch (Exception e) {
				String err = e.getLocalizedMessage();
				Log.e(LOG_TAG, "SearchContact->doInBackground; E: " + err);
				if (!ErrorLog.isError() && !TextUtils.isEmpty(err))
					ErrorLog.set(0, err, "");
			}
			return 0;
		}

		@Override
		protected void onPostExecute(final Integer success) {

			showProgress(false);
			// A single hit takes its Id, Name and attributes.type, with "leads" as the default
			// type. The switch sets the final accountType: 1 for person or contact types, 2 for
			// account or company types, 0 otherwise. For example "persons" gives 1.
			if (success > 1) {
				Intent i = new Intent(context, SearchActivity.class);
				i.putExtra("resultFilterJson", jsonArray.toString());
				Log.i(LOG_TAG, "JSON: " + jsonArray.toString());
				mJsonArray = jsonArray;
				startActivityForResult(i, SEARCH_OBJECT);
			} else if (success == 1) {
				try {
					String contactId = jsonArray.getJSONObject(0).getString("Id");
					String name = jsonArray.getJSONObject(0).getString("Name");
					JSONObject joAttributes = jsonArray.getJSONObject(0).optJSONObject("attributes");
					Log.d(LOG_TAG, "SearchContact-> joAttributes: " + joAttributes);
					String type = "";
					if (joAttributes != null)
						type = joAttributes.optString("type");

					if (TextUtils.isEmpty(type))
						type = "leads";

					mContactInfo.crmId = contactId;
					mContactInfo.name = name;
					mContactInfo.accountType = (type.equalsIgnoreCase("contacts")) ? 1 : 0;

					if (CrmData.getCrmType().equalsIgnoreCase("pipedrivecrm")) {
						mContactInfo.accountType = (type.equalsIgnoreCase("persons")) ? 1 : 0;
					}

					switch (type.toLowerCase()) {
						case "persons":
						case "contact":
						case "contacts":
						case "peoples":
							mContactInfo.accountType = 1;
							break;
						case "account":
						case "companies":
						case "accounts":
							mContactInfo.accountType = 2;
							break;
						case "lead":
						case "leads":
						case "deals":
							mContactInfo.accountType = 0;
							break;
						default:
							mContactInfo.accountType = 0;
							break;
					}


					updateControls();
				} catch (Exception e) {
					Log.e(LOG_TAG, "SearchContact->onPostExecute; E: " + e.getMessage());
				}
			}

		}

	}

	/**
	 * Request codes for permission prompts; only the audio code is handled here, the rest go to
	 * the base class.
	 */
	private final int PERMISSION_REQUEST_AUDIO_CODE = 1;
	private final int PERMISSION_REQUEST_START_CODE = 2;

	/**
	 * Icon typeface loaded in onCreate and applied by audioControlUpdate.
	 */
	private Typeface face = null;


	/**
	 * With a linked record the field shows its name. Without one, tapping the field shows a hint.
	 * The delete icon shows only for a non-empty description, and the list heading depends on
	 * whether any activities are pending.
	 */
	private void updateControls() {

		if (mContactInfo.crmId != null) {
			textViewRelatedObject.setError(null);
			textViewRelatedObject.setText(mContactInfo.name);
		} else {
			textViewRelatedObject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Toast.makeText(CreateCallLogActivity.this, R.string.create_or_find_contact, Toast.LENGTH_SHORT).show();
				}
			});
		}

		if(editDescription.getText().toString().isEmpty()) {
			delete_comment.setVisibility(View.GONE);
		} else {
			delete_comment.setVisibility(View.VISIBLE);
		}
		if(personList.size() > 0) {
			list_calls.setText(getString(R.string.your_activities));
		} else {
			list_calls.setText(getString(R.string.add_your_activities));
		}

	}

	/**
	 * The action bar's up button closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends either the call data, when strJO is empty, or one activity JSON from list position
	 * "position". A JSON parse failure sets bCanContinue to false, so doInBackground returns false
	 * at once.
	 */
	class CreateDataSendTask extends AsyncTask<Void, Void, Boolean> {

		Context context;
		JSONObject jo = null;
		int listPosition = ALL_TASKS_ITEMS;
		ContactInfo contactInfo;
		boolean isDataAboutCall = false;
		boolean bCanContinue = true;

		CreateDataSendTask(Context context, ContactInfo contactInfo, String strJO, int position) {
			super();
			this.context = context;
			this.contactInfo = contactInfo;
			listPosition = position;
			if (TextUtils.isEmpty(strJO))
				isDataAboutCall = true;
			else {
				try {
					jo = new JSONObject(strJO);
				} catch (Exception e) {
					bCanContinue = false;
					Log.e(LOG_TAG, "CreateDataSendTask- E: " + e.getMessage());
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Log.d(LOG_TAG, "CreateDataSendTask->doInBackground;start:", 5);

			if (!bCanContinue) return false;
			try {
				ErrorLog.clear();
				// Call data counts as sent when the CRM returns a non-empty id; the call is then
				// also logged locally.
				if (isDataAboutCall) {
					String id = CrmData.getConfigureCRM().sendDataAboutCallToCrm(context, contactInfo);
					if (!TextUtils.isEmpty(id)) {
						logToLocalDB(contactInfo, "call");
						return true;
					} else {
						return false;
					}
				} else {
					return CrmData.getConfigureCRM().sendDataToCrm(context, contactInfo, jo);
				}
			} catch (Exception e) {
				String err = e.getLocalizedMessage();
				Log.e(LOG_TAG, "CreateDataSendTask->doInBackground; E: " + err);
				if (!ErrorLog.isError() && !TextUtils.isEmpty(err))
					ErrorLog.set(0, err, "");
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success_ok) {

			showProgress(false);
			// A failed call send shows the ErrorLog message or a generic one. A failed activity
			// keeps an error in ErrorLog so endCreateTaskItem can tag that list item with it.
			if (!success_ok) {
				String error = ErrorLog.get();
				if (isDataAboutCall) {
					if (!ErrorLog.isError())
						error = context.getString(R.string.call_log_creating_error);
					Toast.makeText(CreateCallLogActivity.this, error, Toast.LENGTH_LONG).show();
				} else {
					if (TextUtils.isEmpty(error))
						error = context.getString(R.string.unknown_error);
					if (!ErrorLog.isError())
						ErrorLog.set(0, error, "");
					endCreateTaskItem(listPosition);

				}
			} else {
				// A successful call send sets about_call; a successful activity send removes that
				// item through endCreateTaskItem.
				ErrorLog.clear();
				if (isDataAboutCall) {
					about_call = true;
					endCreateTaskItem(ALL_TASKS_ITEMS);
				} else {
					endCreateTaskItem(listPosition);
				}
			}
		}

	}

	/**
	 * Inserts one row into the local "calls" table. storageType is replaced by "call" or "message"
	 * from contactInfo.isMessage, and a message's duration is set to -1 on the passed object.
	 * closeDatabase runs even when opening or inserting failed.
	 */
	static void logToLocalDB(ContactInfo contactInfo, String storageType) {

		ContentValues values = new ContentValues();
		try {
			SQLiteDatabase database = DBManager.getInstance().openDatabase();

			if (database != null) {
				values.clear();
				values.put("crm_id", contactInfo.crmId);
				values.put("phone_id", contactInfo.callHistoryId);
				values.put("contact_name", contactInfo.callHistoryName);
				values.put("number", contactInfo.number);
				storageType = "call";
				if(contactInfo.isMessage)
					storageType = "message";
				values.put("storageType", storageType);
				values.put("date_time", contactInfo.timeStamp);
				if(contactInfo.isMessage)
					contactInfo.duration = -1;
				values.put("duration", contactInfo.duration);
				values.put("type", contactInfo.directionType);
				values.put("crm_name", contactInfo.name);

				long res = database.insert("calls", null, values);
				Log.i(LOG_TAG, "INSERT " + res);
				Log.i(LOG_TAG, "\ncrm_id  "+ contactInfo.crmId
						+"\nphone_id  "+ contactInfo.callHistoryId
						+"\nduration  "+ contactInfo.duration
						+" \nstorageType "+ storageType);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "logToLocalDB E: " + e.getMessage(), 5);
		}
		DBManager.getInstance().closeDatabase();
	}

	/**
	 * Queues the call itself (type 4, action "3") with the history id and ContactInfo JSON, logs
	 * it locally, and finishes. finish() does not return early, so saveRecordFiles continues to
	 * saveTaskToDatabase.
	 */
	public void saveCallToDatabase() {

		Intent temIntent = new Intent(this, BackgroundServiceJobIntent.class);
		Intent intent = temIntent.setAction("3");
		intent.putExtra("history_id", String.valueOf(mContactInfo.callHistoryId)).
				putExtra("type", 4);

		mContactInfo.isMessage = isMessage;
		Log.d(LOG_TAG, "saveCallToDatabase   isMessage   "+isMessage);

		intent.putExtra("contactInfo", mContactInfo.getJson().toString());
		BackgroundServiceJobIntent.enqueueWork(this, intent);

		logToLocalDB(mContactInfo, "call");

		Log.d(LOG_TAG,"saveCallToDatabase");
		Log.d(LOG_TAG,"saveCallToDatabase   mContactInfo  "+ mContactInfo);
		Toast.makeText(this, R.string.success, Toast.LENGTH_LONG).show();
		finish();

	}

	/**
	 * Queues one job (type 3) per entry in personList, each carrying the ContactInfo JSON and that
	 * entry's JSON. An empty list queues nothing.
	 */
	public void saveTaskToDatabase() {

		for (int it = 0; it<(personList.size()); it++){

			mContactInfo.isMessage = isMessage;
			Log.d(LOG_TAG, "saveCallToDatabase   isMessage   " + isMessage);

			Intent temIntent = new Intent(this, BackgroundServiceJobIntent.class);
			Intent intent = temIntent.setAction("3");
			intent.putExtra("contactInfo",  mContactInfo.getJson().toString());

			intent.putExtra("history_id", String.valueOf(mContactInfo.callHistoryId)).
					putExtra("jo", personList.get(it)).
					putExtra("type", 3);
			BackgroundServiceJobIntent.enqueueWork(this, intent);

			Log.d(LOG_TAG, "saveTaskToDatabase");
			Log.d(LOG_TAG, "saveTaskToDatabase  mContactInfo   " + mContactInfo);

			Toast.makeText(this, R.string.success, Toast.LENGTH_LONG).show();
			finish();
		}

	}

	/**
	 * Processes the result for one list item. An empty list counts as a full success: statistics,
	 * counter increment, rating check, and a jump to the main screen if no rating is asked.
	 * ALL_TASKS_ITEMS with items left does nothing, and a position past the end is only logged.
	 */
	private void endCreateTaskItem( int position ) {
		int count = personList.size();
		JSONObject jo = null;

		if (count == 0) {
			Prefs.getPrefsPtr().sendStatistic (mTracker, "", "Call Save", "Call Save Success",  1);
			Toast.makeText(this, R.string.success, Toast.LENGTH_LONG).show();
			int nSuc = Prefs.getPrefsPtr().getPrefsIntByKey("countsuccsaved");
			Prefs.getPrefsPtr().savePrefsByKey("countsuccsaved", nSuc+1);
			boolean isLatter = checkRateRecognizeIteration();
			if(isLatter)
				finishInCreatingCallLog();
		} else if (position == ALL_TASKS_ITEMS) {
		} else if( position >= count) {
			Log.e(LOG_TAG, "endCreateTaskItem; invalid pos = "+position);
		} else {
			int prevPosition = position - 1;
			// A failed item gets an "error" field added to its JSON and stays in the list; a
			// successful one is removed.
			if(ErrorLog.isError()) {
                try {
                    jo = new JSONObject(personList.get(position));
                    jo.put("error", ErrorLog.get());
                    personList.set(position, jo.toString());
                } catch (Exception ex) {
                    Log.e(LOG_TAG, String.format("endCreateTaskItem; cr JSON pos = %d  E:%s", position, ex.getMessage()));
                    return;
                }
            } else
                personList.remove(position);

			// After position 0 is handled, an empty list means success. Otherwise an error is
			// shown; for example, one failed item stays, giving size 1 and an error toast. Any
			// higher position only refreshes the list.
			if(prevPosition >= 0) {
				adapter.notifyDataSetChanged();
			} else if (personList.size() == 0) {
				Prefs.getPrefsPtr().sendStatistic (mTracker, "", "Call Save", "Call Save Success", 1);
                Toast.makeText(this, R.string.success, Toast.LENGTH_LONG).show();
				int nSuc = Prefs.getPrefsPtr().getPrefsIntByKey("countsuccsaved");
				Prefs.getPrefsPtr().savePrefsByKey("countsuccsaved", nSuc+1);
				boolean isLatter = checkRateRecognizeIteration();
				if(isLatter)
					finishInCreatingCallLog();
			} else {
				Prefs.getPrefsPtr().sendStatistic (mTracker, "", "Call Save", "Call Save Error", 1);
				Toast.makeText(this, R.string.error_create_task, Toast.LENGTH_LONG).show();
            }
		}
	}

	/**
	 * Opens MainActivity with new-task and clear-task flags, so this screen and the rest of the
	 * back stack are gone.
	 */
	void finishInCreatingCallLog(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}


	/**
	 * Applies results from the search, create-contact, add-activity and edit-activity screens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SEARCH_OBJECT) {
			if (resultCode == Activity.RESULT_OK) {

				String crmId = data.getStringExtra("id");
				String name = data.getStringExtra("name");
				String type = data.getStringExtra("type");

				String jsonArrayStr = data.getStringExtra("searchJsonArray");
				if (!TextUtils.isEmpty(jsonArrayStr)) {
					try {
						mJsonArray = new JSONArray(jsonArrayStr);
					} catch (JSONException e) {
						Log.e(LOG_TAG, "onActivityResult: requestCode == SEARCH_OBJECT; can't create JsonArray. jsonArray = " + jsonArrayStr, 1);
					}
				}

				// Maps the returned record type to accountType by CRM type: 0 lead-like, 1 contact
				// or person, 2 account or company, 3 deals in one case. The groups run in
				// sequence, so a CRM listed in two groups ends with the later group's value. Some
				// groups set the value only for the listed names and keep the previous value
				// otherwise.
				if(CrmData.getCrmType().equalsIgnoreCase("apptivocrm")
						|| CrmData.getCrmType().equalsIgnoreCase("basecrm")
						|| CrmData.getCrmType().equalsIgnoreCase("insightlycrm")
						|| CrmData.getCrmType().equalsIgnoreCase("vtigercrm")
						|| CrmData.getCrmType().equalsIgnoreCase("msdynamicscrm")
						|| CrmData.getCrmType().equalsIgnoreCase("bitrixcrm")
						|| CrmData.getCrmType().equalsIgnoreCase("bpmcrm")
						|| CrmData.getCrmType().equalsIgnoreCase("orocrm")
						|| CrmData.getCrmType().equalsIgnoreCase("solvecrm")
						|| CrmData.getCrmType().equalsIgnoreCase("zurmocrm")
						|| CrmData.getCrmType().equalsIgnoreCase("workbookscrm")){

					if (type.equalsIgnoreCase("leads"))
						mContactInfo.accountType = 0;
					else
						mContactInfo.accountType = 1;

				}
				if(CrmData.getCrmType().equalsIgnoreCase("sugarcrm")
						|| CrmData.getCrmType().equalsIgnoreCase("bitrixcrm")
						|| CrmData.getCrmType().equalsIgnoreCase("zohocrm")
						|| CrmData.getCrmType().equalsIgnoreCase("suitecrm")){

					switch (type.toLowerCase()) {
						case "contacts":
							mContactInfo.accountType = 1;
							break;
						case "companies":
						case "accounts":
							mContactInfo.accountType = 2;
							break;
						default:
							mContactInfo.accountType = 0;
							break;
					}


				}
				if (CrmData.getCrmType().equalsIgnoreCase("prosperworkscrm")) {
					switch (type.toLowerCase()) {
						case "peoples":
							mContactInfo.accountType = 1;
							break;
						default:
							mContactInfo.accountType = 0;
							break;
					}
				}

				if(CrmData.getCrmType().equalsIgnoreCase("amocrm")
						|| CrmData.getCrmType().equalsIgnoreCase("hubspotcrm")) {
					if (type.equalsIgnoreCase("contacts")) mContactInfo.accountType = 1;
					if (type.equalsIgnoreCase("companies")) mContactInfo.accountType = 2;

				}
				if (CrmData.getCrmType().equalsIgnoreCase("salesforcecrm")) {
					Log.d(LOG_TAG,"salesforcecrm; type = " + type, 5);
					if (type.equalsIgnoreCase("Lead")) mContactInfo.accountType = 0;
					if (type.equalsIgnoreCase("account")) mContactInfo.accountType = 2;
					if (type.equalsIgnoreCase("contact")) mContactInfo.accountType = 1;

				}

				if (CrmData.getCrmType().equalsIgnoreCase("pipedrivecrm")) {
					if (type.equalsIgnoreCase("persons")) mContactInfo.accountType = 1;
					if (type.equalsIgnoreCase("deals")) mContactInfo.accountType = 3;
				}

				mContactInfo.crmId = crmId;
				mContactInfo.name = name;


				// Caches number and crmId locally, so the next SearchContact finds the record
				// through its id lookup.
				if (saveDB)
					DBManager.addRowTableContacts(null, mContactInfo.number, mContactInfo.crmId, mContactInfo.accountType);

				updateControls();
			}
		} else if (requestCode == CREATE_OBJECT) {
			if (resultCode == Activity.RESULT_OK) {

				String strCrmId = data.getStringExtra("id");
				String strAccName = data.getStringExtra("name");
				// The created record's type arrives directly, with 0 when absent.
				mContactInfo.accountType = data.getIntExtra("contact_type", 0);

				mContactInfo.crmId = strCrmId;
				mContactInfo.name = strAccName;

				updateControls();

			}
		}

		// Adds the returned activity JSON; the list and heading refresh even when the screen was
		// cancelled.
		if (requestCode == ADD_ITEM_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {

				String personGet = data.getStringExtra("personGet");
				personList.add(personGet);

			}
			updateControls();
			adapter.notifyDataSetChanged();
		}
		// Replaces the edited entry in place, keeping its position in the list.
		if (requestCode == EDIT_ITEM_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {

				int position = data.getIntExtra("position", ALL_TASKS_ITEMS);
				if (position != ALL_TASKS_ITEMS) {
					personList.remove(position);
					String personGet = data.getStringExtra("personGet");
					personList.add(position,
							personGet);
				}
				updateControls();
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Pending activities as JSON strings: shown by the adapter, queued by saveTaskToDatabase, and
	 * pruned by endCreateTaskItem.
	 */
	private ArrayList<String> personList = new ArrayList<>();

    boolean showSMSLabel = false;
	/**
	 * Full permission set requested at start; the list without SMS drops only READ_SMS.
	 */
	final String[] PERMISSIONS_REQUIRED = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.PROCESS_OUTGOING_CALLS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.RECEIVE_BOOT_COMPLETED,
			Manifest.permission.READ_SMS
	};
	final String[] PERMISSIONS_REQUIRED_WITHOUT_SMS = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.PROCESS_OUTGOING_CALLS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.RECEIVE_BOOT_COMPLETED
	};

	private TextView edit_comment;
	private TextView delete_comment;
	/**
	 * The same object as GlobalVariables.audioRec while this screen is alive.
	 */
	private AudioRec audioRec = null;


	/**
	 * Pins the voice note after the base class starts finishing, so the file name is still stored
	 * in mContactInfo.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		pinAudioToTheCall();
	}

	/**
	 * Moves the recorder's full file name into mContactInfo.note_record_filename and clears the
	 * recorder's stored name. prepareTableRecordToSave later uploads that file. Nothing changes
	 * when no file name is set.
	 */
	public void pinAudioToTheCall() {
		String noteFilename = audioRec.getAudioFileName(AudioRec.audioRecFileProp.FULLNAME);
		Log.d(LOG_TAG, "pinAudioToTheCall note = "+noteFilename);

		if( !TextUtils.isEmpty(noteFilename)) {
			mContactInfo.note_record_filename = noteFilename;
            audioRec.clearaudioFileName();
        }
	}
}
