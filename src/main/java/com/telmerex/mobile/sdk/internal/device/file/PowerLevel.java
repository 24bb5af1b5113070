package com.telmerex.mobile.sdk.internal.device.file;

/** BLE output power level as stored and sent to the plugin. */
public enum PowerLevel {
    high, medium, low, ultralow;
    /**
     * Returns the constant's name, so renaming a constant changes the stored and sent value.
     */
    public String getValue() {
        return name();
    }
}
