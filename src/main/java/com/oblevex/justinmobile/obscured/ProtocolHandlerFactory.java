package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

/** The protocol versions of the legacy flow: the same handlers, reporting to the flow's callback. */
public final class ProtocolHandlerFactory {
    private ProtocolHandlerFactory() {
    }

    public static boolean isSupported(String version) {
        return ProtocolVersions.isSupported(version);
    }

    public static ProtocolHandler create(String version, Context context, GattClient gattClient,
            JustinBleService bleService, ConnectionFlags connectionFlags) {
        // Only the GATT client's callback is used. The link is the bleService argument.
        return ProtocolVersions.create(version, context, bleService, gattClient.callback, connectionFlags);
    }
}
