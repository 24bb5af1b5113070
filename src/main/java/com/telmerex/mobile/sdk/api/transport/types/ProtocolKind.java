package com.telmerex.mobile.sdk.api.transport.types;

/** How a transport session is addressed. */
public enum ProtocolKind {
    /**
     * Uses the same three constants as AddressingMode inside the SDK.
     */
    ProjectIdMode, MobileAppIdMode, Unknown
}
