package com.telmerex.mobile.sdk.ble;

public class ServiceNotFoundException extends BleOperationException {
    public ServiceNotFoundException(String a0) {
        super(a0);
    }
}
