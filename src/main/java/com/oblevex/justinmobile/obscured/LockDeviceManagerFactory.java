package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

public final class LockDeviceManagerFactory {
    private LockDeviceManagerFactory() {
    }

    /** A lock advertising only the legacy service UUID (no manufacturer data) gets the legacy flow. */
    public static LockDeviceManager create(Context context, JustinBleService bleService, ScannedPeripheral peripheral) {
        // A null peripheral, or one that carries manufacturer data, gets the GATT master flow.
        if (peripheral != null && peripheral.getManufacturerData() == null) {
            return new BleLockConnection(context, bleService, peripheral);
        }
        return new GattMasterDeviceManager(context, bleService, peripheral);
    }
}
