package com.telmerex.mobile.sdk.api.transport.types;

/** The transports of the plugin. */
public enum TransportType {
    /**
     * HCE is the NFC card-emulation transport. UNKNOWN covers anything else.
     */
    HCE, BLE, UNKNOWN
}
