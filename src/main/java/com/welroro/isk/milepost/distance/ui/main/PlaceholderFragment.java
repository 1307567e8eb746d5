/*
 * Builds one page of a sectioned screen: newInstance stores the page index in the fragment's
 * arguments, onCreate reads it back and hands it to a PageViewModel scoped to this fragment, and
 * onCreateView inflates a fixed layout.
 */
package com.welroro.isk.milepost.distance.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.welroro.isk.milepost.distance.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class PlaceholderFragment extends Fragment {

    private PageViewModel pageViewModel;
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static PlaceholderFragment newInstance(int index) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        // Keeping the index in the arguments bundle rather than a field lets the framework restore
        // it when it recreates the fragment.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        int index = 0;
        // With no arguments the index is 1; arguments without the key give getInt's default of 0.
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        } else {
            index = 1;
        }
        pageViewModel.setIndex(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_activity2, container, false);
    }
}
