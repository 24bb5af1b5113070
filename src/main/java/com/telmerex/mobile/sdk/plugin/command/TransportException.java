/*
 * Carries an SDK ErrorCode alongside the message, so a caller can tell why a transport queue
 * refused a message.
 */
package com.telmerex.mobile.sdk.plugin.command;

import com.telmerex.mobile.sdk.internal.ErrorCode;

/** A transport queue refuses a message. */
public class TransportException extends Exception {
    private final ErrorCode code;

    public TransportException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
