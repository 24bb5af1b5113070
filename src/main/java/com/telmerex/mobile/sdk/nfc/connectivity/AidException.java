package com.telmerex.mobile.sdk.nfc.connectivity;

public class AidException extends Exception {
    public AidException(String a0) {
        super(a0);
    }

    public AidException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public AidException(Throwable a0) {
        super(a0);
    }
}
