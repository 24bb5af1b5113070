package com.tornelia.icedroidplus.core.utility;

/**
 * A screen that handles the back key itself; true tells the host that it may leave the screen.
 */
public interface OnBackPressable {
    /**
     * False keeps the host on the screen.
     */
    boolean onBackPressed();
}
