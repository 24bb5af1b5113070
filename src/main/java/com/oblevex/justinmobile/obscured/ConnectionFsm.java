/*
 * Names the six states and six events of the legacy flow, including its write-app-protocol step; a
 * flow's state machine uses them as StateType and EventType keys.
 */
package com.oblevex.justinmobile.obscured;

/** States and events of the legacy connection flow (BleLockConnection). */
public final class ConnectionFsm {
    private ConnectionFsm() {
    }

    public enum ConnectionState implements StateType {
        IDLE, CONNECTING, CONNECTED_WITH_SERVICES, WRITE_APP_PROTOCOL, READ_PROTOCOL_INFO, HANDLE_PROTOCOL_VERSION
    }

    public enum ConnectionEvent implements EventType {
        disconnect, connectedWithServices, writeAppProtocol, readProtocolInfo, receivedProtocolInfo, unexpectedResponse
    }
}
