/*
 * Immutable pair of an int tag and its value bytes; getValue returns the same array the
 * constructor received, without copying.
 */
package com.telmerex.mobile.sdk.session;

/** One tag/value element of a TlvStream. */
public class TlvElement {
    private final int tag;
    private final byte[] value;

    public TlvElement(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
