package com.telmerex.mobile.sdk.b.device;

/** Radio interfaces inside the SDK. */
public enum RfInterface2 {
    BLE, HCE, UNKNOWN
}
