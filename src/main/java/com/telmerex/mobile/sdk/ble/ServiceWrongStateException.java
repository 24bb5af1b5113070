package com.telmerex.mobile.sdk.ble;

public class ServiceWrongStateException extends BleOperationException {
    public ServiceWrongStateException(String a0) {
        super(a0);
    }
}
