package com.telmerex.mobile.sdk.ble;

/**
 * BleOperationException subtype, so a catch of ServiceStateException does not catch it.
 */
public class ServiceWrongStateException extends BleOperationException {
    public ServiceWrongStateException(String message) {
        super(message);
    }
}
