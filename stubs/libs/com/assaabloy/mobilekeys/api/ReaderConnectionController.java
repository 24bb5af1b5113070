package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public class ReaderConnectionController {
    private final ScanConfiguration scanConfiguration;
    private boolean scanning;
    private boolean hce;
    private final List<ReaderConnectionListener> listeners = new CopyOnWriteArrayList<>();

    ReaderConnectionController(ScanConfiguration scanConfiguration) {
        this.scanConfiguration = scanConfiguration;
    }

    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    public void startScanning() {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }

    public void enableHce() {
        hce = true;
    }

    public void disableHce() {
        hce = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void addReaderConnectionListener(ReaderConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeReaderConnectionListener(ReaderConnectionListener listener) {
        listeners.remove(listener);
    }

    public List<ReaderConnectionListener> getReaderConnectionListeners() {
        return listeners;
    }
}
