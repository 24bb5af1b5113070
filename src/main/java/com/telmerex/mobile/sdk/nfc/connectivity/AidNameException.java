/*
 * Thrown by HceServiceEntry.getAid when the identifier lies outside 0 to 0xFFFFFFFF and cannot
 * fill the four id bytes.
 */
package com.telmerex.mobile.sdk.nfc.connectivity;

public class AidNameException extends AidException {
    public AidNameException(String message) {
        super(message);
    }

    public AidNameException(String message, Throwable cause) {
        super(message, cause);
    }

    public AidNameException(Throwable cause) {
        super(cause);
    }
}
