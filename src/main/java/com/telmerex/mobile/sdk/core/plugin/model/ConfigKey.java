package com.telmerex.mobile.sdk.core.plugin.model;

/** Configuration parameters of the plugin, by their JSON key. */
public enum ConfigKey {
    /**
     * The strings are the JSON keys of the parameters, not the constant names.
     */
    POWER_LEVEL("powerLevel"), RSSI("rssi"), SDK_VERSION("sdkVersion"), DEVICE_ID("deviceId"), BLE_ROLE("bleRole");

    private final String key;

    ConfigKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
