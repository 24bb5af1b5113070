package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/** Gives the key once a lock is found. */
public interface IJustinBleMobileKeyRetriever {
    /**
     * Called only after a lock is found, so the key can be fetched late.
     */
    MobileKey retrieve();
}
