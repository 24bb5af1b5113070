package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();
    private MobileKeys mobileKeys;
    private ReaderConnectionController controller;
    private Object application;

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    /** Its set-up belongs to the app process that made it (a test's new Application starts uninitialized). */
    public synchronized boolean isInitialized() {
        return mobileKeys != null && application == currentApplication();
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        mobileKeys = new MobileKeys();
        controller = new ReaderConnectionController(scanConfiguration);
        application = currentApplication();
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
