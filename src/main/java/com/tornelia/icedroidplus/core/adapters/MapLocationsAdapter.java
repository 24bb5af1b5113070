/*
 * Shows the map's destinations as a list, one row each. Each row's two texts come from the item's
 * directionTo and directionLocation fields.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.DirectionItemInfo;

import java.util.List;

/**
 * The map's destinations: name and address of each.
 */
public class MapLocationsAdapter extends ListIceAdapter<DirectionItemInfo> {
    public MapLocationsAdapter(Context context, List<DirectionItemInfo> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Both texts are set again on every call, so a reused row never keeps the previous
        // destination's name or address.
        row = row(row, R.layout.map_location_item, parent);
        ((TextView) row.findViewById(R.id.maplocation_name)).setText(getItem(position).directionTo);
        ((TextView) row.findViewById(R.id.maplocation_address)).setText(getItem(position).directionLocation);
        return row;
    }
}
