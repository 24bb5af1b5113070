/*
 * Keeps the BLE radio in one of two modes around a list of service UUIDs. In slave mode it
 * advertises the UUIDs as a connectable peripheral; in master mode it scans for them and records
 * the first strong enough central in the shared ConnectedDeviceHolder. Every change of UUIDs or
 * power goes through restart, which stops the current advertising or scan first, so this handler
 * runs at most one of them. Mode changes and enable take effect only at the next restart.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Runs the BLE mode: advertises the service UUIDs as peripheral at the chosen power, or scans for them as central. */
public class ModeHandler {
    private final BleLibDriver driver;
    private final ConnectedDeviceHolder deviceHolder;
    private final AdapterMonitor adapter;
    private final GattServerController gattServer;
    private BleLibModes.Mode mode;
    private BleLibModes.BleLibPowerLevel powerLevel;
    /**
     * RSSI threshold in dBm for scan results; with the default -70 a result at -65 is kept and one
     * at -80 is dropped.
     */
    private int txPower = -70;
    private boolean enabled = true;
    private ArrayList<UUID> uuids = new ArrayList<>();
    /**
     * Both callbacks are kept so stop can hand the same instances back to stopAdvertising and
     * stopScan, which match on the callback object.
     */
    private AdvertiseCallback advertiseCallback;
    private ScanCallback scanCallback;

    public ModeHandler(BleLibDriver driver, ConnectedDeviceHolder deviceHolder, AdapterMonitor adapter, GattServerController gattServer,
                       BleLibModes.Mode mode, BleLibModes.BleLibPowerLevel powerLevel) {
        this.driver = driver;
        this.deviceHolder = deviceHolder;
        this.adapter = adapter;
        this.gattServer = gattServer;
        this.mode = mode;
        this.powerLevel = powerLevel;
    }

    public void setPowerLevel(BleLibModes.BleLibPowerLevel powerLevel) {
        this.powerLevel = powerLevel;
        // Restarts at once so the new level is used; in master mode this only restarts the scan.
        restart();
    }

    public BleLibModes.BleLibPowerLevel getPowerLevel() {
        return powerLevel;
    }

    /** The RSSI a central must reach to be served (the connection threshold). */
    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setMode(BleLibModes.Mode mode) {
        // Stops the running mode but does not start the new one; the next applyServiceUuids or
        // setPowerLevel call does that.
        stop();
        this.mode = mode;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
        stop();
    }

    public void release() {
        // Only empties the UUID list. Anything already running keeps going until stop, and the
        // next restart returns false.
        uuids = new ArrayList<>();
    }

    /** Stops advertising or scanning. */
    public void stop() {
        BluetoothLeAdvertiser advertiser = adapter.getLeAdvertiser();
        if (advertiseCallback != null && advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        BluetoothLeScanner scanner = adapter.getLeScanner();
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        advertiseCallback = null;
        scanCallback = null;
    }

    /**
     * Makes the given service UUIDs visible: advertised as peripheral (slave mode), or looked for by a scan
     * as central (master mode). False when the radio cannot do it now.
     */
    public boolean applyServiceUuids(ArrayList<UUID> serviceUuids) throws BleOperationException {
        // Copies the list, so later changes to the caller's list do not reach the radio.
        uuids = new ArrayList<>(serviceUuids);
        return restart();
    }

    private boolean restart() {
        stop();
        // When disabled or with no UUIDs, nothing is started, and false is returned after the stop
        // above.
        if (!enabled || uuids.isEmpty()) {
            return false;
        }
        if (mode == BleLibModes.Mode.BleLibModeSlave) {
            BluetoothLeAdvertiser advertiser = adapter.getLeAdvertiser();
            if (advertiser == null) {
                return false;
            }
            AdvertiseData.Builder data = new AdvertiseData.Builder();
            for (UUID uuid : uuids) {
                data.addServiceUuid(new ParcelUuid(uuid));
            }
            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    // Advertising starts asynchronously. True is returned as soon as the request
                    // is made, and the Advertising state is set only when the stack confirms the
                    // start.
                    driver.setStateQuietly(BleLibStates.BleState.BleStateAdvertising);
                }
            };
            advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(true).setTxPowerLevel(txPowerLevel()).build(),
                    data.build(), advertiseCallback);
            return true;
        }
        BluetoothLeScanner scanner = adapter.getLeScanner();
        if (scanner == null) {
            return false;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : uuids) {
            // One filter per UUID; the scanner reports a result that matches any one of them.
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Takes only the first central at or above the threshold; later results are
                // ignored while a device is held.
                if (result.getRssi() >= txPower && deviceHolder.getDevice() == null) {
                    deviceHolder.setBluetoothDevice(result.getDevice());
                }
            }
        };
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        // Unlike advertising, the Scanning state is set as soon as the scan is requested.
        driver.setStateQuietly(BleLibStates.BleState.BleStateScanning);
        return true;
    }

    private int txPowerLevel() {
        switch (powerLevel) {
            case BleLibPowerLevelUltraLow:
                return AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
            case BleLibPowerLevelLow:
                return AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
            case BleLibPowerLevelMedium:
                return AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
            // BleLibPowerLevelHigh lands here as the default.
            default:
                return AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
        }
    }
}
