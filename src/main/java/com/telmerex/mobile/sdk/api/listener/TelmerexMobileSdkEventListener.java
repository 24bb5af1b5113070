package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;

/** Events of the SDK and its radio interfaces. Every callback defaults to doing nothing. */
public interface TelmerexMobileSdkEventListener extends TelmerexMobileSdkBaseEventListener {
    /**
     * Activation and deactivation carry an id, while state changes carry a free-form string
     * instead.
     */
    default void onRfInterfaceActivated(long id, RfInterface rfInterface) {
    }

    default void onRfInterfaceDeactivated(long id, RfInterface rfInterface) {
    }

    /**
     * state is a plain String, not an enum.
     */
    default void onRfInterfaceStateChanged(RfInterface rfInterface, String state) {
    }

    default void onSdkStopped() {
    }
}
