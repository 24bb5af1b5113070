/*
 * Groups the enums of the BLE library: overall library state, adapter power state, connection
 * state, per-service state, access mode and ATT error codes.
 */
package com.telmerex.mobile.sdk.ble;

/** States and access modes of the BLE library. */
public final class BleLibStates {
    private BleLibStates() {
    }

    public enum BleState {
        BleStateUnknown, BleStateWaitForRadio, BleStateReset, BleStateBleAdapterReady, BleStateInitDone, BleStateIdle,
        BleStateTurningOff, BleStateTurningOffForced, BleStateErrorNotActivated, BleStateErrorNotSupported, BleStateDisabled,
        BleStateConnecting, BleStateConnected, BleStateDisconnecting, BleStateDisconnected, BleStateScanning, BleStateAdvertising,
        BleStateErrorGattServerNotFound, BleStateErrorGeneral
    }

    public enum AdapterState { BleAdapterStateOff, BleAdapterStateOn, BleAdapterStateTurningOff, BleAdapterStateTurningOn, BleAdapterStateUnknown }

    public enum ConnectionState { BleConnectionStateConnected, BleConnectionStateDisconnected }

    /**
     * A BleDevice starts in ServiceStateAdded.
     */
    public enum ServiceState { ServiceStateAdded, ServiceStateEnabling, ServiceStateEnabled, ServiceStateEnabled_BLE_not_ready, ServiceStateDisabled }

    public enum BleAccess { BleAccessNotSet, BleAccessReadOnly, BleAccessWriteOnly, BleAccessReadWrite }

    /** ATT protocol error codes. */
    public enum AttError {
        /**
         * Codes from the Bluetooth ATT protocol: 0x01 is Invalid Handle and 0x07 is Invalid
         * Offset, the number getCode returns.
         */
        AttErrorInvalidHandle(0x01), AttErrorInvalidOffset(0x07);

        private final int code;

        AttError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
