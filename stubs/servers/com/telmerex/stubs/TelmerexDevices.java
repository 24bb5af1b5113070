package com.telmerex.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowCardEmulation;

/**
 * Stand-ins for the parts of the phone's radio stack that Robolectric's shadows leave out: the Bluetooth stack
 * confirming a GATT service it was given, the NFC controller's AID routing table, and the NFC controller taking
 * the response APDU of a card-emulation service (to hand it to the reader).
 */
public final class TelmerexDevices {
    private TelmerexDevices() {
    }

    /** The Bluetooth stack: a service given to the GATT server is confirmed to the server's callback. */
    @Implements(BluetoothGattServer.class)
    public static class GattServerStandIn extends ShadowBluetoothGattServer {
        public static GattServerStandIn last;
        public static BluetoothGattService lastService;

        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            last = this;
            lastService = service;
            boolean added = super.addService(service);
            // Calls back at once, always with GATT_SUCCESS; on a device the result arrives later,
            // from the stack.
            getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            return added;
        }
    }

    /** The NFC controller's routing table: the AIDs registered for each card-emulation service. */
    @Implements(CardEmulation.class)
    public static class CardEmulationStandIn extends ShadowCardEmulation {
        public static final Map<ComponentName, List<String>> ROUTES = new HashMap<>();

        @Implementation
        protected boolean registerAidsForService(ComponentName service, String category, List<String> aids) {
            // Ignores the category and accepts any AIDs, where Android checks them.
            ROUTES.put(service, new ArrayList<>(aids));
            return true;
        }

        @Implementation
        protected boolean removeAidsForService(ComponentName service, String category) {
            ROUTES.remove(service);
            return true;
        }

        @Implementation
        protected List<String> getAidsForService(ComponentName service, String category) {
            List<String> aids = ROUTES.get(service);
            return aids == null ? null : new ArrayList<>(aids);
        }
    }

    /** The NFC controller takes a card-emulation service's response APDU for the reader. */
    @Implements(HostApduService.class)
    public static class HostApduServiceStandIn {
        public static final List<byte[]> RESPONSES = new ArrayList<>();

        @Implementation
        protected void sendResponseApdu(byte[] response) {
            RESPONSES.add(response);
        }
    }
}
