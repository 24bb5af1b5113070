/*
 * Header row of the daily events list for one company. It is built from a layout and painted with
 * the theme's header gradient.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.Row;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/** The daily-events list's header of one company. */
public class EventInfoHeaderRow implements Row {
    private final Context context;
    private final LayoutInflater inflater;
    private final String companyName;

    /**
     * The context is kept for the theme lookup when a new view is inflated.
     */
    public EventInfoHeaderRow(Context context, LayoutInflater inflater, String companyName) {
        this.context = context;
        this.inflater = inflater;
        this.companyName = companyName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.event_info_header_row, parent, false);
        // The gradient is built only for a newly inflated view. A recycled view is a header row
        // already painted, so only its company name needs setting again.
        if (convertView == null)
            view.setBackground(new IceThemeUtils(context).colorHeaderBgGradient(context));
        ((TextView) view.findViewById(R.id.eventinfoheader_company)).setText(companyName);
        return view;
    }
}
