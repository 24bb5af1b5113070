/*
 * Wraps the default BluetoothAdapter, which is null on a device without Bluetooth. In that case
 * each method gives a harmless fallback instead: a null scanner or advertiser, false, or
 * STATE_OFF.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

/** The compat adapter: the default BluetoothAdapter, for when the BluetoothManager gives none. */
public class LegacyAdapter {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothLeScanner getLeScanner() {
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    public BluetoothLeAdvertiser getLeAdvertiser() {
        return adapter == null ? null : adapter.getBluetoothLeAdvertiser();
    }

    public boolean isMultipleAdvertisingSupported() {
        return adapter != null && adapter.isMultipleAdvertisementSupported();
    }

    public int getAdapterState() {
        return adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState();
    }

    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        // Also false when no callback is given, so this method never passes null to the adapter.
        return adapter != null && callback != null && adapter.startLeScan(callback);
    }

    public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        if (adapter != null && callback != null) {
            adapter.stopLeScan(callback);
        }
    }
}
