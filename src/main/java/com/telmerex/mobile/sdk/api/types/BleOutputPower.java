package com.telmerex.mobile.sdk.api.types;

/** BLE output power a caller may choose. */
public enum BleOutputPower {
    /**
     * Four levels in the same order as BleLibModes.BleLibPowerLevel, highest first.
     */
    HIGH, MEDIUM, LOW, ULTRALOW
}
