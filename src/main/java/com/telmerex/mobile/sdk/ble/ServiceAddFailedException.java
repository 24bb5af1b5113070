/*
 * Extends Exception directly, so catching BleLibException or BleOperationException misses it.
 */
package com.telmerex.mobile.sdk.ble;

public class ServiceAddFailedException extends Exception {
    public ServiceAddFailedException(String message) {
        super(message);
    }
}
