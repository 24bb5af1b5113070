package com.telmerex.mobile.sdk.b.device;

/** Radio interfaces inside the SDK. */
public enum InternalRfInterface {
    /**
     * UNKNOWN has no counterpart in the public RfInterface.
     */
    BLE, HCE, UNKNOWN
}
