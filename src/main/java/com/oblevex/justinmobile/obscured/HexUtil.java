package com.oblevex.justinmobile.obscured;

import com.google.common.io.BaseEncoding;

/** Bytes to plain upper-case hex, no separators: {01, 00} gives "0100". */
public final class HexUtil {
    private HexUtil() {
    }

    public static String toHex(byte[] bytes) {
        // Null gives an empty string, not an exception.
        return bytes == null ? "" : BaseEncoding.base16().encode(bytes);
    }

    /**
     * Same as toHex.
     */
    public static String toHexString(byte[] bytes) {
        return toHex(bytes);
    }
}
