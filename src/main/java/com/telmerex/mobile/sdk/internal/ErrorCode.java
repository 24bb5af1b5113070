/*
 * Numbers the SDK error kinds 1 to 12; ErrorFactory stores getCode rather than the ordinal in
 * ErrorInfo, so reordering the constants leaves the codes unchanged.
 */
package com.telmerex.mobile.sdk.internal;

/** Error codes of the SDK and its plugin. */
public enum ErrorCode {
    GENERAL_ERROR(1), NOT_STARTED(2), SDK_NOT_REGISTERED(3), FILE_INVALID(4), WRONG_PARAMETER(5),
    INTERFACE_NOT_REGISTERED(6), WRONG_FILE_STATE(7), FILE_CONVERSION_ERROR(8), INVALID_STORAGE_DATA(9),
    FILE_NOT_FOUND(10), LC_MESSAGE_QUEUE_FULL(11), LC_SERVICE0_QUEUE_FULL(12);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
