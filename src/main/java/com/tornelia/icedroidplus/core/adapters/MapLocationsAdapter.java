package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.DirectionItemInfo;

import java.util.List;

/**
 * The map's destinations: name and address of each.
 */
public class MapLocationsAdapter extends BaseIceAdapter {
    private final List<DirectionItemInfo> items;

    public MapLocationsAdapter(Context context, List<DirectionItemInfo> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DirectionItemInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.map_location_item, parent, false);
        }
        ((TextView) row.findViewById(R.id.maplocation_name)).setText(getItem(position).directionTo);
        ((TextView) row.findViewById(R.id.maplocation_address)).setText(getItem(position).directionLocation);
        return row;
    }
}
