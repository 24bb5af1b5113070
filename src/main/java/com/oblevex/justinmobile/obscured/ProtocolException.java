package com.oblevex.justinmobile.obscured;

/** A malformed frame or packet of the lock protocol. */
public class ProtocolException extends RuntimeException {
    /**
     * Unchecked, so DefaultStateHandler lets it through unwrapped.
     */
    public ProtocolException(String message) {
        super(message);
    }
}
