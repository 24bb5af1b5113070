package com.telmerex.mobile.sdk.ble;

public class ServiceAddException extends BleLibException {
    public ServiceAddException(String a0, Throwable a1) {
        super(a0, a1);
    }
}
