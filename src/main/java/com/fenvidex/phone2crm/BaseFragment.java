/*
 * Base for menu fragments: onCreate puts the application's shared analytics Tracker into mTracker,
 * so subclasses can use it from onCreate on. The hosting activity's application must be a
 * Phone2CrmApplication.
 */
package com.fenvidex.phone2crm;

import android.app.Fragment;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;

/**
 * Базовый фрагмент экранов меню: трекер статистики приложения
 */
public class BaseFragment extends Fragment {
    public Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((Phone2CrmApplication) getActivity().getApplication()).getDefaultTracker();
    }
}
