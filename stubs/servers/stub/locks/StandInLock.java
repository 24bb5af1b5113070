package stub.locks;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * Stand-in for a BLE lock (a device that cannot run here), on Robolectric's Bluetooth shadows: it
 * advertises through the LE scanner shadow, lets the app connect, discover its one service and read
 * it through the BluetoothGatt shadow, and answers what the app writes with notifications, as a
 * lock answers over the air. Subclasses speak a lock protocol.
 */
public abstract class StandInLock {
    protected final String address;
    protected final BluetoothGattService service;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int connections;
    private BluetoothGattService secondService;
    private final Handler air = new Handler(Looper.getMainLooper());

    protected StandInLock(String address, UUID serviceUuid) {
        this.address = address;
        this.service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** Adds a characteristic; a notifying one gets its client configuration descriptor. */
    protected BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    /** Switches the phone's Bluetooth on and starts advertising under the name with the scan record. */
    public void advertise(Context context, String name, byte[] scanRecord, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, 0L));
    }

    /** Serves one more (empty) service. */
    protected void addSecondService(UUID uuid) {
        secondService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** How many times the app connected. */
    public int getConnections() {
        return connections;
    }

    /** Drops the link, as a lock going out of range. */
    protected void disconnect() {
        air.post(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    private void accept(BluetoothGatt newGatt) {
        connections++;
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        if (secondService != null) {
            shadow.addDiscoverableService(secondService);
        }
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(c);
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                final byte[] value = c.getValue();
                air.post(() -> onWrite(c.getUuid(), value));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
        });
        air.post(() -> shadow.notifyConnection(address));
    }

    /** Sends a notification of the characteristic to the connected app. */
    protected void notifyApp(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(characteristic);
        // Notifies even if the app never enabled notifications through the client configuration
        // descriptor, unlike a BLE peripheral, which notifies only after that descriptor is
        // written.
        air.post(() -> app.onCharacteristicChanged(gatt, c, value));
    }

    /** The app wrote the value to the characteristic. */
    protected abstract void onWrite(UUID characteristic, byte[] value);
}
