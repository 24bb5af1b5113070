package com.oblevex.justinmobile.sdk;

import java.util.UUID;

/**
 * BLE identifiers of the locks.
 */
public final class BleConstants {
    /**
     * LEGACY_SERVICE_UUID holds these same 16 bytes in reverse order, so change both together.
     */
    public static final UUID LOCK_SERVICE_UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    /** Lock to phone: protocol info (read) and lock frames (notify). */
    public static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    /** Phone to lock frames (write). */
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    /**
     * This is the standard client characteristic configuration descriptor. Writing it turns
     * notifications on at the lock.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Company id in the locks' manufacturer data (the id reserved for tests). */
    public static final int MANUFACTURER_ID = 0xFFFF;

    /** The lock service UUID as it appears in an advertisement's 128-bit UUID list (little endian). */
    public static final byte[] LEGACY_SERVICE_UUID = {
            (byte) 0x17, (byte) 0xCA, (byte) 0x29, (byte) 0x0D, (byte) 0x9D, (byte) 0x92, (byte) 0x72, (byte) 0x4C,
            (byte) 0x82, (byte) 0xBC, (byte) 0xE3, (byte) 0xE2, (byte) 0x01, (byte) 0x00, (byte) 0xE6, (byte) 0xB6};

    private BleConstants() {
    }
}
