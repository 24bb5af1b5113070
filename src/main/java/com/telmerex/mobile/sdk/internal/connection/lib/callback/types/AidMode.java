package com.telmerex.mobile.sdk.internal.connection.lib.callback.types;

/** Addressing mode of a transport service (AID or BLE service). */
public enum AidMode {
    /**
     * The mode travels with each card event next to the id.
     */
    ProjectIdMode, MobileAppIdMode
}
