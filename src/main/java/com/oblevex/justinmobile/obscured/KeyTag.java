package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/** The key a flow hands to its protocol handler. */
public class KeyTag {
    /**
     * Passed to ProtocolHandler.startProtocol as is.
     */
    final MobileKey mobileKey;

    public KeyTag(MobileKey mobileKey) {
        this.mobileKey = mobileKey;
    }
}
