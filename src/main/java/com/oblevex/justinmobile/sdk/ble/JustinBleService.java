/*
 * Wraps a single Android GATT connection in a bound service and turns each GATT callback into a
 * broadcast that stays inside this app's package. A client binds, takes the instance from
 * LocalBinder, calls initialize to find the adapter, then calls connect. Once connected, the
 * service starts service discovery itself; after that the client reads, writes or enables
 * notifications and waits for the matching broadcast. initialize sets bluetoothAdapter, connect
 * replaces bluetoothGatt, and close clears it; close also runs on unbind.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.oblevex.justinmobile.sdk.BleConstants;

import java.util.List;

/**
 * Bound service wrapping one GATT connection. Every GATT event is sent to the app as a broadcast
 * (com.oblevex.bluetooth.*); read and notified values go as hex in EXTRA_DATA.
 */
public class JustinBleService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.oblevex.bluetooth.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_WROTE_DESCRIPTOR = "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR";
    public static final String ACTION_DATA_AVAILABLE = "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED";
    /**
     * Set only on ACTION_DATA_AVAILABLE, as uppercase hex from Guava base16; the bytes 0x01 0xAB
     * arrive as "01AB".
     */
    public static final String EXTRA_DATA = "com.oblevex.bluetooth.EXTRA_DATA";

    private static final String TAG = "JustinBleService";

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The one open connection; it is null before connect, after close, and after a failed connect.
     */
    private BluetoothGatt bluetoothGatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState is checked, not status. Discovery starts at once, so
            // ACTION_GATT_SERVICES_DISCOVERED follows without a client call; the connecting and
            // disconnecting states broadcast nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            // Reads with a non-success status are dropped, so no ACTION_DATA_AVAILABLE arrives for
            // them.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_DATA_AVAILABLE, value);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Platforms before Android 13 call this form; it passes the characteristic's stored
            // value to the value overload, so both paths broadcast alike.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value) {
            // Notifications carry no status, so each one is broadcast as ACTION_DATA_AVAILABLE,
            // the same action that a read uses.
            broadcast(ACTION_DATA_AVAILABLE, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent for any status; the intent says only that the write finished.
            broadcast(ACTION_DATA_WRITE_FINISHED, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            broadcast(ACTION_GATT_WROTE_DESCRIPTOR, null);
        }
    };

    public class LocalBinder extends Binder {
        public JustinBleService getService() {
            return JustinBleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT connection when clients unbind, so it does not outlive them.
        close();
        return super.onUnbind(intent);
    }

    /** Finds the Bluetooth adapter; false when the device has none. */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null manager leaves the adapter null, and the method then reports false.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /** Starts a GATT connection; the result comes as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED. */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // Drops any earlier connection first, so a second connect replaces the connection instead
        // of adding one.
        close();
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // From Android 6 the LE transport is requested explicitly; autoConnect false makes one
            // direct connection attempt.
            bluetoothGatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(this, false, gattCallback);
        } catch (IllegalArgumentException | SecurityException e) {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, and a
            // missing Bluetooth permission surfaces as SecurityException. In both cases
            // bluetoothGatt stays null, because close already ran.
            Log.w(TAG, "Cannot connect to " + address, e);
            return false;
        }
        // connectGatt can return null, which counts as failure.
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // Keeps the GATT object, so ACTION_GATT_DISCONNECTED can still arrive; close is what
            // releases it.
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Also false when the stack refuses the read, for example while another GATT operation is
        // pending; the value comes back as ACTION_DATA_AVAILABLE.
        return bluetoothGatt != null && characteristic != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    @SuppressWarnings("deprecation")
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (bluetoothGatt == null || characteristic == null) {
            return false;
        }
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the write returns an int status instead of a boolean, so it is
            // compared with GATT_SUCCESS to keep the boolean result.
            return bluetoothGatt.writeCharacteristic(characteristic, value, writeType) == BluetoothGatt.GATT_SUCCESS;
        }
        // Older platforms take the value and the write type from the characteristic object itself,
        // so both must be set before the write.
        characteristic.setValue(value);
        characteristic.setWriteType(writeType);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /** Subscribes to the characteristic's notifications; ACTION_GATT_WROTE_DESCRIPTOR follows. */
    @SuppressWarnings("deprecation")
    public boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        // setCharacteristicNotification only enables delivery on the phone; the lock sends
        // notifications only after the CCCD descriptor below is written.
        if (bluetoothGatt == null || characteristic == null
                || !bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConstants.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            // Without the CCCD the method fails, even though local delivery was already switched
            // on.
            return false;
        }
        byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bluetoothGatt.writeDescriptor(descriptor, enable) == BluetoothGatt.GATT_SUCCESS;
        }
        descriptor.setValue(enable);
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    private void broadcast(String action, byte[] value) {
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(action).setPackage(getPackageName());
        if (value != null) {
            intent.putExtra(EXTRA_DATA, BaseEncoding.base16().encode(value));
        }
        sendBroadcast(intent);
    }
}
