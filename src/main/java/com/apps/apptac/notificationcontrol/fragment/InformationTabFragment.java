/*
 * Supplies the Info page's view by inflating one fixed layout, with no state or logic of its own.
 */
package com.apps.apptac.notificationcontrol.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apps.apptac.notificationcontrol.R;

/**
 * The Info page: what the app does and what it needs.
 */
public class InformationTabFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host adds the returned view to the pager
        // itself.
        return inflater.inflate(R.layout.information_tab_fragment, container, false);
    }
}
