package com.telmerex.mobile.sdk.ble;

/** A service was not found in the queue of services. */
public class QueueException extends ServiceLookupException {
    /**
     * A lookup failure in the queue of services, with the underlying cause.
     */
    public QueueException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Whether the BLE calls go through the compat adapter (LegacyAdapter) rather than the system adapter: never on this platform. */
    public static boolean hasCompatSupport() {
        // Constant false, so code testing it never takes the compat path.
        return false;
    }
}
