/*
 * Checked SdkErrorException of the core; ErrorFactory.encodeBytes throws it with WRONG_PARAMETER
 * when the data is null.
 */
package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class CoreException extends SdkErrorException {
    public CoreException(SdkError error) {
        super(error, null);
    }

    public CoreException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
