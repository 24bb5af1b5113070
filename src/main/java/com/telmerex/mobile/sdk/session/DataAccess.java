package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.api.transport.types.InterfaceState;
import com.telmerex.mobile.sdk.api.transport.types.ProtocolKind;
import com.telmerex.mobile.sdk.api.transport.types.TransportType;
import com.telmerex.mobile.sdk.common.plugin.api.PluginCallback;

/** The access of the plugin to the transports: activates services and passes transport events to the SDK. */
public class DataAccess {
    private final PluginCallback callback;
    private final SessionManager sessionManager;

    public DataAccess(PluginCallback callback, SessionManager sessionManager) {
        this.callback = callback;
        this.sessionManager = sessionManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void onStateChanged(TransportType transport, InterfaceState state) {
        callback.onInterfaceStateChanged(transport, state);
    }

    /**
     * A detected card is reported to the SDK as an activated interface.
     */
    public void onCardDetected(long id, ProtocolKind protocol, TransportType transport) {
        callback.onInterfaceActivated(id, protocol, transport);
    }

    /**
     * A lost card is reported as a deactivated interface.
     */
    public void onCardLost(long id, ProtocolKind protocol, TransportType transport) {
        callback.onInterfaceDeactivated(id, protocol, transport);
    }

    /** Makes the service of id reachable by readers: added to the transport, then enabled. */
    public boolean activate(long id, ProtocolKind protocol, TransportType transport) {
        // Short-circuit: the service is enabled only if adding it succeeded. A failed enable
        // leaves the service added.
        return sessionManager.sendCommand(id, protocol, transport) && sessionManager.sendRequest(id, protocol, transport);
    }

    /** Disables the service of id, then removes it. */
    public boolean deactivate(long id, ProtocolKind protocol, TransportType transport) {
        // Removal runs only after disabling succeeded. A failed disable leaves the service in
        // place, and a failed removal leaves it disabled.
        return sessionManager.sendResponse(id, protocol, transport) && sessionManager.sendRaw(id, protocol, transport);
    }
}
