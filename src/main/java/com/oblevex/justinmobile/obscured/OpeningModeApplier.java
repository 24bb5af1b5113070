package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/** Puts the requested opening mode on the key that is sent to the lock. */
public final class OpeningModeApplier {
    private OpeningModeApplier() {
    }

    /**
     * Changes the key in place, so it must run before the handler reads the mode; 0100 reads it
     * once subscribed. A null key is ignored.
     */
    public static void apply(MobileKey key, int openingMode) {
        if (key != null) {
            key.setOpeningMode(openingMode);
        }
    }
}
