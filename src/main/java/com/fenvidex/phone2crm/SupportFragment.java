/*
 * Support screen: it shows the address stored in Prefs.getEmailLog, and its send button hands the
 * hosting activity to Log.sendLogsByEmail, which composes the message with logs.
 */
package com.fenvidex.phone2crm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvidex.phone2crm.tools.Log;

/**
 * Обращение в поддержку: письмо с логами
 */
public class SupportFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.support_layout, container, false);
        // The title is set each time the view is created, so returning to this fragment restores
        // the support title.
        getActivity().setTitle(R.string.support);
        ((TextView) view.findViewById(R.id.support_email)).setText(Prefs.getPrefsPtr().getEmailLog());
        view.findViewById(R.id.support_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is read at click time, so the activity currently hosting the
                // fragment is passed, not the one present when the view was built.
                Log.sendLogsByEmail(getActivity());
            }
        });
        return view;
    }
}
