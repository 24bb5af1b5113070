/*
 * Runs one BLE opening attempt per startScan call and reports one outcome to a LockListener. The
 * timeout, the scan callback and the GATT callbacks all lead to finish, which the done flag lets
 * act once per attempt. finish then calls stopScan to end the scan, the pending timeout and the
 * GATT link. GATT callbacks reach finish through post, so it runs on the main-looper handler, as
 * the timeout does.
 */
package com.ixvobex.smartphone_key.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;

import java.util.UUID;

/**
 * Finds a lock the key opens (advertised name = the key's lock name or one of its special areas),
 * connects over GATT, subscribes to the lock's result characteristic and writes the decoded key to
 * its key characteristic. The lock answers result code, battery level, battery status. Listener
 * calls come on the main thread; no lock within SCAN_TIMEOUT_MS is DEVICE_NOT_FOUND.
 */
public class BleScanner {
    public static final UUID SERVICE_UUID = UUID.fromString("A1C60001-5D2B-4E7A-9C3E-2F1B8D4A7E10");
    public static final UUID RESULT_UUID = UUID.fromString("A1C60002-5D2B-4E7A-9C3E-2F1B8D4A7E10");
    public static final UUID KEY_UUID = UUID.fromString("A1C60003-5D2B-4E7A-9C3E-2F1B8D4A7E10");
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, written to turn on
     * notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Ten seconds to find a matching lock before the attempt ends as DEVICE_NOT_FOUND.
     */
    static final long SCAN_TIMEOUT_MS = 10000;
    private static final String TAG = "IxvobexBleScanner";

    private final Context context;
    private final IxvobexKey key;
    private final LockListener listener;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    /**
     * Cleared at the first matching advertisement, so later scan results for the same or another
     * lock are ignored.
     */
    private boolean scanning;
    /**
     * Set by the first finish of an attempt and reset only by startScan.
     */
    private boolean done;
    /**
     * Name of the lock matched, reported as the room number.
     */
    private String roomNumber;

    private final Runnable timeout = () -> finish(LockResult.DEVICE_NOT_FOUND, 0, BatteryStatus.BATTERY_UNKNOWN);

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // An advertisement without a scan record has no name and never matches.
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            if (!scanning || !opens(name)) {
                return;
            }
            // Cleared before connecting, so a second result arriving before the scan stops cannot
            // start another connection.
            scanning = false;
            stopLeScan();
            // Cancels the timeout so it cannot end the attempt while the connection is being set
            // up.
            handler.removeCallbacks(timeout);
            roomNumber = name;
            listener.onDeviceFound();
            // From API 23, asks for an LE connection explicitly; older versions have no transport
            // argument.
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? result.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                    : result.getDevice().connectGatt(context, false, gattCallback);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered right after connecting; onServicesDiscovered continues
                // the flow.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any drop of the link ends the attempt. The disconnect that stopScan causes after
                // a finished attempt is ignored through done.
                post(LockResult.CONNECTION_ERROR, 0, BatteryStatus.BATTERY_UNKNOWN);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic result = service == null ? null : service.getCharacteristic(RESULT_UUID);
            BluetoothGattDescriptor config = result == null ? null : result.getDescriptor(CLIENT_CONFIG);
            // A missing service, result characteristic or descriptor, or a refused notification
            // setup, ends the attempt as CONNECTION_ERROR.
            if (config == null || !g.setCharacteristicNotification(result, true)) {
                post(LockResult.CONNECTION_ERROR, 0, BatteryStatus.BATTERY_UNKNOWN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(config);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The key goes out only after the notification descriptor is written, so the lock's
            // answer to it can be received.
            BluetoothGattCharacteristic keyChar = g.getService(SERVICE_UUID).getCharacteristic(KEY_UUID);
            byte[] value = key.getDecodedKey();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(keyChar, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                keyChar.setValue(value);
                g.writeCharacteristic(keyChar);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // Needs at least three bytes. For example, {0, 0xC8, 1} gives DOORS_OPEN_SUCCESS,
            // level 200 (masked, not -56) and BATTERY_LOW.
            if (RESULT_UUID.equals(c.getUuid()) && value != null && value.length >= 3) {
                post(LockResult.fromValue(value[0]), value[1] & 0xff, BatteryStatus.fromValue(value[2]));
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Older Android versions call this overload; it reads the value from the
            // characteristic and decodes it in the same way.
            onCharacteristicChanged(g, c, c.getValue());
        }
    };

    public BleScanner(Context context, IxvobexKey key, LockListener listener) {
        this.context = context;
        this.key = key;
        this.listener = listener;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isInitialized() {
        // startScan reads the adapter without a null check, so callers check this first.
        return adapter != null && adapter.isEnabled() && key != null;
    }

    public void startScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            finish(LockResult.CONNECTION_ERROR, 0, BatteryStatus.BATTERY_UNKNOWN);
            return;
        }
        scanning = true;
        done = false;
        // The timeout is armed before scanning starts, so a scan that never reports still ends.
        handler.postDelayed(timeout, SCAN_TIMEOUT_MS);
        scanner.startScan(scanCallback);
    }

    /**
     * Each step is harmless when repeated, so finish can call this after the caller already has.
     */
    public void stopScan() {
        scanning = false;
        handler.removeCallbacks(timeout);
        stopLeScan();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private boolean opens(String name) {
        if (name == null) {
            return false;
        }
        if (name.equals(key.getLockName())) {
            return true;
        }
        try {
            // Otherwise the name is read as a special area number after trimming: " 204 " matches
            // when the areas contain 204, and "Lobby" never matches.
            return key.getSpecialAreas().contains(Integer.parseInt(name.trim()));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void stopLeScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (IllegalStateException e) {
            Log.d(TAG, "Bluetooth is off, scan already ended");
        }
    }

    private void post(LockResult result, int batteryLevel, BatteryStatus batteryStatus) {
        // Hops to the main-looper handler so finish and the done flag are used on one thread.
        handler.post(() -> finish(result, batteryLevel, batteryStatus));
    }

    private void finish(LockResult result, int batteryLevel, BatteryStatus batteryStatus) {
        // Only the first call of an attempt reports; later ones, such as from the disconnect that
        // stopScan causes, return here.
        if (done) {
            return;
        }
        done = true;
        stopScan();
        OpenResult openResult = new OpenResult(result, batteryLevel, batteryStatus,
                roomNumber != null ? roomNumber : key.getLockName());
        // Only DOORS_OPEN_SUCCESS counts as opened; every other result, including unknown lock
        // codes mapped to CONNECTION_ERROR, goes to onFailure.
        if (result == LockResult.DOORS_OPEN_SUCCESS) {
            listener.onLockOpened(openResult);
        } else {
            listener.onFailure(openResult);
        }
    }
}
