package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.icedroidplus.core.R;

/**
 * The daily-events page. Minimal here (the menu routes only need to open it): it shows its "cardImage"; the
 * events and their filter belong to the daily-events issue.
 */
public class DailyEventsFragment extends BaseIceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.info_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.info_progress).setVisibility(View.GONE);
        loadImage(getArguments() == null ? null : getArguments().getString("cardImage"), view.findViewById(R.id.info_image));
    }

    @Override
    protected void setIceDescriptions() {
    }
}
