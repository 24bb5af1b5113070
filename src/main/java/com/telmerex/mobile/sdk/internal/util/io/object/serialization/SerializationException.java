package com.telmerex.mobile.sdk.internal.util.io.object.serialization;

public class SerializationException extends Exception {
    public SerializationException(String a0) {
        super(a0);
    }

    public SerializationException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public SerializationException(Throwable a0) {
        super(a0);
    }
}
