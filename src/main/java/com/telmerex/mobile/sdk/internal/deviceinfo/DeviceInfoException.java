/*
 * Marks SDK errors raised while reading or updating device information; the SdkError carries the
 * detail, and the cause is optional.
 */
package com.telmerex.mobile.sdk.internal.deviceinfo;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class DeviceInfoException extends SdkErrorException {
    public DeviceInfoException(SdkError error) {
        super(error, null);
    }

    public DeviceInfoException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
