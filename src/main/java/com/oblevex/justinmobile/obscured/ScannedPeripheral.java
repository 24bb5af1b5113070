package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothDevice;

/** A lock seen by a scan, with its path loss (Tx power - RSSI) and its manufacturer data. */
public class ScannedPeripheral {
    private final BluetoothDevice device;
    private final int pathLoss;
    private final ManufacturerData manufacturerData;

    public ScannedPeripheral(BluetoothDevice device, int pathLoss, ManufacturerData manufacturerData) {
        this.device = device;
        this.pathLoss = pathLoss;
        this.manufacturerData = manufacturerData;
    }

    /** The advertised name, or the address for a device without one. */
    public String getName() {
        String name = null;
        try {
            // Without the BLUETOOTH_CONNECT permission (Android 12 and later) this throws
            // SecurityException. That case is treated as having no name.
            name = device.getName();
        } catch (SecurityException ignored) {
        }
        return name != null ? name : getAddress();
    }

    public String getAddress() {
        return device == null ? null : device.getAddress();
    }

    public int getPathLoss() {
        return pathLoss;
    }

    public ManufacturerData getManufacturerData() {
        return manufacturerData;
    }

    public boolean isValid() {
        // False for a peripheral without a device.
        return getAddress() != null;
    }
}
