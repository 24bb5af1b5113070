/*
 * EnvelopeException subtype built only from a cause, with no message of its own.
 */
package com.telmerex.mobile.sdk.storage.file;

public class MissingFileException extends EnvelopeException {
    public MissingFileException(Throwable cause) {
        super(cause);
    }
}
