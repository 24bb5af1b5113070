package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build;

/**
 * Wraps the BluetoothAdapter and hides the calls to API 21 classes.
 * When compat support is active, all calls go to a compat adapter instead.
 */

public final class AdapterMonitor {
    /**
     * Evaluated once when the class is loaded. Exactly one of compat and adapter is set for every
     * instance, so later changes to compat support are not seen.
     */
    private static final boolean useCompat = QueueException.hasCompatSupport();
    private BluetoothAdapter adapter;
    private BluetoothManager manager;
    private LegacyAdapter compat;

    /**
     * constructor for the advanced BluetoothAdapter wrapper
     * @param manager a valid BluetoothManager object
     */
    public AdapterMonitor(BluetoothManager manager){
        this.manager = manager;
        // The compat path never asks the manager for an adapter.
        if (useCompat)
            compat = new LegacyAdapter();
        else
            adapter = this.manager.getAdapter();
    }

    /**
     * wrapper function for getLeScanner()
     * uses the compat version if compat support is active
     * @return BluetoothLeScanner or compat-BluetoothLeScanner object or null below API Level 21
     */
    public BluetoothLeScanner getLeScanner() {
        if (useCompat) {
            // The compat path has no API level check. The level guard below applies only to the
            // platform adapter.
            return compat.getLeScanner();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // function is supported on API Level 21 or better only
                return null;
            }

            return adapter.getBluetoothLeScanner();
        }
    }

    /**
     * wrapper function for getLeAdvertiser()
     * @return BluetoothLeAdvertiser object or null below API Level 21
     */
    public BluetoothLeAdvertiser getLeAdvertiser() {
        if (useCompat) {
            return compat.getLeAdvertiser();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // function is supported on API Level 21 or better only
                return null;
            }

            return adapter.getBluetoothLeAdvertiser();
        }
    }

    /**
     * returns the support level for Advertising Profile
     * @return true if the device supports the advertising profile
     */
    public boolean isMultipleAdvertisingSupported() {
        if (useCompat) {
            return compat.isMultipleAdvertisingSupported();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // this is supported on API Level 21 or better only
                return false;
            }
            return adapter.isMultipleAdvertisementSupported();
        }
    }

    /**
     * gets the BluetoothAdapter's current AdapterState
     * @return the new AdapterState enum from BleLibStates
     */
    public BleLibStates.AdapterState getAdapterState() {

        BleLibStates.AdapterState result;
        int adapterState;

        if (useCompat) {
            adapterState = compat.getAdapterState();
        } else {
            adapterState = adapter.getState();
        }

        // Compat and platform states are both read as BluetoothAdapter state constants. Any other
        // value maps to BleAdapterStateUnknown.
        switch (adapterState) {
            case BluetoothAdapter.STATE_OFF:
                result = BleLibStates.AdapterState.BleAdapterStateOff;
                break;

            case BluetoothAdapter.STATE_ON:
                result = BleLibStates.AdapterState.BleAdapterStateOn;
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                result = BleLibStates.AdapterState.BleAdapterStateTurningOff;
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                result = BleLibStates.AdapterState.BleAdapterStateTurningOn;
                break;

            default:
                result = BleLibStates.AdapterState.BleAdapterStateUnknown;
                break;
        }

        return result;
    }

    /**
     * wrapper function for startLeScan()
     * @param callback a callback object determining what to do with scanning results
     * @return true, if the scan could be started
     */
    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback){
        if (useCompat) {
            // On the compat path the given callback is passed on to the compat adapter.
            return compat.startLeScan(callback);
        } else {
            return adapter.startLeScan(callback);
        }
    }

    /**
     * wrapper function for stopLeScan()
     * @param callback the callback that was given at scan start
     */
    public void stopLeScan(BluetoothAdapter.LeScanCallback callback){
        if (useCompat) {
            // As with startLeScan, the compat adapter receives the callback used to start the scan.
            compat.stopLeScan(callback);
        } else {
            adapter.stopLeScan(callback);
        }
    }

}
