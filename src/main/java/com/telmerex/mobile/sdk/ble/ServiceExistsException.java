/*
 * A handler for ServiceAddException or BleLibException, its parents, also catches it.
 */
package com.telmerex.mobile.sdk.ble;

public class ServiceExistsException extends ServiceAddException {
    public ServiceExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
