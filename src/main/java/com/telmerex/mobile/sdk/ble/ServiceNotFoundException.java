/*
 * BleOperationException subtype that carries only a message, with no cause.
 */
package com.telmerex.mobile.sdk.ble;

public class ServiceNotFoundException extends BleOperationException {
    public ServiceNotFoundException(String message) {
        super(message);
    }
}
