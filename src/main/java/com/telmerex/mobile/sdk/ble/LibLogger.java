package com.telmerex.mobile.sdk.ble;

import android.util.Log;

/** Log of the BLE library. */
public final class LibLogger {
    private static final LibLogger INSTANCE = new LibLogger();

    private LibLogger() {
    }

    public static LibLogger getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d("BleLib", message);
    }
}
