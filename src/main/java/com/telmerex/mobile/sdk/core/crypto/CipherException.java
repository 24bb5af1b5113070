/*
 * Checked SdkErrorException that ValueCipher throws for every cipher failure, carrying a
 * GENERAL_ERROR SdkError and the underlying cause.
 */
package com.telmerex.mobile.sdk.core.crypto;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class CipherException extends SdkErrorException {
    public CipherException(SdkError error) {
        super(error, null);
    }

    public CipherException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
