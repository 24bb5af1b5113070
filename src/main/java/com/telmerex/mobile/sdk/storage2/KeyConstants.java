/*
 * Holds three byte-array constants, each decoded from hexadecimal by BinaryCodec when the class
 * loads; the private constructor keeps the class from being instantiated.
 */
package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.plugin.BinaryCodec;

/** Fixed masks and IV of the file-object store keys. */
public final class KeyConstants {
    public static final byte[] PRIMARY_MASK = BinaryCodec.hexToBytes("CE63B0B42001EBD867CB3FFF11D73871");
    public static final byte[] SECONDARY_MASK = BinaryCodec.hexToBytes("D68E7B476A84AB9E3A1FB72CDA7FDDD2");
    public static final byte[] IV = BinaryCodec.hexToBytes("4D490CFCC8D72765D7C355F4B4D5B14B");

    private KeyConstants() {
    }

}
