/*
 * BleOperationException subtype that carries only a message, with no cause.
 */
package com.telmerex.mobile.sdk.ble;

public class CharacteristicNotFoundException extends BleOperationException {
    public CharacteristicNotFoundException(String message) {
        super(message);
    }
}
