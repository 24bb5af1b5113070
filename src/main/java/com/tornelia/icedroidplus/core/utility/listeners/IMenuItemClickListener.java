package com.tornelia.icedroidplus.core.utility.listeners;

import android.widget.AdapterView;

import com.tornelia.icedroidplus.core.domain.GenericMenu;

/**
 * Routes a clicked menu item; {@link #determineMenuAction} opens it once its gates are passed.
 */
public interface IMenuItemClickListener extends AdapterView.OnItemClickListener {
    /**
     * Takes the menu itself, so it can be called without a click.
     */
    void determineMenuAction(GenericMenu menu);
}
