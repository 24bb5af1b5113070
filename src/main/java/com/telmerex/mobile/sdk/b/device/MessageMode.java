package com.telmerex.mobile.sdk.b.device;

/** Protection of an LC message. */
public enum MessageMode {
    /**
     * Uses the same constants as the public LcMessageMode.
     */
    PLAIN, ENCRYPTED_MACED_FILE_KEYS
}
