package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

import java.util.Arrays;

/**
 * Protocol 0200: the phone answers the lock as a card. Once subscribed it writes an empty APDU
 * frame (ready); the lock then sends APDU frames, which go through the ISO-7816 layer to the key's
 * channel, and each answer goes back as an APDU frame. The RESULT frame ends it as in 0100.
 */
public class ProtocolVersion0200Handler extends ProtocolVersion0100Handler {
    private Iso7816Layer isoLayer;

    public ProtocolVersion0200Handler(Context context, JustinBleService bleService, ConnectionCallback callback,
            ConnectionFlags connectionFlags) {
        super(context, bleService, callback, connectionFlags);
    }

    @Override
    void onSubscribed() {
        // Created on subscription, so from here on canRetry is false.
        isoLayer = new Iso7816Layer(new LayerSettings.Builder().setMobileKey(mobileKey));
        isoLayer.start();
        // A frame holding only the APDU type byte tells the lock the phone is ready.
        write(new byte[]{FRAME_APDU});
    }

    @Override
    void onFrame(byte[] frame) {
        // A bare type byte, or an APDU that arrives before subscription, goes to super and fails
        // as an unexpected frame.
        if (frame.length > 1 && frame[0] == FRAME_APDU && isoLayer != null) {
            byte[] answer = isoLayer.processPacket(Arrays.copyOfRange(frame, 1, frame.length));
            // The answer gets the type byte in front: {90, 00} goes out as {03, 90, 00}.
            byte[] out = new byte[answer.length + 1];
            out[0] = FRAME_APDU;
            System.arraycopy(answer, 0, out, 1, answer.length);
            write(out);
        } else {
            super.onFrame(frame);
        }
    }

    /** The key leaves the phone inside the APDU answers, so a retry is safe until the result. */
    @Override
    public boolean canRetry() {
        return isoLayer == null;
    }

    @Override
    public void cancel() {
        // Stops the broadcasts first, then releases the layer.
        super.cancel();
        if (isoLayer != null) {
            isoLayer.cleanUp();
        }
    }
}
