package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/** Runs one lock protocol version over a connected GATT link and reports through ConnectionCallback. */
public interface ProtocolHandler {
    boolean canRetry();

    void startProtocol(MobileKey mobileKey);

    void cancel();
}
