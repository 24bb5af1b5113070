package com.telmerex.mobile.sdk.api.types;

/** The role the phone plays on BLE. */
public enum BleRole {
    /**
     * Central matches BleLibModeMaster (scanning), and peripheral matches BleLibModeSlave
     * (advertising).
     */
    BLE_ROLE_CENTRAL, BLE_ROLE_PERIPHERAL
}
