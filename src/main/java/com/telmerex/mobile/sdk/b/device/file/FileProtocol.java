package com.telmerex.mobile.sdk.b.device.file;

/** Protocol level of a file. */
public enum FileProtocol {
    /**
     * Lower-case unknown comes first, as in the other file enums.
     */
    unknown, PL1
}
