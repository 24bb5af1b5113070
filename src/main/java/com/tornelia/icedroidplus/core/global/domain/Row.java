package com.tornelia.icedroidplus.core.global.domain;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of a list with rows of several kinds; each row makes (or reuses) its own view.
 */
public interface Row {
    /**
     * convertView is null or a view to reuse, as in Adapter.getView.
     */
    View getView(int position, View convertView, ViewGroup parent);
}
