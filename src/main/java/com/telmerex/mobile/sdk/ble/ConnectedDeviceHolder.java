/*
 * Keeps at most one connected central, with every access synchronized on the holder so the scan
 * callback and other threads see the same value.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;

/** Holds the one connected central. */
public class ConnectedDeviceHolder {
    private ConnectedDevice device;

    public synchronized void setDevice(ConnectedDevice device) {
        this.device = device;
    }

    public synchronized ConnectedDevice getDevice() {
        return device;
    }

    public synchronized void clearDevice() {
        device = null;
    }

    public synchronized void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        // A null BluetoothDevice still stores a non-null entry, and that entry's isValid is false.
        device = new ConnectedDevice(bluetoothDevice);
    }
}
