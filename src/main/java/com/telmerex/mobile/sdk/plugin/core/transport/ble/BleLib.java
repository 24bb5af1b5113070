package com.telmerex.mobile.sdk.plugin.core.transport.ble;

import com.telmerex.mobile.sdk.ble.BleLibModes;

/** Types of the BLE library interface. */
public final class BleLib {
    /**
     * Holds nested types only, so no instances are made.
     */
    private BleLib() {
    }

    /** The connection parameters the BLE library applies: the RSSI a central must reach and the output power. */
    public static class ConnectionInfo {
        private final int rssiThreshold;
        private final BleLibModes.BleLibPowerLevel powerLevel;

        /**
         * Both values are kept as given, with no range check on the threshold and no null check on
         * the level.
         */
        public ConnectionInfo(int rssiThreshold, BleLibModes.BleLibPowerLevel powerLevel) {
            this.rssiThreshold = rssiThreshold;
            this.powerLevel = powerLevel;
        }

        public int getRssiThreshold() {
            return rssiThreshold;
        }

        public BleLibModes.BleLibPowerLevel getPowerLevel() {
            return powerLevel;
        }
    }
}
