package com.telmerex.mobile.sdk.nfc.connectivity;

import android.util.Log;

/** Log of the HCE library. */
public final class NfcLog {
    private NfcLog() {
    }

    /** Whether HCE is simulated without NFC hardware: never in this build. */
    public static boolean isHceSimulated() {
        return false;
    }

    /**
     * Two upper-case hex digits per byte, so {0x0A, 0xFF} gives 0AFF. A null array throws.
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static void log(String tag, String message) {
        // A null message is logged as "null".
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, Throwable tr) {
        Log.e(tag, "error", tr);
    }
}
