/*
 * Checked base for library-level failures; ServiceAddException, ServiceLookupException and
 * ServiceStateException extend it, but BleOperationException does not.
 */
package com.telmerex.mobile.sdk.ble;

public class BleLibException extends Exception {
    public BleLibException(String message) {
        super(message);
    }

    public BleLibException(String message, Throwable cause) {
        super(message, cause);
    }

    public BleLibException(Throwable cause) {
        super(cause);
    }
}
