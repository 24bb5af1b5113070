package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.BleConstants;

/** Manufacturer data of a lock advertisement: company id, then a flags byte. */
public class ManufacturerData {
    /** Flag of a lock that opens only for a phone held close (path loss under the threshold). */
    public static final int FLAG_PROXIMITY = 0x01;

    private final int companyId;
    private final int flags;

    public ManufacturerData(int companyId, int flags) {
        this.companyId = companyId;
        this.flags = flags;
    }

    public boolean isValid() {
        // Only the company id is checked. The flags byte may hold anything.
        return companyId == BleConstants.MANUFACTURER_ID;
    }

    public boolean hasFlag() {
        return (flags & FLAG_PROXIMITY) != 0;
    }
}
