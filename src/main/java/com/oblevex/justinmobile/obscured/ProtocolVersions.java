/*
 * Lists the protocol versions the SDK can speak, creates the matching ProtocolHandler for the
 * version a lock reports, and builds the IntentFilter for the Bluetooth broadcasts the managers
 * listen to.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.IntentFilter;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

public class ProtocolVersions {
    public static final String VERSION_0100 = "0100";
    public static final String VERSION_0200 = "0200";

    private static AppLogger log = LoggerFactory.getLogger(ProtocolVersions.class);

    public static final String[] SUPPORTED_VERSIONS = {
            VERSION_0100,
            VERSION_0200
    };

    /**
     * The comparison ignores case, and a null version matches nothing and returns false.
     */
    public static boolean isSupported(String version) {
        // Iteramos desde el final y si alguna versión es igual significa que está soportada.
        for (int i = SUPPORTED_VERSIONS.length - 1; i >= 0; i--) {
            if (SUPPORTED_VERSIONS[i].equalsIgnoreCase(version)) {
                return true;
            }
        }

        return false;
    }

    public static ProtocolHandler create(String protocolVersion, Context context, JustinBleService bleService,
                                                  ConnectionCallback callback, ConnectionFlags connectionFlags) {
        // Matching here is exact and case-sensitive. An unknown version returns null, and a null
        // version throws NullPointerException from the String switch.
        switch (protocolVersion) {
            case VERSION_0100:
                log.debug("ACME_BLUETOOTH_VERSION_0100");
                return new ProtocolVersion0100Handler(context, bleService, callback, connectionFlags);
            case VERSION_0200:
                log.debug("ACME_BLUETOOTH_VERSION_0200");
                return new ProtocolVersion0200Handler(context, bleService, callback, connectionFlags);
            default:
                return null;
        }
    }

    /**
     * Six actions are registered. GattMasterDeviceManager.handleIntent acts on four of them and
     * lets the descriptor-write and write-finished actions fall to its default case.
     */
    public static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR");
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED");

        return intentFilter;
    }
}
