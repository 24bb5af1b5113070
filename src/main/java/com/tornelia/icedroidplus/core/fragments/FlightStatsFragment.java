package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;

/**
 * The flight-information page. Minimal here (the menu routes only need to open it): it shows its title; the
 * airline and airport pickers and the flight status belong to the flight-information issue.
 */
public class FlightStatsFragment extends BaseIceFragment {

    private String title;

    public FlightStatsFragment() {
    }

    public FlightStatsFragment(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.info_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.info_progress).setVisibility(View.GONE);
    }

    @Override
    protected void setIceDescriptions() {
        ((TextView) view.findViewById(R.id.info_title)).setText(title);
    }
}
