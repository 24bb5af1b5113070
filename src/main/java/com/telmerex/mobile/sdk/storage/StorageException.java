/*
 * SdkErrorException that carries an SdkError, with or without a cause; the one-argument form
 * passes a null cause.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class StorageException extends SdkErrorException {
    public StorageException(SdkError error) {
        super(error, null);
    }

    public StorageException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
