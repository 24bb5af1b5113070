/*
 * Wraps an SdkError as a file-manager exception; the single-argument constructor passes a null
 * cause to SdkErrorException.
 */
package com.telmerex.mobile.sdk.internal.files;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class FileManagerException extends SdkErrorException {
    public FileManagerException(SdkError error) {
        super(error, null);
    }

    public FileManagerException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
