package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/** Events of the device registration. Every callback defaults to doing nothing. */
public interface TelmerexMobileSdkRegistrationEventListener extends TelmerexMobileSdkBaseEventListener {
    /**
     * Both callbacks carry a status. Override both to see intermediate states and the final
     * result.
     */
    default void onRegistrationStateChanged(TelmerexMobileSdkStatus status) {
    }

    default void onRegistrationResult(TelmerexMobileSdkStatus status) {
    }
}
