package com.telmerex.mobile.sdk.nfc.connectivity;

/** State of one HCE service (AID): enabled, or waiting until NFC is ready or the reader has gone. */
public enum ServiceState {
    /**
     * HceServiceEntry treats the two _HCE_busy states as busy and _HCE_not_ready as pending
     * activation.
     */
    ServiceStateAdded, ServiceStateEnabled, ServiceStateEnabled_HCE_not_ready, ServiceStateEnabled_HCE_busy, ServiceStateDisabled, ServiceStateDisabled_HCE_busy
}
