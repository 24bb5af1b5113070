/*
 * Names the five states and five events of the GATT flow: the legacy set without the
 * write-app-protocol step, used as StateType and EventType keys of its state machine.
 */
package com.oblevex.justinmobile.obscured;

/** States and events of the GATT connection flow (GattMasterDeviceManager). */
public final class ConnectionStates {
    private ConnectionStates() {
    }

    public enum ConnectionState implements StateType {
        IDLE, CONNECTING, CONNECTED_WITH_SERVICES, READ_PROTOCOL_INFO, HANDLE_PROTOCOL_VERSION
    }

    public enum ConnectionEvent implements EventType {
        disconnect, connectedWithServices, readProtocolInfo, receivedProtocolInfo, unexpectedResponse
    }
}
