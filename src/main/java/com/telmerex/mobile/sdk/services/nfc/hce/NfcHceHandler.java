package com.telmerex.mobile.sdk.services.nfc.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.RemoteException;
import com.telmerex.mobile.sdk.nfc.connectivity.HceServiceCallback;
import com.telmerex.mobile.sdk.nfc.connectivity.HceServiceEntry;
import com.telmerex.mobile.sdk.nfc.connectivity.NfcLog;
import java.util.Arrays;
import java.util.UUID;

/** The card-emulation service a reader talks to: selects the SDK service by its AID and passes APDUs on through NfcHceExchange. */
public class NfcHceHandler extends HostApduService {
    /**
     * ISO 7816 status word 6A82, "file or application not found".
     */
    private static final byte[] UNKNOWN_AID = {0x6A, (byte) 0x82};
    /**
     * ISO 7816 status word 6985, "conditions of use not satisfied"; returned while no SDK callback
     * is registered or a call to it fails.
     */
    private static final byte[] NOT_READY = {0x69, (byte) 0x85};
    private static final int MAX_APDU = 255;

    private long identifier = -1;
    private byte mode;
    private String sessionId;

    /**
     * SELECT of one of the SDK's AIDs opens a session with that service; each later command APDU goes to the
     * SDK, whose answer comes back through sendResponseApdu.
     */
    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        HceServiceCallback cb = NfcHceExchange.callback();
        if (cb == null) {
            return NOT_READY;
        }
        try {
            if (isSelect(apdu)) {
                // Byte 4 is Lc, the AID length, and the AID starts at byte 5. An Lc larger than
                // the APDU pads the copy with zero bytes.
                String aid = NfcLog.toHexString(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)));
                // Only 8-byte AIDs (16 hex characters) that carry the SDK prefix are accepted.
                if (aid.length() != 16 || !aid.startsWith(HceServiceEntry.AID_PREFIX)) {
                    return UNKNOWN_AID;
                }
                // Hex characters 6..7 give the mode and characters 8..15 the identifier;
                // "0000002A" gives identifier 42. Eight hex digits always give a non-negative
                // long, so identifier >= 0 means a service was selected.
                mode = (byte) Integer.parseInt(aid.substring(6, 8), 16);
                identifier = Long.parseLong(aid.substring(8), 16);
                // Every SELECT starts a new session id.
                sessionId = UUID.randomUUID().toString();
                NfcHceExchange.setHandler(this);
                cb.onReaderConnected(identifier, mode, new byte[0]);
                return new byte[] {(byte) 0x90, 0x00};
            }
            // Commands are refused before a successful SELECT and after onDeactivated.
            if (identifier < 0) {
                return UNKNOWN_AID;
            }
            cb.onCommandReceived(identifier, mode, sessionId, apdu);
        } catch (RemoteException e) {
            return NOT_READY;
        }
        // Null tells HostApduService that the answer follows later through sendResponseApdu.
        return null;
    }

    @Override
    public void onDeactivated(int reason) {
        HceServiceCallback cb = NfcHceExchange.callback();
        // Cleared before notifying the SDK, so later commands are refused even if that call fails.
        identifier = -1;
        try {
            if (cb != null) {
                cb.onReaderDisconnected(MAX_APDU);
            }
        } catch (RemoteException ignore) {
            // the SDK is gone; nothing to tell
        }
    }

    private static boolean isSelect(byte[] apdu) {
        // CLA is ignored; INS A4 with P1 04 is SELECT by name.
        return apdu.length >= 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04;
    }
}
