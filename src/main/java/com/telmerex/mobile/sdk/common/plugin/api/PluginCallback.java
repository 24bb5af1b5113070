package com.telmerex.mobile.sdk.common.plugin.api;

import com.telmerex.mobile.sdk.api.transport.types.InterfaceState;
import com.telmerex.mobile.sdk.api.transport.types.ProtocolKind;
import com.telmerex.mobile.sdk.api.transport.types.TransportType;
import com.telmerex.mobile.sdk.b.device.MessageMode;

/** What the plugin reports to the SDK about its transports and readers. */
public interface PluginCallback {
    /**
     * Reports the state of a whole transport; single services of it are reported through the
     * activation calls below.
     */
    void onInterfaceStateChanged(TransportType transport, InterfaceState state);

    /** A service of the transport was activated (is reachable by readers) or deactivated. */
    void onInterfaceActivated(long id, ProtocolKind protocol, TransportType transport);

    /**
     * Takes the same id, protocol and transport as onInterfaceActivated, in the same order.
     */
    void onInterfaceDeactivated(long id, ProtocolKind protocol, TransportType transport);

    /** A reader sent an LC message. */
    void onMessageReceived(byte[] message, MessageMode mode, TransportType transport);

    /** A queued LC message went to a reader. */
    void onMessageDelivered(MessageMode mode, TransportType transport);

    /** A queued service-tag password went to a reader. */
    void onPasswordSent(byte[] password, TransportType transport);
}
