/*
 * Checked exception for TLV failures, built from a message, a cause, or both.
 */
package com.telmerex.mobile.sdk.session;

public class TlvException extends Exception {
    public TlvException(String message) {
        super(message);
    }

    public TlvException(String message, Throwable cause) {
        super(message, cause);
    }

    public TlvException(Throwable cause) {
        super(cause);
    }
}
