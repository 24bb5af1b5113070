package com.telmerex.mobile.sdk.ble;

public class ServiceStateException extends BleLibException {
    public ServiceStateException(String a0, Throwable a1) {
        super(a0, a1);
    }
}
