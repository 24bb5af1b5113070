package com.telmerex.mobile.sdk.storage.file;

public class EnvelopeException extends Exception {
    public EnvelopeException(String a0) {
        super(a0);
    }

    public EnvelopeException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public EnvelopeException(Throwable a0) {
        super(a0);
    }
}
