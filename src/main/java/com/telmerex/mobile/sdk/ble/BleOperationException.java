package com.telmerex.mobile.sdk.ble;

public class BleOperationException extends Exception {
    public BleOperationException(String a0) {
        super(a0);
    }

    public BleOperationException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public BleOperationException(Throwable a0) {
        super(a0);
    }
}
