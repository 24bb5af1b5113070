package com.oblevex.justinmobile.obscured;

public final class ProtocolUtils {
    private ProtocolUtils() {
    }

    /** A protocol info answer must hold data; ProtocolException otherwise. */
    public static byte[] processResponse(byte[] response) {
        // Returns the same array, not a copy.
        if (response == null || response.length == 0) {
            throw new ProtocolException("Empty response");
        }
        return response;
    }
}
