package com.telmerex.mobile.sdk.api.types;

/** Outcome of an SDK call or event: success, or the kind of failure with its code and message. */
public class TelmerexMobileSdkStatus {
    private final TelmerexMobileSdkError error;
    private final boolean success;
    private final int code;
    private final String message;

    public TelmerexMobileSdkStatus(TelmerexMobileSdkError error, boolean success, int code, String message) {
        this.error = error;
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public TelmerexMobileSdkError getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // On success only the message shows, as "OK: sent". On failure the error and code lead, as
        // "LC_MESSAGE_SEND_FAILED 5: timeout". A null message prints as "null".
        return (success ? "OK" : error + " " + code) + ": " + message;
    }
}
