/*
 * BleLibException subtype wrapping a cause; ServiceExistsException narrows it further.
 */
package com.telmerex.mobile.sdk.ble;

public class ServiceAddException extends BleLibException {
    public ServiceAddException(String message, Throwable cause) {
        super(message, cause);
    }
}
