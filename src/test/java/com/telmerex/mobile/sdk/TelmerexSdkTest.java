/*
 * Drives the SDK end to end through the example app wrapper, against a backend object, a simulated
 * BLE central and a simulated NFC reader. Each test starts the SDK and registers the device with
 * the confirmation code the backend recorded as sent, then checks synchronisation, file deployment
 * and removal, interface activation, BLE settings, or the delivery of queued LC messages. setUp
 * first clears the SDK's static singleton and switches on Bluetooth LE and NFC card emulation, and
 * only then builds the example app, which fetches the SDK. Asynchronous outcomes arrive through
 * listeners and are awaited with polls bounded to 20 seconds.
 */
package com.telmerex.mobile.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.BleRole;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.example.TelmerexExample;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;
import com.telmerex.stubs.TelmerexDevices;
import com.telmerex.stubs.TelmerexBackend;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The SDK as an app uses it (TelmerexMobileSdkImpl), against the backend stand-in, a BLE central and an NFC reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TelmerexDevices.GattServerStandIn.class, TelmerexDevices.CardEmulationStandIn.class, TelmerexDevices.HostApduServiceStandIn.class})
public class TelmerexSdkTest {
    // The backend keeps the confirmation code it sent under this address, which is how
    // sentCode.get(EMAIL) finds it.
    static final String EMAIL = "guest@sample-hotel.example";
    TelmerexBackend backend;
    TelmerexExample app;
    TelmerexMobileSdkManager sdk;
    BluetoothAdapter bluetooth;

    @Before
    public void setUp() throws Exception {
        // addProvider does nothing when the provider is already installed, so running this before
        // every test is harmless.
        Security.addProvider(new BouncyCastleProvider());
        // Routes are kept in a static list, so they are cleared here; later tests expect it empty
        // after NFC deactivation, or take the first AID in it as their own.
        TelmerexDevices.CardEmulationStandIn.ROUTES.clear();
        // Nulls the static "manager" field so that getInstance builds a new SDK for this test;
        // without it, start state, registration and listeners from an earlier test would carry
        // over.
        Field f = TelmerexMobileSdkImpl.class.getDeclaredField("manager");
        f.setAccessible(true);
        f.set(null, null);
        // The phone: Bluetooth LE on, NFC with card emulation on, the exchange service bindable.
        Context ctx = RuntimeEnvironment.getApplication();
        // Without these features and the enabled adapters below, the per-interface checks for
        // supported and hardware-enabled interfaces would not hold.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        bluetooth = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setState(BluetoothAdapter.STATE_ON);
        shadowOf(bluetooth).setEnabled(true);
        // This has to come before getDefaultAdapter on the next line, because Robolectric returns
        // no adapter when NFC hardware is not marked as present.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true);
        // A new backend for every test, released in tearDown.
        backend = new TelmerexBackend();
        // Built last, since its constructor obtains the SDK and so must see the reset singleton
        // and the configured phone.
        app = new TelmerexExample(ctx);
        sdk = app.sdk();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so each test's backend is released.
        backend.stop();
    }

    // Starts with pinning off (last argument false) and registers with the code the backend
    // recorded; the status text becomes the failure message.
    private void startAndRegister() throws Exception {
        app.start(7, backend.url(), "sample-app", "sample-secret", false);
        TelmerexMobileSdkStatus reg = app.register(EMAIL, backend.sentCode::get);
        assertTrue(reg.toString(), reg.isSuccess());
    }

    @Test
    public void startRegisterSyncAndListTheDeployedFile() throws Exception {
        app.start(7, backend.url(), "sample-app", "sample-secret", false);
        assertTrue(sdk.isStarted());
        assertEquals("2.0.6.0", sdk.getVersion());
        assertFalse(sdk.isRegisteredToBackend());
        assertTrue(app.register(EMAIL, backend.sentCode::get).isSuccess());
        assertTrue(sdk.isRegisteredToBackend());
        assertTrue(app.sync().isSuccess());
        // The first sync offers two files as available; requestFile asks for the one of project
        // 4242 with definition "RoomKey" and syncs again so the backend deploys it.
        assertEquals(2, sdk.getAllFilesWithState(TelmerexNeonFileState.AVAILABLE).size());
        assertTrue(app.requestFile(4242, "RoomKey").isSuccess());
        List<TelmerexNeonFile> deployed = sdk.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED);
        // The full file list is the failure message, so a wrong count shows every file's state.
        assertEquals(app.files().toString(), 1, deployed.size());
        assertEquals("Room key", deployed.get(0).getProperties().get("displayName"));
        // After registration the backend knows exactly one device; commandResults lists the
        // results of its LC commands in order, so index 0 is the deploy and code 0 means it
        // succeeded.
        TelmerexBackend.Device device = backend.devices.values().iterator().next();
        assertEquals("LC_DEPLOY", device.commandResults.get(0).getString("operation"));
        assertEquals(0, device.commandResults.get(0).getInt("code"));

