/*
 * Base of the SDK's checked exceptions; each one keeps the SdkError it was raised for, which
 * getError returns.
 */
package com.telmerex.mobile.sdk.file;

/** Common base of the SDK exceptions that carry an SdkError. */
public class SdkErrorException extends Exception {
    private final SdkError error;

    public SdkErrorException(SdkError error, Throwable cause) {
        // A null error gives a null exception message; otherwise the message is the ErrorInfo
        // message.
        super(error == null ? null : error.getErrorCode().getMessage(), cause);
        this.error = error;
    }

    public SdkErrorException(SdkError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public SdkError getError() {
        return error;
    }
}
