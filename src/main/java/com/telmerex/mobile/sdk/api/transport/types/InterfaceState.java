package com.telmerex.mobile.sdk.api.transport.types;

/** State of a transport interface as the plugin sees it. */
public enum InterfaceState {
    /**
     * The not-supported and not-activated states are separate from the general error, so each case
     * can be told apart.
     */
    InterfaceStateUnknown, InterfaceStateInitDone, InterfaceStateDisabled, InterfaceStateEnabled, InterfaceStateConnected, InterfaceStateDisconnected, InterfaceStateErrorNotSupported, InterfaceStateErrorNotActivated, InterfaceStateErrorGeneral
}
