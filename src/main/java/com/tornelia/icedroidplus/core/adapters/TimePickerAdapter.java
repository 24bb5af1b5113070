/*
 * One wheel of a time picker. It holds its own copy of the labels and fills each row's text view
 * with the label at that position. Rows come from a layout given by the caller, and the text view
 * in that layout is given by id.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of a time picker that does not wrap around (e.g. AM/PM between two blank rows), unlike
 * {@link EndlessTimePickerAdapter}.
 */
public class TimePickerAdapter extends BaseIceAdapter {

    private final LayoutInflater inflater;
    private final int layoutResourceId;
    private final int textViewResourceId;
    /**
     * Filled with a copy of the caller's list, so later changes to that list do not reach the
     * wheel.
     */
    private final List<String> data = new ArrayList<>();

    public TimePickerAdapter(Context context, int layoutResourceId, int textViewResourceId, List<String> data, int initialPosition) {
        super(context);
        // The inflater is taken once here and reused for every new row.
        inflater = LayoutInflater.from(context);
        this.layoutResourceId = layoutResourceId;
        this.textViewResourceId = textViewResourceId;
        this.data.addAll(data);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled view when there is one. Otherwise it inflates the caller's layout
        // without attaching it to the parent.
        View view = convertView != null ? convertView : inflater.inflate(layoutResourceId, parent, false);
        ((TextView) view.findViewById(textViewResourceId)).setText(data.get(position));
        return view;
    }
}
