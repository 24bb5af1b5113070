package com.oblevex.justinmobile.sdk.ble;

/** Gets the lock's whole answer (result code first) of a successful opening. */
public interface IJustinBleResultCallbacks extends IJustinBleResultBaseCallbacks {
    /**
     * Gets the whole answer with the result code first. For the code alone, use
     * IJustinBleResultCallback.
     */
    void onSuccess(byte[] result);
}
