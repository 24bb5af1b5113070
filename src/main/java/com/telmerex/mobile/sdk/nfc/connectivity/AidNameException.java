package com.telmerex.mobile.sdk.nfc.connectivity;

public class AidNameException extends AidException {
    public AidNameException(String a0) {
        super(a0);
    }

    public AidNameException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public AidNameException(Throwable a0) {
        super(a0);
    }
}
