/*
 * Carries one attempt's outcome from BleScanner to the LockListener. The room number is the
 * advertised name of the lock found, or the key's lock name when no lock was matched.
 */
package com.ixvobex.smartphone_key;

import com.ixvobex.smartphone_key.ble.BatteryStatus;
import com.ixvobex.smartphone_key.receiver.LockResult;

/** Outcome of one opening attempt, with the lock's battery report. */
public class OpenResult {
    private final LockResult result;
    /**
     * As BleScanner reads it, 0 to 255, or 0 when the lock never answered.
     */
    private final int batteryLevel;
    private final BatteryStatus batteryStatus;
    private final String roomNumber;

    public OpenResult(LockResult result, int batteryLevel, BatteryStatus batteryStatus, String roomNumber) {
        this.result = result;
        this.batteryLevel = batteryLevel;
        // A null status becomes BATTERY_UNKNOWN, so getBatteryStatus never returns null.
        this.batteryStatus = batteryStatus == null ? BatteryStatus.BATTERY_UNKNOWN : batteryStatus;
        this.roomNumber = roomNumber;
    }

    public LockResult getResult() {
        return result;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    public String getRoomNumber() {
        return roomNumber;
    }
}
