/*
 * Maps push token kinds to fixed int codes for storage; fromValue reads a code back and turns any
 * unmatched code, say 5, into UNKNOWN instead of failing.
 */
package com.telmerex.mobile.sdk.b.device.file;

/** Kind of push token; stored by its value. */
public enum PushTokenType {
    UNKNOWN(0), GCM(1);

    private final int value;

    PushTokenType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PushTokenType fromValue(int value) {
        for (PushTokenType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
