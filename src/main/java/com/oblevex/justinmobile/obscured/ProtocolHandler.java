package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/** Runs one lock protocol version over a connected GATT link and reports through ConnectionCallback. */
public interface ProtocolHandler {
    /**
     * Read when a disconnect or a failed write is reported, to set the retry flag.
     */
    boolean canRetry();

    void startProtocol(MobileKey mobileKey);

    void cancel();

    /** Starts with the key that the provider gives (the legacy flow's entry). */
    default void start(KeyTagProvider keyTagProvider) {
        // A missing tag starts the protocol with a null key.
        KeyTag tag = keyTagProvider.getKeyTag(new KeyTagRequest(KeyTagRequest.DEFAULT));
        startProtocol(tag == null ? null : tag.mobileKey);
    }
}
