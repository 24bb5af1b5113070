package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirectionsRouteStep;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;

import java.util.List;

/**
 * The steps of a route: numbered instructions with the distance and time of each.
 */
public class MapDirectionsAdapter extends BaseIceAdapter {
    private final List<GoogleDirectionsRouteStep> steps;

    public MapDirectionsAdapter(Context context, List<GoogleDirectionsRouteStep> steps) {
        super(context);
        this.steps = steps;
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public GoogleDirectionsRouteStep getItem(int position) {
        return steps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.map_direction_item, parent, false);
        }
        GoogleDirectionsRouteStep step = getItem(position);
        ((TextView) row.findViewById(R.id.mapdirection_instructions)).setText(
                (position + 1) + ". " + IceHtmlRenderer.fromHtml(step.instructions));
        ((TextView) row.findViewById(R.id.mapdirection_distance)).setText(step.distance + " - " + step.duration);
        return row;
    }
}
