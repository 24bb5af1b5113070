/*
 * Checked base exception for AID problems in NFC connectivity; AidNameException narrows it to
 * invalid AID names.
 */
package com.telmerex.mobile.sdk.nfc.connectivity;

public class AidException extends Exception {
    public AidException(String message) {
        super(message);
    }

    public AidException(String message, Throwable cause) {
        super(message, cause);
    }

    public AidException(Throwable cause) {
        super(cause);
    }
}
