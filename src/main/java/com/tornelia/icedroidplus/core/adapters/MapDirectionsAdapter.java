/*
 * Shows a route's steps, one row each, reusing recycled rows. Each row has the step's number from
 * one, its HTML instructions rendered as text, and its distance and duration.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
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
public class MapDirectionsAdapter extends ListIceAdapter<GoogleDirectionsRouteStep> {
    public MapDirectionsAdapter(Context context, List<GoogleDirectionsRouteStep> steps) {
        super(context, steps);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused as is; all of its texts are overwritten below.
        row = row(row, R.layout.map_direction_item, parent);
        GoogleDirectionsRouteStep step = getItem(position);
        ((TextView) row.findViewById(R.id.mapdirection_instructions)).setText(
                (position + 1) + ". " + IceHtmlRenderer.fromHtml(step.instructions));
        ((TextView) row.findViewById(R.id.mapdirection_distance)).setText(step.distance + " - " + step.duration);
        return row;
    }
}
