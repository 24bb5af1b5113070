/*
 * Translates plugin events into DeviceRegistry calls, mapping each TransportType to an
 * InternalRfInterface, each ProtocolKind to an AddressingMode, and interface states to
 * ProvisionState values. The only state is the registry given at construction, and every callback
 * forwards to it directly on the caller's thread.
 */
package com.telmerex.mobile.sdk.core.plugin.bridge.callback;

import com.telmerex.mobile.sdk.api.transport.types.InterfaceState;
import com.telmerex.mobile.sdk.api.transport.types.ProtocolKind;
import com.telmerex.mobile.sdk.api.transport.types.TransportType;
import com.telmerex.mobile.sdk.b.device.AddressingMode;
import com.telmerex.mobile.sdk.b.device.MessageMode;
import com.telmerex.mobile.sdk.b.device.ProvisionState;
import com.telmerex.mobile.sdk.b.device.InternalRfInterface;
import com.telmerex.mobile.sdk.common.plugin.api.PluginCallback;
import com.telmerex.mobile.sdk.internal.DeviceRegistry;

/** Hands the events of the plugin to the controller (DeviceRegistry). */
public class PluginCallbacks implements PluginCallback {
    private final DeviceRegistry registry;

    public PluginCallbacks(DeviceRegistry registry) {
        this.registry = registry;
    }

    /**
     * BLE and HCE map to their InternalRfInterface namesakes; any other value, null included,
     * becomes UNKNOWN rather than failing.
     */
    static InternalRfInterface rf(TransportType transport) {
        return transport == TransportType.BLE ? InternalRfInterface.BLE : transport == TransportType.HCE ? InternalRfInterface.HCE : InternalRfInterface.UNKNOWN;
    }

    /**
     * Protocols follow the same scheme: the two known kinds map by name, and anything else, or
     * null, gives AddressingMode.Unknown.
     */
    static AddressingMode mode(ProtocolKind protocol) {
        return protocol == ProtocolKind.MobileAppIdMode ? AddressingMode.MobileAppIdMode
                : protocol == ProtocolKind.ProjectIdMode ? AddressingMode.ProjectIdMode : AddressingMode.Unknown;
    }

    @Override
    public void onInterfaceStateChanged(TransportType transport, InterfaceState state) {
        ProvisionState p;
        // A null state throws NullPointerException at this switch, since switching on an enum
        // dereferences it.
        switch (state) {
            case InterfaceStateEnabled:
            case InterfaceStateConnected:
            case InterfaceStateDisconnected:
            case InterfaceStateInitDone:
                // Enabled, connected, disconnected and init-done all mean the radio hardware is
                // usable, so they collapse to HW_ENABLED.
                p = ProvisionState.HW_ENABLED;
                break;
            case InterfaceStateDisabled:
            case InterfaceStateErrorNotActivated:
                // A disabled interface and one that failed to activate both count as not
                // hardware-enabled.
                p = ProvisionState.NOT_HW_ENABLED;
                break;
            case InterfaceStateErrorNotSupported:
                p = ProvisionState.NOT_SUPPORTED;
                break;
            default:
                // Any state not listed above reports UNKNOWN.
                p = ProvisionState.UNKNOWN;
                break;
        }
        registry.updateInterfaceState(rf(transport), p);
    }

    @Override
    public void onInterfaceActivated(long id, ProtocolKind protocol, TransportType transport) {
        // The state is set to ACTIVATED before listeners hear of the activation, so a listener
        // that reads the state already sees the new value; deactivation follows the same order.
        registry.updateInterfaceState(rf(transport), ProvisionState.ACTIVATED);
        registry.notifyInterfaceActivated(id, mode(protocol), rf(transport));
    }

    @Override
    public void onInterfaceDeactivated(long id, ProtocolKind protocol, TransportType transport) {
        registry.updateInterfaceState(rf(transport), ProvisionState.DEACTIVATED);
        registry.notifyInterfaceDeactivated(id, mode(protocol), rf(transport));
    }

    @Override
    public void onMessageReceived(byte[] message, MessageMode mode, TransportType transport) {
        registry.notifyMessage(message, mode, rf(transport));
    }

    @Override
    public void onMessageDelivered(MessageMode mode, TransportType transport) {
        // Delivery is forwarded with just the mode and radio; no message bytes go with it.
        registry.notifyMessageMode(mode, rf(transport));
    }

    @Override
    public void onPasswordSent(byte[] password, TransportType transport) {
        registry.notifyPasswordSent(password, rf(transport));
    }
}
