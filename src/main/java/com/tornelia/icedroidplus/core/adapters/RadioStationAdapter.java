/*
 * Shows radio stations in the alarm sound list's rows. The parent gets each station's name, while
 * getItem returns the full RadioStation at the same position.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;

import com.tornelia.icedroidplus.core.domain.RadioStation;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The radio station chooser's list of RadioStations, one radio-style row each.
 */
public class RadioStationAdapter extends AlarmSoundAdapter {
    private final List<RadioStation> items;

    public RadioStationAdapter(Context context, List<RadioStation> items) {
        // The names are copied once here. The same index in items must give the same station, so
        // items should not change after construction.
        super(context, items.stream().map(item -> item.name).collect(Collectors.toList()));
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
}
