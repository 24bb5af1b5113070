package com.oblevex.justinmobile.sdk.ble;

/** Gets the lock's result code of a successful opening. */
public interface IJustinBleResultCallback extends IJustinBleResultBaseCallbacks {
    /**
     * Gets only the result code, not the rest of the answer.
     */
    void onSuccess(int resultCode);
}
