/*
 * Wraps an SdkError as a database exception through SdkErrorException; the single-argument
 * constructor passes a null cause.
 */
package com.telmerex.mobile.sdk.wallet.db;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class DatabaseException extends SdkErrorException {
    public DatabaseException(SdkError error) {
        super(error, null);
    }

    public DatabaseException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
