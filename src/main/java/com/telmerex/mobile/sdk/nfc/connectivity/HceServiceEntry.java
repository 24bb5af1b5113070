package com.telmerex.mobile.sdk.nfc.connectivity;

import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.AidMode;

/** One HCE service of the SDK: identifier, addressing mode, state and AID. */
public class HceServiceEntry {
    /** The AID prefix of the SDK's services (proprietary range F0). */
    public static final String AID_PREFIX = "F0544D";

    private final long id;
    private final AidMode mode;
    /**
     * A new entry starts as added, neither enabled nor busy.
     */
    private ServiceState state = ServiceState.ServiceStateAdded;

    public HceServiceEntry(long id, AidMode mode) {
        this.id = id;
        this.mode = mode;
    }

    public long getId() {
        return id;
    }

    public AidMode getMode() {
        return mode;
    }

    public ServiceState getState() {
        return state;
    }

    public void setState(ServiceState state) {
        this.state = state;
    }

    public boolean isPendingActivation() {
        return state == ServiceState.ServiceStateEnabled_HCE_not_ready;
    }

    public boolean isWaitingActivation() {
        return state == ServiceState.ServiceStateEnabled_HCE_busy;
    }

    public boolean isPendingDeactivation() {
        return state == ServiceState.ServiceStateDisabled_HCE_busy;
    }

    /**
     * Busy covers a pending change in either direction; the not-ready state counts as pending
     * activation, not busy.
     */
    public boolean isBusy() {
        return isWaitingActivation() || isPendingDeactivation();
    }

    public boolean isActive() {
        return state == ServiceState.ServiceStateEnabled;
    }

    /** The AID: prefix, mode byte (01 mobile-app id, 00 project id), 4-byte id; 8 bytes in hex. */
    public String getAid() throws AidNameException {
        // The id must fit the 4 unsigned bytes of the AID; for example, 0x100000000 would need 9
        // hex digits.
        if (id < 0 || id > 0xFFFFFFFFL) {
            throw new AidNameException("identifier out of range: " + id);
        }
        return toAid(id, mode);
    }

    public static String toAid(long id, AidMode mode) {
        // Example: id 0x1A with MobileAppIdMode gives F0544D010000001A, and any other mode writes
        // 00. toAid does not check the range.
        return AID_PREFIX + (mode == AidMode.MobileAppIdMode ? "01" : "00") + String.format("%08X", id);
    }
}
