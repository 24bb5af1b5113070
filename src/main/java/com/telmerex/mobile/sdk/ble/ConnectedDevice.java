package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The central connected to the GATT server. */
public class ConnectedDevice {
    private final BluetoothDevice device;
    private final UUID deviceId;

    public ConnectedDevice(BluetoothDevice device) {
        this.device = device;
        // Name-based (MD5) UUID of the address text, so the same address always yields the same
        // id. A null device gives a null id.
        this.deviceId = device == null ? null : UUID.nameUUIDFromBytes(device.getAddress().getBytes(StandardCharsets.UTF_8));
    }

    public boolean isValid() {
        return device != null;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /** A stable id of the central, derived from its address. */
    public UUID getDeviceId() {
        return deviceId;
    }
}
