/*
 * BleLibException subtype with a message and a cause; it is unrelated to
 * ServiceWrongStateException.
 */
package com.telmerex.mobile.sdk.ble;

public class ServiceStateException extends BleLibException {
    public ServiceStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
