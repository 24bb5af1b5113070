package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;

/** Events of readers met over BLE or NFC. Every callback defaults to doing nothing. */
public interface TelmerexReaderEventListener extends TelmerexMobileSdkBaseEventListener {
    /**
     * Each callback names the interface the event came over, so one listener can serve both BLE
     * and NFC readers.
     */
    default void onLcMessageReceived(byte[] message, LcMessageMode mode, RfInterface rfInterface) {
    }

    default void onLcMessageDelivered(LcMessageMode mode, RfInterface rfInterface) {
    }

    default void onReaderEvent(long id, int code, RfInterface rfInterface) {
    }

    default void onReaderEventChanged(long id, int code, RfInterface rfInterface) {
    }
}
