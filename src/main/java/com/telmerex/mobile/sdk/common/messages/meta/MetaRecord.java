package com.telmerex.mobile.sdk.common.messages.meta;

/** A typed metadata value as the backend sends it; only one of the values is non-null. */
public interface MetaRecord {
    String getStringValue();

    /**
     * Boxed, so an absent long value can be null rather than 0.
     */
    Long getLongValue();

    String getBase64Value();
}
