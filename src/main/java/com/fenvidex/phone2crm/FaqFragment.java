/*
 * Shows a screen with three buttons, each opening another activity with fixed sample extras: a
 * phone number, a name and a JSON array holding one record. logCalls reads the device call log,
 * newest entry first, but only when the permission checks pass. It takes only the top row and
 * passes its fields to Phone2CrmService.LogCallEvent when a service instance exists. prevId is the
 * one piece of state: it is read before any row is passed on. Any exception inside logCalls is
 * caught and logged, so callers never see it.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.Date;

public class FaqFragment extends BaseFragment {
    private static final String LOG_TAG = "FaqFragment";

    /**
     * Compared with the newest call-log _ID in logCalls to skip a row already handled; it starts
     * at -1.
     */
    private long prevId = -1;
    /**
     * Keeps the inflated root that init searches for the buttons.
     */
    View myView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Passing false for attachToRoot leaves adding the view to the container to the fragment
        // framework.
        myView = inflater.inflate(R.layout.faq_layout, container, false);
        init(myView);
        return myView;
    }

    /**
     * Each button id must exist in faq_layout, or findViewById returns null and setOnClickListener
     * throws.
     */
    private void init(View myView)
    {
        Button btn1 = myView.findViewById(R.id.button);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testCreateContact();
            }
        });
        Button btn2 = myView.findViewById(R.id.button2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testSearch();
            }
        });

        Button btn3 = myView.findViewById(R.id.button3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testCreateCallLog();
            }
        });
    }

    private void testCreateContact()
    {
        // The ContactInfo only carries the number into the "phone" extra.
        ContactInfo contact = new ContactInfo();
        contact.number = "+15550001234";
        // setClass makes the intent explicit, so CreateContactActivity is started whatever the
        // action says.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(getActivity(), CreateContactActivity.class);
        intent.putExtra("phone", contact.number);
        startActivity(intent);
    }

    private void testSearch()
    {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        // The filter value has no leading plus, while the record's MobilePhone in the JSON below
        // has one.
        intent.putExtra("filterValue", "15550001234");
        // The JSON goes through as one raw string extra, leading space included.
        intent.putExtra("resultFilterJson", " [{\"attributes\":{\"type\":\"Lead\",\"url\":\"/services/data/v20.0/sobjects/Lead/00Q2000000pm5mtEAA\"},\"Id\":\"00Q2000000pm5mtEAA\",\"Name\":\"Test User1\",\"Phone\":null,\"MobilePhone\":\"+15550001234\",\"Fax\":null}]");
        startActivity(intent);
    }

    private void testCreateCallLog()
    {
        Intent intent = new Intent(getActivity(), CreateCallLogActivity.class);
        intent.putExtra("phone", "15550001234");
        intent.putExtra("name", "j klgf");
        intent.putExtra("resultFilterJson", " [{\"attributes\":{\"type\":\"Lead\",\"url\":\"/services/data/v20.0/sobjects/Lead/00Q2000000pm5mtEAA\"},\"Id\":\"00Q2000000pm5mtEAA\",\"Name\":\"Test User1\",\"Phone\":null,\"MobilePhone\":\"+15550001234\",\"Fax\":null}]");
        startActivity(intent);
    }

    private void testLogCalls()
    {
        logCalls();
    }

    public void logCalls()
    {
        try {
            String[] projection = { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE };

            ContentResolver contentResolver = getActivity().getContentResolver();
            Uri callLogUri = CallLog.Calls.CONTENT_URI;

            // Below Android 6.0 (M) permissions are granted at install time, so the runtime
            // READ_CALL_LOG check is skipped there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                if(Utils.checkPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, false))
                {
                    // Sorting by _ID descending puts the latest call first, so moveToFirst lands
                    // on it.
                    Cursor callLogCursor = contentResolver.query(callLogUri, projection, null, null, "_ID DESC");

                    // On an empty call log both getCount and moveToFirst fail, and nothing is
                    // logged.
                    if(callLogCursor.getCount()>0 && callLogCursor.moveToFirst())
                    {
                        // Every column read here is in the projection, so getColumnIndex finds it.
                        long id = callLogCursor.getLong(callLogCursor.getColumnIndex(CallLog.Calls._ID));
                        // only the newest entry is logged, and only once
                        if(prevId!=id)
                        {
                            long date = callLogCursor.getLong(callLogCursor.getColumnIndex(CallLog.Calls.DATE));
                            long duration = callLogCursor.getLong(callLogCursor.getColumnIndex(CallLog.Calls.DURATION));
                            int type = callLogCursor.getInt(callLogCursor.getColumnIndex(CallLog.Calls.TYPE));
                            String phNumber = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.NUMBER));

                            String name = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                            // This holds the cached number label, not a number, and it is passed
                            // on in that argument slot.
                            String number = callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
                            int numberType = callLogCursor.getInt(callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));

                            Log.d(LOG_TAG, "Date now:"+new Date().getTime()+" date:"+(new Date(date)).toString()+"("+date+")"+" \nnumber: "+phNumber+" duration: "+duration+" type: "+type
                                    +"\ncached_name: "+name+" cached_number: "+number+" cached_number_type: "+numberType
                                    +" prevId: "+prevId
                                    , 5);

                            Phone2CrmService service = Phone2CrmService.getInstance();
                            // When getInstance returns null, the row is only written to the log
                            // and not passed on.
                            if(service!=null)
                                service.LogCallEvent(id, phNumber, "", date, duration, type, name, number, numberType, false, "");
                        }
                    }

                    // Closes the cursor after at most one row has been read.
                    if(callLogCursor!=null)
                        callLogCursor.close();
                }
            }
        }catch (Exception e)
        {
            // Errors are logged, not rethrown. This includes a null activity from getActivity when
            // the fragment is detached.
            Log.e(LOG_TAG, "logCalls; E: "+e.getMessage(), 1);
        }
    }
}
