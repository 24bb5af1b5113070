package com.ixvobex.smartphone_key.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.ApiClient;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.OpenLockReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stub.locks.IxvobexApiStandIn;
import stub.locks.StandInIxvobexLock;

@RunWith(RobolectricTestRunner.class)
public class LocksIxvobexTest {
    private static final String KEY = "c2VjcmV0LWtleS0yMDQ=";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final LockListener listener = new LockListener() {
        @Override
        public void onDeviceFound() {
            heard.add("found");
        }

        @Override
        public void onFailure(OpenResult result) {
            heard.add(result.getResult() + " " + result.getRoomNumber());
        }

        @Override
        public void onLockOpened(OpenResult result) {
            heard.add(result.getResult() + " " + result.getRoomNumber() + " " + result.getBatteryLevel());
        }
    };

    /**
     * Does nothing; bindService and unbindService need a connection object.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void open(IxvobexKey key) {
        OpenLockReceiver receiver = new OpenLockReceiver(key, listener);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, OpenLockReceiver.createFilter());
        Intent intent = new Intent(app, OpenLockService.class).putExtra("ixvobex_key", key);
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Runs the main-thread work due within the next 11 seconds of looper time before the
        // receiver is unregistered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        app.unbindService(connection);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void keyOpensLockAndResultIsReported() throws Exception {
        IxvobexApiStandIn api = new IxvobexApiStandIn();
        ApiClient.getInstance().setBaseUrl(api.baseUrl());
        StandInIxvobexLock lock = new StandInIxvobexLock("AA:BB:CC:00:02:04", KEY, 80).advertise(app, "204");
        open(new IxvobexKey(7, "204", KEY, "3,7", 1234, new Date()));
        assertEquals(List.of("found", "DOORS_OPEN_SUCCESS 204 80"), heard);
        assertEquals(1, lock.getOpenings());
        for (int i = 0; i < 50 && api.results().isEmpty(); i++) {
            Thread.sleep(100);
        }
        JSONObject result = api.results().get(0);
        // The reported reservation id is the key's 1234.
        assertEquals(1234, result.getInt("reservation_id"));
        assertEquals(true, result.getBoolean("success"));
        api.stop();
        ApiClient.getInstance().setBaseUrl(null);
    }

    @Test
    public void commonDoorRefusesOtherKeyAndUnknownDoorIsNotFound() {
        new StandInIxvobexLock("AA:BB:CC:00:00:07", "b3RoZXI=", 15).advertise(app, "7");
        // The key's "3,7" includes door 7, so the advertised lock 7 is tried and rejects the key;
        // the failure is reported with room 7.
        open(new IxvobexKey(7, "204", KEY, "3,7", 1234, new Date()));
        assertEquals(List.of("found", "KEY_REJECTED 7"), heard);
        heard.clear();
        // This key lists only door 3 and its own room is 305, so no advertised lock matches and
        // DEVICE_NOT_FOUND is reported with 305.
        open(new IxvobexKey(8, "305", KEY, "3", 1235, new Date()));
        assertEquals(List.of("DEVICE_NOT_FOUND 305"), heard);
    }

    @Test
    public void bluetoothOffFailsAtOnce() {
        // With the adapter disabled, the only callback is the failure, with no "found" before it.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        open(new IxvobexKey(7, "204", KEY, "", 1234, new Date()));
        assertEquals(List.of("BLUETOOTH_UNAVAILABLE 204"), heard);
    }
}
