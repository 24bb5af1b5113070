package com.telmerex.mobile.sdk.ble;

public class DuplicateServiceException extends BleOperationException {
    public DuplicateServiceException(String a0) {
        super(a0);
    }
}
