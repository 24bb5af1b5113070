package com.telmerex.mobile.sdk.d.a.h.a;

/** Failure of the AES pair a (wraps the provider's GeneralSecurityException). */
public class b extends Exception {
    public b(Throwable cause) {
        super(cause);
    }
}
