package com.oblevex.justinmobile.obscured;

/** An app protocol command: a timestamp (seconds) and its payload. */
public class ProtocolCommand {
    /**
     * Only the low 32 bits reach the wire (see CommandEncoder).
     */
    final long timestamp;
    /**
     * At most 255 bytes, to fit CommandEncoder's single length byte.
     */
    final byte[] payload;

    public ProtocolCommand(long timestamp, byte[] payload) {
        this.timestamp = timestamp;
        this.payload = payload;
    }
}
