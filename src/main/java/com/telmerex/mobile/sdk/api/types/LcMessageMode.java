package com.telmerex.mobile.sdk.api.types;

/** How an LC message is protected. */
public enum LcMessageMode {
    /**
     * Public twin of MessageMode inside the SDK, with identical constant names.
     */
    PLAIN, ENCRYPTED_MACED_FILE_KEYS
}
