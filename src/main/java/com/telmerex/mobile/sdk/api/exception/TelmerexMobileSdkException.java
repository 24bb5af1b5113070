/*
 * Carries a TelmerexMobileSdkStatus. The message is the status's toString, or null when the status
 * is null, in which case getStatus also returns null.
 */
package com.telmerex.mobile.sdk.api.exception;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/** Failure of a public SDK call. */
public class TelmerexMobileSdkException extends Exception {
    private final TelmerexMobileSdkStatus status;

    public TelmerexMobileSdkException(TelmerexMobileSdkStatus status) {
        super(status == null ? null : status.toString());
        this.status = status;
    }

    public TelmerexMobileSdkStatus getStatus() {
        return status;
    }
}
