package com.telmerex.mobile.sdk.session;

public class TlvException extends Exception {
    public TlvException(String a0) {
        super(a0);
    }

    public TlvException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public TlvException(Throwable a0) {
        super(a0);
    }
}
