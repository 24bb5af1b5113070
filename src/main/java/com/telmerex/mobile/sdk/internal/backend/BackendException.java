/*
 * Checked SdkErrorException of Backend calls; BackendClient raises it when a request cannot be
 * built, when no URL is set, or when the HTTPS client cannot be built.
 */
package com.telmerex.mobile.sdk.internal.backend;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class BackendException extends SdkErrorException {
    public BackendException(SdkError error) {
        super(error, null);
    }

    public BackendException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
