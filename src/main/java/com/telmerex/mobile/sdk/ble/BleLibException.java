package com.telmerex.mobile.sdk.ble;

public class BleLibException extends Exception {
    public BleLibException(String a0) {
        super(a0);
    }

    public BleLibException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public BleLibException(Throwable a0) {
        super(a0);
    }
}
