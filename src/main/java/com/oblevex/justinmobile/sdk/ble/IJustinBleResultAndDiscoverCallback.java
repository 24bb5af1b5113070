/*
 * Adds onPeripheralFound to the result-code callback IJustinBleResultCallback.
 */
package com.oblevex.justinmobile.sdk.ble;

public interface IJustinBleResultAndDiscoverCallback extends IJustinBleResultCallback {
    void onPeripheralFound();
}
