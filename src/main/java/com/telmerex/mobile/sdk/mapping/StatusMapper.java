package com.telmerex.mobile.sdk.mapping;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;
import com.telmerex.mobile.sdk.internal.ErrorCode;

/** Maps internal errors to the public status type. */
public final class StatusMapper {
    private StatusMapper() {
    }

    public static TelmerexMobileSdkStatus toStatus(TelmerexMobileSdkError kind, SdkError error) {
        // A missing error is reported as a failed general error rather than passed on as null.
        if (error == null) {
            return new TelmerexMobileSdkStatus(kind, false, ErrorCode.GENERAL_ERROR.getCode(), "unknown error");
        }
        return new TelmerexMobileSdkStatus(kind, error.isSuccess(), error.getErrorCode().getCode(), error.getErrorCode().getMessage());
    }

    /** An exception that carries an SdkError maps by that error; any other is a general error. */
    public static TelmerexMobileSdkStatus toStatus(TelmerexMobileSdkError kind, Throwable e) {
        // An SdkErrorException without an error falls through to the general error.
        if (e instanceof SdkErrorException && ((SdkErrorException) e).getError() != null) {
            return toStatus(kind, ((SdkErrorException) e).getError());
        }
        // The message is the exception's toString, or "null" for a null throwable.
        return new TelmerexMobileSdkStatus(kind, false, ErrorCode.GENERAL_ERROR.getCode(), String.valueOf(e));
    }
}
