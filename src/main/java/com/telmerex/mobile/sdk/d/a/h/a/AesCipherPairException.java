package com.telmerex.mobile.sdk.d.a.h.a;

/** Failure of the AES pair AesCbcCipherPair (wraps the provider's GeneralSecurityException). */
public class AesCipherPairException extends Exception {
    /**
     * Built only from a cause; the message becomes the cause's toString.
     */
    public AesCipherPairException(Throwable cause) {
        super(cause);
    }
}
