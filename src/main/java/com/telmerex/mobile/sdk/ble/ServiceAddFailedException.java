package com.telmerex.mobile.sdk.ble;

public class ServiceAddFailedException extends Exception {
    public ServiceAddFailedException(String a0) {
        super(a0);
    }
}
