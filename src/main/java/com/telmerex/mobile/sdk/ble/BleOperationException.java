/*
 * Checked base for failed GATT operations such as ServiceNotFoundException; it is separate from
 * BleLibException, so a catch of one misses the other.
 */
package com.telmerex.mobile.sdk.ble;

public class BleOperationException extends Exception {
    public BleOperationException(String message) {
        super(message);
    }

    public BleOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public BleOperationException(Throwable cause) {
        super(cause);
    }
}
