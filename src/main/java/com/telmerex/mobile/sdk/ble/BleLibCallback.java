package com.telmerex.mobile.sdk.ble;

import java.util.UUID;

/** What the BLE driver reports to the library facade (BleLibAdapter). */
public interface BleLibCallback {
    void onModeChanged(BleLibModes.Mode mode);

    /**
     * States describe the library as a whole. Changes to single services come through the device
     * callbacks.
     */
    void onStateChanged(BleLibStates.BleState state);

    /** A service was enabled (a reader may connect to it). */
    void onRequestFinished(BleDevice device);

    /** A service was removed. */
    void onRequestDone(BleDevice device);

    /** A reader reads a characteristic; true lets the read go on. */
    boolean onCharacteristicRead(BleDevice device, GattCharacteristicWrapper characteristic, UUID deviceId, int offset);

    /** A reader wrote a characteristic. */
    void onCharacteristicWritten(BleDevice device, GattCharacteristicWrapper characteristic, UUID deviceId, int offset);

    /** A reader finished reading a characteristic. */
    void onCharacteristicChanged(BleDevice device, GattCharacteristicWrapper characteristic, UUID deviceId, int offset);
}
