package com.telmerex.mobile.sdk.b.device.file;

/** Kind of a metadata value. */
public enum MetaValueType {
    /**
     * The string, long and base64 kinds match the three value getters of MetaRecord.
     */
    emptyValue, unknownValue, stringValue, longValue, base64Value
}
