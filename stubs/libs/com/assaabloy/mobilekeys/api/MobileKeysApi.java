package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();
    private MobileKeys mobileKeys;
    private ReaderConnectionController controller;

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isInitialized() {
        return mobileKeys != null;
    }

    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        mobileKeys = new MobileKeys();
        controller = new ReaderConnectionController(scanConfiguration);
    }

    public synchronized MobileKeys getMobileKeys() {
        if (mobileKeys == null) {
            throw new IllegalStateException("MobileKeysApi is not initialized");
        }
        return mobileKeys;
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        if (controller == null) {
            throw new IllegalStateException("MobileKeysApi is not initialized");
        }
        return controller;
    }
}
