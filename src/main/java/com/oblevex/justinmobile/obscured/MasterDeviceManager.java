/*
 * Base for lock connection managers: connect starts a flow, subclasses build and drive the state
 * machine, and every outcome reaches the caller through internalCallback. connect resets flags and
 * state, starts the machine in IDLE and arms a 3 s timeout on a main-looper handler. It then asks
 * bleService to connect and registers a receiver that passes broadcasts to handleIntent. fail and
 * cancel share the teardown of receiver, state and GATT link. The running flag lets only the first
 * result of a flow through.
 */
package com.oblevex.justinmobile.obscured;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

public abstract class MasterDeviceManager implements LockDeviceManager {

    private final int connectionTimeoutMs = 3000; // default timeout in ms
    private AppLogger log = LoggerFactory.getLogger(MasterDeviceManager.class);

    ConnectionFlags connectionFlags;
    StateMachineBuilder<StateContext> stateMachine;
    Handler handler;
    ProtocolHandler protocolHandler;
    MobileKey mobileKey;

    Context context;
    StateContext stateContext;
    private ConnectionCallback callback;
    private BroadcastReceiver receiver;
    private ScannedPeripheral peripheral;
    JustinBleService bleService;

    // Forwards the result to the caller only while a connection flow is running.
    final ConnectionCallback internalCallback = new ConnectionCallback() {
        @Override
        public void onOpened(OpeningResult result) {
            if (connectionFlags.isRunning()) {
                // Clearing the flag first turns any later result from the timeout or the state
                // handlers into a no-op; pending handler messages, including the timeout, are
                // removed too.
                connectionFlags.setRunning(false);
                handler.removeCallbacksAndMessages(null);

                if (callback != null) {
                    callback.onOpened(result);
                }
            }
        }

        @Override
        public void onError(JustinException error, boolean canRetry) {
            if (connectionFlags.isRunning()) {
                connectionFlags.setRunning(false);

                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                if (callback != null) {
                    callback.onError(error, canRetry);
                }
            }
        }
    };

    public MasterDeviceManager(Context context, JustinBleService bleService,
                                      ScannedPeripheral peripheral) {
        this.context = context;
        this.bleService = bleService;
        this.connectionFlags = new ConnectionFlags();
        this.peripheral = peripheral;
        this.stateContext = new StateContext();
    }

    @Override
    public void connect(MobileKey mobileKey, int flowVersion, ConnectionCallback callback) {
        // running is set before the null check, so the 500 error from fail still passes
        // internalCallback's gate.
        connectionFlags.setRunning(true);
        connectionFlags.setConnected(false);
        this.mobileKey = mobileKey;
        this.callback = callback;
        protocolHandler = null;

        if (bleService == null) {
            fail(new JustinException(500), false, false);
            return;
        }

        log.debug("Starting flow version ");

        // The subclass builds the machine on first use. Handlers are then registered and the
        // context is reset before the machine starts from IDLE.
        configureStateMachine();
        registerStateHandlers();
        stateContext.reset();
        stateContext.setState(ConnectionStates.ConnectionState.IDLE);
        stateMachine.start(true, stateContext);

        // Fails the flow if the GATT connection is not established in time
        handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                log.debug("FIRED timeout de " + connectionTimeoutMs);
                // This timeout reports 400 as retryable and closes GATT; ACTION_GATT_CONNECTED
                // removes it before it fires.
                if (!connectionFlags.isConnected()) {
                    log.debug("Not connected yet after " + connectionTimeoutMs + " ms");
                    fail(new JustinException(400), true, true);
                }
            }
        }, connectionTimeoutMs);

        // If the connection cannot be requested, the flow fails through the disconnect event, or
        // directly with 400 when fire returns false; no receiver is registered in that case.
        if (peripheral == null || peripheral.getAddress() == null || !bleService.connect(peripheral.getAddress())) {
            if (!stateContext.fire(ConnectionStates.ConnectionEvent.disconnect)) {
                fail(new JustinException(400));
            }
            return;
        }

        // Drops any receiver left from an earlier connect, so only one is registered at a time.
        unregisterReceiver();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };

        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, ProtocolVersions.createIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, ProtocolVersions.createIntentFilter());
        }
    }

    protected abstract void handleIntent(Intent intent);

    @Override
    public void setScannedPeripheral(ScannedPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    protected abstract void configureStateMachine();

    protected abstract void registerStateHandlers();

    @Override
    public void cancel() {
        // Unlike fail, cancel clears callback, so the caller gets no result for the cancelled
        // flow; the protocol handler is cancelled last.
        log.debug("Canceling MasterDeviceManager processes...");
        connectionFlags.setRunning(false);
        connectionFlags.setConnected(false);

        unregisterReceiver();

        callback = null;
        mobileKey = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        disconnectGatt();
        if (stateContext != null) {
            stateContext.setState(ConnectionStates.ConnectionState.IDLE);
        }

        if(protocolHandler != null) {
            protocolHandler.cancel();
        }

        log.debug("MasterDeviceManager processes cancelled");
    }

    /**
     * Returns false when the platform throws, for example when no receiver is currently
     * registered.
     */
    boolean unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }


    private void disconnectGatt() {
        log.debug("tryDisconnectGattIfConnected");

        try {
            if (bleService != null) {
                bleService.disconnect();
                bleService.close();
            }
        } catch (Exception ignored) {
        }
    }

    private void fail(JustinException error) {
        fail(error, true);
    }

    void fail(JustinException error, boolean closeGatt) {
        fail(error, closeGatt, false);
    }

    /**
     * The key is cleared, broadcasts stop, the state returns to IDLE and GATT is optionally closed
     * before the error is reported. The one-argument form closes GATT, and it and the two-argument
     * form report no retry.
     */
    void fail(JustinException error, boolean closeGatt, boolean retry) {
        mobileKey = null;

        unregisterReceiver();

        if (stateContext != null) {
            stateContext.setState(ConnectionStates.ConnectionState.IDLE);
        }
        if (closeGatt) {
            disconnectGatt();
        }
        internalCallback.onError(error, retry);
    }
}
