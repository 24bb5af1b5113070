/*
 * Checked SdkErrorException that each SdkPlugin operation except setDeviceRegistry may throw; the
 * one-argument form sets no cause.
 */
package com.telmerex.mobile.sdk.core.plugin;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class SdkException extends SdkErrorException {
    public SdkException(SdkError error) {
        super(error, null);
    }

    public SdkException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
