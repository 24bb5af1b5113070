package com.telmerex.mobile.sdk.ble;

/** Modes and output power levels of the BLE library. */
public final class BleLibModes {
    private BleLibModes() {
    }

    /** Master: the phone scans (central); slave: the phone advertises its services (peripheral). */
    public enum Mode { BleLibModeMaster, BleLibModeSlave }

    /**
     * Same order as the public BleOutputPower, highest first. ModeHandler maps each level to an
     * advertise power.
     */
    public enum BleLibPowerLevel { BleLibPowerLevelHigh, BleLibPowerLevelMedium, BleLibPowerLevelLow, BleLibPowerLevelUltraLow }
}
