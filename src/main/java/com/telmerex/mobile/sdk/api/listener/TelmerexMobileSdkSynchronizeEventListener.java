package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/** Events of the synchronisation with the backend. Every callback defaults to doing nothing. */
public interface TelmerexMobileSdkSynchronizeEventListener extends TelmerexMobileSdkBaseEventListener {
    default void onSynchronizeStarted() {
    }

    /**
     * Finished and failed both carry a status. Override both to catch every end of a
     * synchronisation.
     */
    default void onSynchronizeFinished(TelmerexMobileSdkStatus status) {
    }

    default void onSynchronizeFailed(TelmerexMobileSdkStatus status) {
    }
}
