/*
 * Reports a failed file operation as an SdkError; the one-argument constructor passes a null cause
 * up to SdkErrorException.
 */
package com.telmerex.mobile.sdk.b.device.file;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class FileException extends SdkErrorException {
    public FileException(SdkError error) {
        super(error, null);
    }

    public FileException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
