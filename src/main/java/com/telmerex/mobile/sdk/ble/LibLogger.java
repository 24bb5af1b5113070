package com.telmerex.mobile.sdk.ble;

/** Log of the BLE library. */
public final class LibLogger {
    /**
     * Created eagerly as the single instance; the constructor is private.
     */
    private static final LibLogger INSTANCE = new LibLogger();

    private LibLogger() {
    }

    public static LibLogger getInstance() {
        return INSTANCE;
    }
}
