/*
 * Callbacks from the GATT server to the driver: connection changes, the add, enable and remove
 * steps of a service, and characteristic reads and writes, each tagged with the central's id and
 * byte offset.
 */
package com.telmerex.mobile.sdk.ble;

import java.util.UUID;

/** What the GATT server reports to the BLE driver. */
public interface ServiceListener {
    void onConnectionStateChanged(BleLibStates.ConnectionState state);

    void onServiceAdded(BleDevice service);

    void onServiceEnabled(BleDevice service);

    void onServiceRemoved(BleDevice service);

    boolean onReadRequested(BleDevice service, GattCharacteristicWrapper characteristic, UUID deviceId, int offset);

    void onReadCompleted(BleDevice service, GattCharacteristicWrapper characteristic, UUID deviceId, int offset);

    void onWriteCompleted(BleDevice service, GattCharacteristicWrapper characteristic, UUID deviceId, int offset);
}
