package com.tornelia.icedroidplus.core.utility.listeners;

/**
 * Called when Session.init has finished, with whether the session was opened.
 */
public interface OnSessionCreatedListener {
    /**
     * Called on the executor given to Session.init, not necessarily the main thread.
     */
    void onSessionCreated(boolean success);
}
