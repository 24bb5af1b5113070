package com.telmerex.mobile.sdk.api.types;

/** The radio interfaces of the public API. */
public enum RfInterface {
    /**
     * Unlike InternalRfInterface, this has no UNKNOWN; NFC_HCE corresponds to its HCE.
     */
    BLE, NFC_HCE
}
