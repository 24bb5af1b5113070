/*
 * Dialog that asks for a route's start and end, with the start prefilled from the defaultAddress
 * argument. Its fields are public so the host can read the two entries after dismissal. Search
 * clears dialogClosed before dismissing, while the close button dismisses with it still true, so
 * the host can tell a search from a cancel.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Asks for a route's start and end, the start filled in with the property's address (argument defaultAddress).
 * The host reads origin and destination once it is dismissed; dialogClosed is true unless search was pressed.
 */
public class MapSearchDialogFragment extends BaseIceDialogFragment {
    /**
     * Public so the host can read what was typed once the dialog is gone.
     */
    public EditText origin;
    public EditText destination;
    /**
     * Starts true, so any dismissal other than the search button counts as closed.
     */
    public boolean dialogClosed = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, R.layout.map_search_dialog_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.mapsearch_header).setBackground(mTheme.colorHeaderBgGradient(context));
        origin = view.findViewById(R.id.mapsearch_origin);
        destination = view.findViewById(R.id.mapsearch_destination);
        // With no arguments the start field stays empty.
        if (getArguments() != null) {
            origin.setText(getArguments().getString("defaultAddress"));
        }
        ImageButton close = view.findViewById(R.id.mapsearch_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismiss());
        view.findViewById(R.id.mapsearch_search).setOnClickListener(v -> {
            // Cleared before dismiss so the flag is already final when the host reacts to the
            // dismissal.
            dialogClosed = false;
            dismiss();
        });
    }

    @Override
    protected void setIceDescriptions() {
        ((TextView) view.findViewById(R.id.mapsearch_title)).setText(IceDescriptions.get("directions", "searchTitle"));
        // Relies on origin and destination having been looked up in loadFragment.
        origin.setHint(IceDescriptions.get("directions", "originHint"));
        destination.setHint(IceDescriptions.get("directions", "destinationHint"));
        ((TextView) view.findViewById(R.id.mapsearch_search)).setText(IceDescriptions.get("directions", "searchLabel"));
    }
}
