/*
 * Supplies a fragment whose screen is the buy_layout resource, inflated again each time the host
 * requests its view.
 */
package com.fenvidex.phone2crm;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BuyFragment extends BaseFragment {

    View myView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false lets the fragment manager attach the view to container itself.
        myView = inflater.inflate(R.layout.buy_layout, container, false);
        return myView;
    }
}
