package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.Intent;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Base of the legacy connection flow: the device manager's connect, timeout and teardown, with the
 * GATT link as gattClient and the key handed to the protocol handler through keyTagProvider.
 */
public abstract class BleConnectionBase extends MasterDeviceManager {
    final Context deviceContext;
    final GattClient gattClient;
    /**
     * mobileKey is read when each request arrives, not at construction, so a key set later is
     * still used. With no key it answers null.
     */
    final KeyTagProvider keyTagProvider = request -> mobileKey == null ? null : new KeyTag(mobileKey);

    public BleConnectionBase(Context context, JustinBleService bleService, ScannedPeripheral peripheral) {
        super(context, bleService, peripheral);
        this.deviceContext = context;
        // internalCallback belongs to the superclass, whose constructor has already run at this
        // point.
        this.gattClient = new GattClient(bleService, internalCallback);
    }

    /**
     * Routes the superclass hook to this class's abstract handler.
     */
    @Override
    protected void handleIntent(Intent intent) {
        handleBroadcast(intent);
    }

    @Override
    protected void configureStateMachine() {
        buildStateMachine();
    }

    protected abstract void handleBroadcast(Intent intent);

    protected abstract void buildStateMachine();

    /**
     * Both overloads pass straight through to the superclass's fail.
     */
    void onDisconnected(JustinException error, boolean closeGatt, boolean retry) {
        fail(error, closeGatt, retry);
    }

    void onDisconnected(JustinException error, boolean closeGatt) {
        fail(error, closeGatt);
    }

    /** Stops listening to GATT broadcasts; the protocol handler takes over the link. */
    void clearPendingState() {
        unregisterReceiver();
    }
}