        // A push message of the backend starts a sync too; removing the file deletes it from the store.
        sdk.requestRemoveFile(deployed.get(0));
        BlockingQueue<TelmerexMobileSdkStatus> syncs = new ArrayBlockingQueue<>(4);
        TelmerexMobileSdkSynchronizeEventListener listener = new TelmerexMobileSdkSynchronizeEventListener() {
            @Override
            public void onSynchronizeFinished(TelmerexMobileSdkStatus status) {
                syncs.add(status);
            }
        };
        sdk.registerForSynchronizeEvents(listener);
        // An intent whose collapse_key is "synchDevice" is taken by the SDK as a request to
        // synchronise.
        sdk.handlePushMessage(new Intent().putExtra("collapse_key", "synchDevice"));
        // poll returns null after 20 seconds, and isSuccess on null then fails the test.
        assertTrue(syncs.poll(20, TimeUnit.SECONDS).isSuccess());
        assertTrue(sdk.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED).isEmpty());
        assertEquals("LC_DELETE", device.commandResults.get(1).getString("operation"));
        assertEquals(0, device.commandResults.get(1).getInt("code"));
        // A listener taken off hears no more.
        sdk.unregisterAnyEvents(listener);
        assertTrue(app.sync().isSuccess());
        assertTrue(syncs.isEmpty());
    }

    @Test
    public void aWrongConfirmationCodeIsRefusedAndTheRightOneRegisters() throws Exception {
        app.start(7, backend.url(), "sample-app", "sample-secret", false);
        // This inbox always answers a code other than the one sent: "111111" if the sent code is
        // "000000", otherwise "000000".
        TelmerexMobileSdkStatus refused = app.register(EMAIL, email -> "000000".equals(backend.sentCode.get(email)) ? "111111" : "000000");
        assertFalse(refused.isSuccess());
        assertEquals(403, refused.getCode());
        assertFalse(sdk.isRegisteredToBackend());
        // Registers directly with the right code; the result only goes to listeners, so the test
        // polls the registration flag every 50 ms for up to 20 seconds.
        sdk.register(backend.sentCode.get(EMAIL));
        long until = System.currentTimeMillis() + 20000;
        while (!sdk.isRegisteredToBackend() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue(sdk.isRegisteredToBackend());
    }

    @Test
    public void aDeviceTheBackendNoLongerKnowsIsUnregisteredOnItsNextSync() throws Exception {
        startAndRegister();
        // The backend forgets every device, so the next sync is refused and the SDK drops its
        // registration.
        backend.devices.clear();
        assertFalse(app.sync().isSuccess());
        assertFalse(sdk.isRegisteredToBackend());
        try {
            // Activating an interface needs a registered device; the exception carries a failing
            // status.
            sdk.activateRfInterface(RfInterface.BLE);
            fail("an unregistered device activates no interface");
        } catch (TelmerexMobileSdkException expected) {
            assertFalse(expected.getStatus().isSuccess());
        }
    }

    @Test
    public void pinningRefusesTheBackendWhoseCertificateIsNotPinned() throws Exception {
        app.start(7, backend.url(), "sample-app", "sample-secret", true);
        assertTrue(sdk.isCertificatePinningEnabled());
        // With pinning on, the backend's certificate is not accepted, so registration fails with
        // an SSL message before any request arrives, which the empty sentCode shows.
        TelmerexMobileSdkStatus refused = app.register(EMAIL, backend.sentCode::get);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage(), refused.getMessage().contains("SSL"));
        assertTrue(backend.sentCode.isEmpty());
        sdk.disableCertificatePinning();
        // The backend refuses an app key it does not know (HTTP Basic auth of keyId:key).
        sdk.start(7, backend.url(), "sample-app", "not-the-secret");
        assertEquals(401, app.register(EMAIL, backend.sentCode::get).getCode());
        sdk.start(7, backend.url(), "sample-app", "sample-secret");
        assertTrue(app.register(EMAIL, backend.sentCode::get).isSuccess());
    }

    @Test
    public void bleAndNfcInterfacesActivateAndDeactivate() throws Exception {
        startAndRegister();
        // Every interface value has to be supported and active; idling the main looper runs
        // whatever activation posted there before the checks.
        for (RfInterface rf : RfInterface.values()) {
            assertTrue(rf.name(), sdk.isRfInterfaceSupported(rf));
            sdk.activateRfInterface(rf);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(rf.name(), sdk.isRfInterfaceActive(rf));
            assertTrue(rf.name(), sdk.isRfInterfaceHardwareEnabled(rf));
        }
        // Deactivating NFC also removes the AID routes registered for card emulation.
        sdk.deactivateRfInterface(RfInterface.NFC_HCE);
        assertFalse(sdk.isRfInterfaceActive(RfInterface.NFC_HCE));
        assertTrue(TelmerexDevices.CardEmulationStandIn.ROUTES.isEmpty());
    }

    @Test
    public void bleSettingsAreKeptAndCheckedOnTheWayToThePeripheral() throws Exception {
        startAndRegister();
        sdk.setBleRssiConnectionThreshold(-60);
        assertEquals(-60, sdk.getBleRssiConnectionThreshold());
        try {
            // 128 is above the allowed maximum of 127, so the call throws and the earlier -60
            // stays.
            sdk.setBleRssiConnectionThreshold(128);
            fail("RSSI above 127");
        } catch (TelmerexMobileSdkException expected) {
            assertEquals(-60, sdk.getBleRssiConnectionThreshold());
        }
        sdk.setBleOutputPower(BleOutputPower.LOW);
        assertEquals(BleOutputPower.LOW, sdk.getBleOutputPower());
        // The SDK is the BLE peripheral: it serves a GATT server that a central writes to and
        // reads from.
        assertEquals(BleRole.BLE_ROLE_PERIPHERAL, sdk.getCurrentBleRole());
    }

    @Test
    public void anLcMessageReachesTheReaderOverNfcAndOverBle() throws Exception {
        startAndRegister();
        sdk.activateRfInterface(RfInterface.NFC_HCE);
        sdk.activateRfInterface(RfInterface.BLE);
        shadowOf(Looper.getMainLooper()).idle();
        byte[] message = "open 204".getBytes("UTF-8");
        sdk.sendLcMessage(message, LcMessageMode.PLAIN, RfInterface.NFC_HCE);
        sdk.sendLcMessage(message, LcMessageMode.PLAIN, RfInterface.BLE);
        // The same three-byte request asks for the next queued message over NFC and over BLE.
        byte[] getMessage = {0x01, 0x01, 0x00};
        // The answer is tag 0x81, one length byte, then the message: "open 204" is 8 bytes, so
        // 0x81 0x08 followed by those 8 bytes.
        byte[] expected = new byte[message.length + 2];
        expected[0] = (byte) 0x81;
        expected[1] = (byte) message.length;
        System.arraycopy(message, 0, expected, 2, message.length);

        // NFC reader: SELECT the SDK's AID, then ask for the next message.
        String aid = TelmerexDevices.CardEmulationStandIn.ROUTES.values().iterator().next().get(0);
        NfcHceHandler card = Robolectric.buildService(NfcHceHandler.class).create().get();
        // Builds a SELECT by name APDU: class 00, instruction A4, P1 04, P2 00, a length byte,
        // then the AID decoded two hex digits per byte; a 14-digit AID gives 7 bytes and a 12-byte
        // APDU.
        byte[] select = new byte[5 + aid.length() / 2];
        select[1] = (byte) 0xA4;
        select[2] = 0x04;
        select[4] = (byte) (aid.length() / 2);
        for (int i = 0; i < aid.length() / 2; i++) {
            select[5 + i] = (byte) Integer.parseInt(aid.substring(2 * i, 2 * i + 2), 16);
        }
        // 90 00 is the status word for success.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, card.processCommandApdu(select, null));
        // The answer is not taken from the return value but from the last of the responses the
        // service recorded.
        card.processCommandApdu(getMessage, null);
        List<byte[]> nfcAnswers = TelmerexDevices.HostApduServiceStandIn.RESPONSES;
        assertArrayEquals(expected, nfcAnswers.get(nfcAnswers.size() - 1));
        // A service-tag password goes the same way, and its listener hears that it went.
        List<byte[]> sent = new java.util.ArrayList<>();
        sdk.registerForPasswordEvents(new TelmerexMobileSdkPasswordEventListener() {
            @Override
            public void onPasswordSent(byte[] password, RfInterface rfInterface) {
                sent.add(password);
            }
        });
        // The password is sent like a message but requested with 02 00 and answered under tag
        // 0x82: 0x82, length 2, then 4 and 2.
        sdk.sendPassword(new byte[] {4, 2}, RfInterface.NFC_HCE);
        card.processCommandApdu(new byte[] {0x02, 0x00}, null);
        assertArrayEquals(new byte[] {(byte) 0x82, 2, 4, 2}, nfcAnswers.get(nfcAnswers.size() - 1));
        assertArrayEquals(new byte[] {4, 2}, sent.get(0));

        // BLE central: connect, write the request, read the answer.
        TelmerexDevices.GattServerStandIn server = TelmerexDevices.GattServerStandIn.last;
        BluetoothDevice central = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        server.notifyConnection(central);
        BluetoothGattService service = TelmerexDevices.GattServerStandIn.lastService;
        BluetoothGattCharacteristic write = service.getCharacteristic(UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF"));
        BluetoothGattCharacteristic read = service.getCharacteristic(UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52"));
        // A plain write (prepared false, response needed, offset 0) carries the request; the
        // answer is then fetched with a read of the other characteristic.
        server.notifyOnCharacteristicWriteRequest(central, 1, write, false, true, 0, getMessage);
        server.getGattServerCallback().onCharacteristicReadRequest(central, 2, 0, read);
        List<byte[]> bleAnswers = server.getResponses();
        assertArrayEquals(expected, bleAnswers.get(bleAnswers.size() - 1));
        // The queue is empty now: the next request gets an empty message.
        server.notifyOnCharacteristicWriteRequest(central, 3, write, false, true, 0, getMessage);
        server.getGattServerCallback().onCharacteristicReadRequest(central, 4, 0, read);
        bleAnswers = server.getResponses();
        assertArrayEquals(new byte[] {(byte) 0x81, 0}, bleAnswers.get(bleAnswers.size() - 1));
    }

    @Test
    public void aCentralIsServedAfterTheLastOneLostItsLinkAndItsCancelledWriteIsAnswered() throws Exception {
        startAndRegister();
        sdk.activateRfInterface(RfInterface.BLE);
        shadowOf(Looper.getMainLooper()).idle();
        sdk.sendLcMessage(new byte[] {4, 2}, LcMessageMode.PLAIN, RfInterface.BLE);
        byte[] getMessage = {0x01, 0x01, 0x00};
        TelmerexDevices.GattServerStandIn server = TelmerexDevices.GattServerStandIn.last;
        BluetoothGattServerCallback gatt = server.getGattServerCallback();
        BluetoothGattService service = TelmerexDevices.GattServerStandIn.lastService;
        BluetoothGattCharacteristic write = service.getCharacteristic(UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF"));
        BluetoothGattCharacteristic read = service.getCharacteristic(UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52"));
        BluetoothDevice first = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        server.notifyConnection(first);
        // The first central loses its link with a failure status; the server must still serve the
        // next central.
        gatt.onConnectionStateChange(first, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);

        BluetoothDevice next = bluetooth.getRemoteDevice("66:77:88:99:AA:BB");
        server.notifyConnection(next);
        // A prepared write followed by an execute with false cancels the write; both calls get a
        // response, hence two.
        server.notifyOnCharacteristicWriteRequest(next, 1, write, true, true, 0, getMessage);
        gatt.onExecuteWrite(next, 2, false);
        assertEquals(2, server.getResponses().size());
        server.notifyOnCharacteristicWriteRequest(next, 3, write, false, true, 0, getMessage);
        gatt.onCharacteristicReadRequest(next, 4, 0, read);
        List<byte[]> answers = server.getResponses();
        // The message queued before the cancelled write is still delivered whole, so the cancel
        // consumed nothing.
        assertArrayEquals(new byte[] {(byte) 0x81, 2, 4, 2}, answers.get(answers.size() - 1));
    }
}
