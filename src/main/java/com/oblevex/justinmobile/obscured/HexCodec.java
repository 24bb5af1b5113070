package com.oblevex.justinmobile.obscured;

import com.google.common.io.BaseEncoding;

public final class HexCodec {
    private HexCodec() {
    }

    /** Hex (either case) to bytes; ProtocolException for anything else. */
    public static byte[] decode(String hex) {
        try {
            // Guava's base16 accepts only upper case, hence toUpperCase: "0a" decodes to {0x0A}.
            // An odd length or a non-hex character becomes ProtocolException.
            return BaseEncoding.base16().decode(hex.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ProtocolException("Invalid hex: " + hex);
        }
    }
}
