/*
 * Activation failures as SdkErrorException; the one-argument constructor passes a null cause.
 */
package com.telmerex.mobile.sdk.activation;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class ActivationException extends SdkErrorException {
    public ActivationException(SdkError error) {
        super(error, null);
    }

    public ActivationException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
