/*
 * BleOperationException subtype with only a message and no cause.
 */
package com.telmerex.mobile.sdk.ble;

public class DuplicateServiceException extends BleOperationException {
    public DuplicateServiceException(String message) {
        super(message);
    }
}
