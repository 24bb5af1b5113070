package com.telmerex.mobile.sdk.b.device;

/** Provisioning state of a radio interface. */
public enum ProvisionState {
    /**
     * The hardware states come before the provisioning states ACTIVATED and DEACTIVATED.
     */
    UNKNOWN, NOT_HW_ENABLED, HW_ENABLED, NOT_SUPPORTED, ACTIVATED, DEACTIVATED
}
