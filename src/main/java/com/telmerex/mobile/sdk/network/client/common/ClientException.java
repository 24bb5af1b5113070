package com.telmerex.mobile.sdk.network.client.common;

public class ClientException extends Exception {
    public ClientException(String a0) {
        super(a0);
    }

    public ClientException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public ClientException(Throwable a0) {
        super(a0);
    }
}
