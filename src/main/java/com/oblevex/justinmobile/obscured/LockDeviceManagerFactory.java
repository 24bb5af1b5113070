package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

public final class LockDeviceManagerFactory {
    private LockDeviceManagerFactory() {
    }

    public static LockDeviceManager create(Context context, JustinBleService bleService, ScannedPeripheral peripheral) {
        return new GattMasterDeviceManager(context, bleService, peripheral);
    }
}
