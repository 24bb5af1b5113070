package com.telmerex.mobile.sdk.ble;

public class ServiceExistsException extends ServiceAddException {
    public ServiceExistsException(String a0, Throwable a1) {
        super(a0, a1);
    }
}
