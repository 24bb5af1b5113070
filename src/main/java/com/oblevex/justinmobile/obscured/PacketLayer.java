package com.oblevex.justinmobile.obscured;

/** A layer that answers one incoming packet with one outgoing packet. */
public interface PacketLayer {
    /**
     * ProtocolVersion0200Handler calls start first, then processPacket once per APDU, and cleanUp
     * on cancel.
     */
    byte[] processPacket(byte[] packet);

    void cleanUp();

    void start();

    void setTimeout(int millis);
}
