package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;

/** Events of service-tag passwords. Every callback defaults to doing nothing. */
public interface TelmerexMobileSdkPasswordEventListener extends TelmerexMobileSdkBaseEventListener {
    /**
     * password is the raw byte array, not an encoded string.
     */
    default void onPasswordSent(byte[] password, RfInterface rfInterface) {
    }
}
