package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A list adapter over a fixed list of items, one row each, the row's id being its position.
 */
public abstract class ListIceAdapter<T> extends BaseIceAdapter {
    protected final List<T> items;

    public ListIceAdapter(Context context, List<T> items) {
        super(context);
        // The list is kept as given and read on every call.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The recycled row, or a new one inflated from the layout. */
    protected View row(View row, int layout, ViewGroup parent) {
        // A recycled row comes back with its old contents, so getView must set every field each
        // time.
        return row != null ? row : LayoutInflater.from(context).inflate(layout, parent, false);
    }
}
