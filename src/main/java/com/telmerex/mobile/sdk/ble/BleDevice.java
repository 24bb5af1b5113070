/*
 * Describes one GATT service to publish: its UUID, its characteristic wrappers, a sibling UUID and
 * an enable state that starts as ServiceStateAdded. The platform BluetoothGattService is built
 * lazily and cached, so the UUID and characteristics present at the first getGattService call
 * decide its contents.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothGattService;
import java.util.ArrayList;
import java.util.UUID;

/** One GATT service of the peripheral: its UUID, characteristics and state. */
public class BleDevice {
    private UUID uuid;
    private UUID siblingUuid;
    private final ArrayList<GattCharacteristicWrapper> characteristics;
    private BleLibStates.ServiceState state = BleLibStates.ServiceState.ServiceStateAdded;
    private BluetoothGattService gattService;

    public BleDevice(UUID service, ArrayList<GattCharacteristicWrapper> characteristics, UUID sibling) {
        this.uuid = service;
        this.characteristics = characteristics;
        this.siblingUuid = sibling;
    }

    public BleLibStates.ServiceState getState() {
        return state;
    }

    public void setState(BleLibStates.ServiceState state) {
        this.state = state;
    }

    public UUID getUuid() {
        return uuid;
    }

    public UUID getServiceUuid() {
        return uuid;
    }

    public void setServiceUuid(UUID uuid) {
        this.uuid = uuid;
        // Drops the cached service so the next getGattService builds one under the new UUID
        // instead of returning the old one.
        gattService = null;
    }

    public void setSiblingUuid(UUID siblingUuid) {
        this.siblingUuid = siblingUuid;
    }

    public ArrayList<GattCharacteristicWrapper> getCharacteristics() {
        return characteristics;
    }

    /** The GATT service of this entry, built on first use from its characteristics. */
    public BluetoothGattService getGattService() {
        if (gattService == null) {
            // Characteristics added to the list after this build do not appear until
            // setServiceUuid drops the cache.
            gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (GattCharacteristicWrapper c : characteristics) {
                gattService.addCharacteristic(c.getCharacteristic());
            }
        }
        return gattService;
    }
}
