/*
 * Holds one running flag per transport in a static map, so every flow in the process sees the same
 * value. get and set synchronize on the class.
 */
package com.oblevex.justinmobile.obscured;

import java.util.EnumMap;
import java.util.Map;

/** Process-wide "an opening is running" flags, per transport. */
public final class RunningStateStore {
    public enum RunningStateType { BLE }

    private static final Map<RunningStateType, Boolean> STATES = new EnumMap<>(RunningStateType.class);

    private RunningStateStore() {
    }

    public static synchronized boolean get(RunningStateType type) {
        // A type that was never set reads as false.
        return Boolean.TRUE.equals(STATES.get(type));
    }

    public static synchronized void set(RunningStateType type, boolean running) {
        STATES.put(type, running);
    }
}
