/*
 * Shows radio genres in the alarm sound list's rows. The parent gets only the genre labels, while
 * getItem returns the full RadioGenre at the same position.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;

import com.tornelia.icedroidplus.core.domain.RadioGenre;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The radio station chooser's list of RadioGenres, one radio-style row each.
 */
public class RadioGenreAdapter extends AlarmSoundAdapter {
    private final List<RadioGenre> items;

    public RadioGenreAdapter(Context context, List<RadioGenre> items) {
        // The label list is a copy made once here. It matches items position for position only
        // while items is left unchanged.
        super(context, items.stream().map(item -> item.genre).collect(Collectors.toList()));
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
}
