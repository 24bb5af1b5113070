/*
 * Runs a lock-opening attempt when a client binds. onBind creates the binder, builds a BleScanner
 * for the key from the intent's extra and starts scanning, and the scanner reports back through
 * the inner listener. That listener turns scanner events into local broadcasts built by
 * OpenLockReceiver, so clients learn progress and outcome without holding the service. The
 * finished flag lets only the first final result through; after it, the scan stops and the service
 * stops itself. The opening flag records whether a scan is in progress and is read through
 * isOpening.
 */
package com.ixvobex.smartphone_key.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.ble.BatteryStatus;
import com.ixvobex.smartphone_key.ble.BleScanner;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;
import com.ixvobex.smartphone_key.receiver.OpenLockReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Bound service that scans for the lock with the key passed in the "ixvobex_key" extra. It
 * broadcasts progress and the final result locally.
 */
public final class OpenLockService extends Service {
    private BleScanner bleScanner;
    private LocalBinder binder;
    /**
     * Once set, later failure or success callbacks are ignored, so at most one result broadcast
     * goes out per service instance.
     */
    private boolean finished = false;
    private boolean opening = false;

    private long startTime = 0;

    private LockListener listener = new LockListener() {
        @Override
        public void onDeviceFound() {
            // Progress only: this neither sets finished nor stops the scan.
            Intent intent = OpenLockReceiver.createIntent(LockResult.DEVICE_FOUND);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override public void onFailure(OpenResult result) {
            if (!finished) {
                finished = true;
                opening = false;
                finishLocking(result);
            }
        }

        @Override public void onLockOpened(OpenResult result) {
            if (!finished) {
                finished = true;
                opening = false;
                finishLocking(result);
                logOpeningTime();
            }
        }
    };

    private void startLocking(Intent intent) {
        Log.d("OpenLockService", "Bind service");
        opening = true;
        binder = new LocalBinder();
        IxvobexKey key = intent.getParcelableExtra("ixvobex_key");
        bleScanner = new BleScanner(this, key, listener);
        if (bleScanner.isInitialized()) {
            Log.d("OpenLockService", "Start device scanner");
            // Starting the service as well keeps it running after clients unbind, until
            // finishLocking calls stopSelf.
            startService(intent);
            // Start time for logOpeningTime, taken just before scanning begins.
            startTime = System.currentTimeMillis();
            bleScanner.startScan();
        } else {
            Log.e("OpenLockService",
                    "Device scanner not initialized - bluetooth is not available");
            // Goes through the same listener as scanner failures, so the client still gets a
            // BLUETOOTH_UNAVAILABLE result broadcast, with the lock name in the room number slot.
            listener.onFailure(new OpenResult(LockResult.BLUETOOTH_UNAVAILABLE, 0, BatteryStatus.BATTERY_UNKNOWN,
                    key == null ? null : key.getLockName()));
        }
    }

    private void finishLocking(OpenResult result) {
        // The scan is stopped before broadcasting, so no further scanner events follow the result.
        stopScanner();
        Intent intent = OpenLockReceiver.createResultIntent(result.getResult(), result.getBatteryLevel(), result.getBatteryStatus(), result.getRoomNumber());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        stopSelf();
    }

    private void logOpeningTime() {
        // startTime is overwritten with the elapsed milliseconds, so after this it no longer holds
        // the start moment.
        startTime = System.currentTimeMillis() - startTime;
        String pattern = "mm:ss:SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String date = simpleDateFormat.format(new Date(startTime));
        Log.d("OpenLockService", "Opening time: " + date);
    }

    private void stopScanner() {
        opening = false;
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
    }

    public boolean isOpening() {
        return opening;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A second bind while the binder exists returns the same binder and does not start another
        // scan.
        if (binder == null) {
            startLocking(intent);
        } else {
            Log.d("OpenLockService", "Service already bound");
        }
        return binder;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        stopScanner();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        // Replaces the scanner with one built from the new intent and starts scanning again.
        startLocking(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding stops scanning but keeps the binder; returning true asks the system to call
        // onRebind on the next bind.
        stopScanner();
        return true;
    }

    public class LocalBinder extends Binder {
        public OpenLockService getService() {
            return OpenLockService.this;
        }
    }
}
