package com.ixvobex.smartphone_key.receiver;

/** Progress and results of an opening; the value is the code the lock sends and the API gets. */
public enum LockResult {
    DOORS_OPEN_SUCCESS(0),
    DEVICE_FOUND(1),
    KEY_REJECTED(2),
    KEY_EXPIRED(3),
    DEVICE_NOT_FOUND(4),
    CONNECTION_ERROR(5),
    /**
     * Values must stay unique, since fromValue returns the first match.
     */
    BLUETOOTH_UNAVAILABLE(6);

    private final int value;

    LockResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The result of a lock code; an unknown code is a connection error. */
    public static LockResult fromValue(int value) {
        for (LockResult result : values()) {
            if (result.value == value) {
                return result;
            }
        }
        return CONNECTION_ERROR;
    }
}
