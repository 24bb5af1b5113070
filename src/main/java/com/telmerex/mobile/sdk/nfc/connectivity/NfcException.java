package com.telmerex.mobile.sdk.nfc.connectivity;

public class NfcException extends Exception {
    public NfcException(String a0) {
        super(a0);
    }

    public NfcException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public NfcException(Throwable a0) {
        super(a0);
    }
}
