/*
 * Maps a fixed set of GATT UUID strings to readable names.
 */
package com.oblevex.justinmobile.obscured;

import java.util.HashMap;

class GattUuidNames {
    private static HashMap<String, String> names = new HashMap<>();

    static {
        names.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        names.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        names.put("B6E60001-E2E3-BC82-4C72-929D0D29CA17", "ACME Lock Service");
        names.put("B6E60002-E2E3-BC82-4C72-929D0D29CA17", "ACME Read Only Characteristic");
        names.put("B6E60003-E2E3-BC82-4C72-929D0D29CA17", "ACME Write Only Characteristic");
    }

    /**
     * Lookup is an exact, case-sensitive match, so the UUID must be given in the same case as its
     * key; unknown UUIDs yield defaultName.
     */
    public static String getName(String uuid, String defaultName) {
        String name = names.get(uuid);
        return name == null ? defaultName : name;
    }
}
