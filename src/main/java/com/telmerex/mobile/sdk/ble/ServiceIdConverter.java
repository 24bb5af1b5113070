package com.telmerex.mobile.sdk.ble;

/** Turns a service handle into the first group of its BLE service UUID. */
public final class ServiceIdConverter {
    private ServiceIdConverter() {
    }

    /** The low 32 bits of a service handle. */
    public static long convert(long handle) {
        // Keeps the low 32 bits. For example, 0x123456789 gives 0x23456789.
        return handle & 0xFFFFFFFFL;
    }

    /** 8 hex digits: the first group of a service UUID. */
    public static String format(long id) {
        // Zero-padded and upper case. For example, 0xAB gives "000000AB".
        return String.format("%08X", id);
    }
}
