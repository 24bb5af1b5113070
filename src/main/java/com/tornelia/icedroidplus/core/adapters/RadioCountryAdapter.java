/*
 * Shows radio countries in the alarm sound list's rows. The parent gets only the country labels,
 * while getItem hands back the full RadioCountry at the same position.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;

import com.tornelia.icedroidplus.core.domain.RadioCountry;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The radio station chooser's list of RadioCountrys, one radio-style row each.
 */
public class RadioCountryAdapter extends AlarmSoundAdapter {
    private final List<RadioCountry> items;

    public RadioCountryAdapter(Context context, List<RadioCountry> items) {
        // The labels are taken once, here. Later changes to items do not reach them, so positions
        // stay in step only while items is left unchanged.
        super(context, items.stream().map(item -> item.country).collect(Collectors.toList()));
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
}
