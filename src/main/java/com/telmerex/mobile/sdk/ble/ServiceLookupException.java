package com.telmerex.mobile.sdk.ble;

public class ServiceLookupException extends BleLibException {
    public ServiceLookupException(String a0, Throwable a1) {
        super(a0, a1);
    }
}
