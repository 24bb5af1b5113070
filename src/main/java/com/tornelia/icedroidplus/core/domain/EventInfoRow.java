/*
 * Row of the daily events list for one event. It shows the start time, the function and the
 * location.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.Row;

/** The daily-events list's row of one event: its start time, function and location. */
public class EventInfoRow implements Row {
    private final LayoutInflater inflater;
    private final EventInfo event;

    public EventInfoRow(Context context, LayoutInflater inflater, EventInfo event) {
        this.inflater = inflater;
        this.event = event;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The time is joined as given, with no padding. For example, startHour "9", startMinute
        // "05" and startAMPM "PM" show as "9:05 PM", so a two-digit minute must come from the
        // feed.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.event_info_row, parent, false);
        ((TextView) view.findViewById(R.id.eventinforow_time)).setText(event.startHour + ":" + event.startMinute + " " + event.startAMPM);
        ((TextView) view.findViewById(R.id.eventinforow_function)).setText(event.eventFunction);
        ((TextView) view.findViewById(R.id.eventinforow_location)).setText(event.eventLocation);
        return view;
    }
}
