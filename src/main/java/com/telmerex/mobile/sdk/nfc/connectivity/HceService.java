package com.telmerex.mobile.sdk.nfc.connectivity;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/** The interface of the HCE exchange service (NfcHceExchange). */
public interface HceService {
    /**
     * Registers the receiver of commands and reader events from the exchange service.
     */
    void registerCallback(HceServiceCallback callback) throws RemoteException;

    /** The response APDU to the reader's last command. */
    void sendResponse(byte[] data) throws RemoteException;

    /** The binder of the in-process exchange service. */
    abstract class HceServiceStub extends Binder implements HceService {
        /**
         * Only a binder that itself implements HceService is usable. Any other binder, or null,
         * gives null.
         */
        public static HceService asInterface(IBinder binder) {
            return binder instanceof HceService ? (HceService) binder : null;
        }
    }
}
