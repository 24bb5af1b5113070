package com.telmerex.mobile.sdk.b.device;

/** How an interface registration is addressed. */
public enum AddressingMode {
    /**
     * Uses the same constants as ProtocolKind of the public transport API.
     */
    ProjectIdMode, MobileAppIdMode, Unknown
}
