package com.assaabloy.mobilekeys.api.ble;

import java.util.EnumSet;
import java.util.Set;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public class Reader {
    private final String name;
    private final String address;
    private final Set<OpeningType> inRange;

    public Reader(String name, String address, Set<OpeningType> inRange) {
        this.name = name;
        this.address = address;
        this.inRange = EnumSet.copyOf(inRange);
    }

    public boolean isInRange(OpeningType type) {
        return inRange.contains(type);
    }

    public boolean isInMotionRange() {
        return isInRange(OpeningType.MOTION);
    }

    public boolean isInProximityRange() {
        return isInRange(OpeningType.PROXIMITY);
    }

    public boolean isInSeamlessRange() {
        return isInRange(OpeningType.SEAMLESS);
    }

    public boolean isNfcTapPreferred() {
        return false;
    }

    public boolean supportsOpeningType(OpeningType type) {
        return true;
    }

    public String getName() {
        return name;
    }

    public String address() {
        return address;
    }

    public String readerState() {
        return inRange.isEmpty() ? "OUT_OF_RANGE" : "IN_RANGE";
    }

    public String getMovement() {
        return "NONE";
    }
}
