package com.telmerex.mobile.sdk.ble;

/** A GATT operation failed; carries the ATT error to answer the central with. */
public class BleException extends BleOperationException {
    private final BleLibStates.AttError attError;

    public BleException(String message) {
        super(message);
        // Without an explicit ATT error, a failure answers with invalid handle (0x01).
        attError = BleLibStates.AttError.AttErrorInvalidHandle;
    }

    public BleException(Throwable cause) {
        super(cause);
        attError = BleLibStates.AttError.AttErrorInvalidHandle;
    }

    public BleException(BleLibStates.AttError attError) {
        // The message is the constant's name.
        super(attError.name());
        this.attError = attError;
    }

    public BleLibStates.AttError getAttError() {
        return attError;
    }
}
