package com.telmerex.mobile.sdk.ble;

public class CharacteristicNotFoundException extends BleOperationException {
    public CharacteristicNotFoundException(String a0) {
        super(a0);
    }
}
