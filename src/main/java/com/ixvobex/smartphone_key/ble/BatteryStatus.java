/*
 * Each constant keeps the battery code a lock sends, which getValue returns.
 */
package com.ixvobex.smartphone_key.ble;

/** Battery state reported by a lock. */
public enum BatteryStatus {
    BATTERY_OK(0),
    BATTERY_LOW(1),
    BATTERY_CRITICAL(2),
    BATTERY_UNKNOWN(-1);

    private final int value;

    BatteryStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search: an unlisted code such as 7 gives BATTERY_UNKNOWN, as -1 does.
     */
    public static BatteryStatus fromValue(int value) {
        for (BatteryStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return BATTERY_UNKNOWN;
    }
}
