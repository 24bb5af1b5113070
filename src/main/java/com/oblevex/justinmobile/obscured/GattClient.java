package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

import java.util.List;

/** The GATT link of a legacy flow, with the callback its protocol handler reports to. */
public class GattClient {
    final JustinBleService bleService;
    /**
     * Legacy protocol handlers report to this callback (see ProtocolHandlerFactory).
     */
    final ConnectionCallback callback;

    GattClient(JustinBleService bleService, ConnectionCallback callback) {
        this.bleService = bleService;
        this.callback = callback;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return bleService.getSupportedGattServices();
    }

    /** Writes the value set on the characteristic. */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Sends the value already set on the characteristic, so set it before calling. The return
        // value tells whether the write was started.
        return bleService.writeCharacteristic(characteristic, characteristic.getValue());
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bleService.readCharacteristic(characteristic);
    }
}
