/*
 * Lists each permission the app uses as granted or missing, and offers a button that requests the
 * missing ones. missing() checks every entry of PERMISSIONS against the activity. show() rebuilds
 * the list from that check and hides the button once nothing is missing.
 * onRequestPermissionsResult calls show() again, so the list reflects the user's answers.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Разрешения приложения: какие даны, и запрос недостающих
 */
public class PermissionFragment extends BaseFragment {
    /**
     * Request code passed to requestPermissions; the result handler does not check it.
     */
    private static final int REQUEST_PERMISSIONS = 3;
    // разрешения, которые запрашивает MainActivity
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_SMS};
    private ArrayAdapter<String> adapter;
    private Button requestButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permission_layout, container, false);
        getActivity().setTitle(R.string.permissions);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) view.findViewById(R.id.permission_list)).setAdapter(adapter);
        requestButton = view.findViewById(R.id.permission_request);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> missing = missing();
                // Only permissions not yet granted are requested, so permissions the user already
                // gave are not asked for again.
                requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
            }
        });
        show();
        return view;
    }

    private List<String> missing() {
        List<String> missing = new ArrayList<>();
        for (String p : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getActivity(), p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        }
        return missing;
    }

    private void show() {
        List<String> missing = missing();
        adapter.clear();
        for (String p : PERMISSIONS) {
            // Shows only the part after the last dot, so "android.permission.READ_SMS" appears as
            // "READ_SMS: " followed by the granted or missing text.
            adapter.add(p.substring(p.lastIndexOf('.') + 1) + ": "
                    + getString(missing.contains(p) ? R.string.permission_missing : R.string.permission_granted));
        }
        // The button disappears once every permission is granted and appears again whenever any is
        // missing.
        requestButton.setVisibility(missing.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores the arrays passed in and checks the permissions again, so the list matches the
        // real state.
        show();
    }
}
