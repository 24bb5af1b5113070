package com.oblevex.justinmobile.obscured;

/** Callback of a lock scan. */
public interface PeripheralScanner {
    /**
     * Not the same as DeviceScanner.ScanCallback, which reports through onScanResult.
     */
    interface ScanCallback {
        /** The chosen lock, or null when none was found in time. */
        void onScanFinished(ScannedPeripheral peripheral);
    }
}
