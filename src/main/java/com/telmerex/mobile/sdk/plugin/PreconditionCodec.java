package com.telmerex.mobile.sdk.plugin;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Preconditions of legacy (raw) file records. */
public final class PreconditionCodec {
    private static final int HEADER = 42;

    private PreconditionCodec() {
    }

    /** The precondition of a legacy raw file: that of the data after its 42-byte header. */
    public static byte[] extract(byte[] rawFile) {
        try {
            // A file shorter than 42 bytes makes copyOfRange throw; exactly 42 bytes gives the
            // precondition of empty data.
            return BinaryCodec.computePrecondition(Arrays.copyOfRange(rawFile, HEADER, rawFile.length));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
