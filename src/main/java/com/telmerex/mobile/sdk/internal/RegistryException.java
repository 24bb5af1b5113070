/*
 * SdkErrorException raised by DeviceRegistry calls; its exception message is given separately from
 * the SdkError, and getReason returns the same SdkError as getError.
 */
package com.telmerex.mobile.sdk.internal;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

/** Failure of a controller call. */
public class RegistryException extends SdkErrorException {
    public RegistryException(SdkError error, String message) {
        super(error, message, null);
    }

    public RegistryException(SdkError error, String message, Throwable cause) {
        super(error, message, cause);
    }

    public SdkError getReason() {
        return getError();
    }
}
