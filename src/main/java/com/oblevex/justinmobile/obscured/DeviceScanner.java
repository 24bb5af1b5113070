/*
 * Connects the platform LE scanner to BleScanner. scan remembers its timeout and callback and
 * starts BleScanner's scan. startLeScan and stopLeScan drive the adapter's scanner through one
 * shared platform callback, and each result goes to onLeScan as RSSI, device and raw record bytes.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/** The LE scanner of the opener: feeds the adapter's scan results to BleScanner. */
public class DeviceScanner extends BleScanner {
    public interface ScanCallback {
        /** The lock found, or null on timeout. */
        void onScanResult(ScannedPeripheral peripheral);
    }

    /**
     * The same instance must reach both startScan and stopScan, because the platform identifies
     * the scan to stop by its callback object.
     */
    private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record passes an empty array, so onLeScan gets no null
            // record from this path.
            onLeScan(result.getRssi(), result.getDevice(),
                    result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes());
        }
    };

    private int timeoutMs;
    private ScanCallback callback;

    public DeviceScanner(Context context) throws JustinException {
        super(context);
    }

    public void scan(int timeoutMs, final ScanCallback callback) {
        // Kept so that resumeScan can start again with the same timeout and callback.
        this.timeoutMs = timeoutMs;
        this.callback = callback;
        startScan(timeoutMs, peripheral -> callback.onScanResult(peripheral));
    }

    /** Scans again with the last timeout and callback, after a stop. */
    public void resumeScan() {
        if (callback != null) {
            scan(timeoutMs, callback);
        }
    }

    @Override
    public void startLeScan() {
        // getBluetoothLeScanner gives null while Bluetooth is off, and then no scan starts and
        // nothing is reported.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            // A null filter list reports every advertiser. Low latency mode scans most often, at
            // the cost of more power.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(null, settings, leCallback);
        }
    }

    @Override
    public void stopLeScan() {
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        try {
            if (scanner != null) {
                scanner.stopScan(leCallback);
            }
        } catch (IllegalStateException ignored) {
            // Bluetooth went off: the scan has ended anyway.
        }
    }
}
