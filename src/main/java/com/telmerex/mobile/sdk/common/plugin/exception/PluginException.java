/*
 * Checked SdkErrorException for plugin failures; ErrorFactory.toBase64 throws it with
 * WRONG_PARAMETER when given null text.
 */
package com.telmerex.mobile.sdk.common.plugin.exception;

import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.file.SdkErrorException;

public class PluginException extends SdkErrorException {
    public PluginException(SdkError error) {
        super(error, null);
    }

    public PluginException(SdkError error, Throwable cause) {
        super(error, cause);
    }
}
