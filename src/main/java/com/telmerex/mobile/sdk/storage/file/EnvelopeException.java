/*
 * Checked base exception for envelope handling, built from a message, a cause, or both;
 * MissingFileException extends it.
 */
package com.telmerex.mobile.sdk.storage.file;

public class EnvelopeException extends Exception {
    public EnvelopeException(String message) {
        super(message);
    }

    public EnvelopeException(String message, Throwable cause) {
        super(message, cause);
    }

    public EnvelopeException(Throwable cause) {
        super(cause);
    }
}
