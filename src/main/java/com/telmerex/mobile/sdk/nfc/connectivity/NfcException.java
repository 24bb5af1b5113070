package com.telmerex.mobile.sdk.nfc.connectivity;

/**
 * The checked failure of NFC handling; the constructors mirror those of Exception.
 */
public class NfcException extends Exception {
    public NfcException(String message) {
        super(message);
    }

    public NfcException(String message, Throwable cause) {
        super(message, cause);
    }

    public NfcException(Throwable cause) {
        super(cause);
    }
}
