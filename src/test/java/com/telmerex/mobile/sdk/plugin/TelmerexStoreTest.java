/*
 * Exercises the plugin's secure file store by sending LC commands the way the backend sends them:
 * JSON encoded as UTF-8 and Base64, passed to exchangeData, with the JSON answer decoded the same
 * way. One test deploys, writes, reads back through a second plugin and deletes a file. Another
 * checks the result codes for commands that break the store's rules. The last builds an encrypted
 * legacy settings database and file folder, starts the SDK, and checks that registration, BLE
 * settings and the deployed file are taken over and the legacy data removed.
 */
package com.telmerex.mobile.sdk.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.telmerex.mobile.sdk.TelmerexMobileSdkImpl;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.core.crypto.ValueCipher;
import com.telmerex.mobile.sdk.core.plugin.bridge.callback.PluginCallbacks;
import com.telmerex.mobile.sdk.wallet.db.TableDatabase;
import com.telmerex.stubs.TelmerexBackend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plugin's secure file store as the backend drives it with LC commands, and the migration of a legacy wallet. */
@RunWith(RobolectricTestRunner.class)
public class TelmerexStoreTest {
    /**
     * lc attaches this name to every command, so all commands in a test act on one file.
     */
    static final JSONObject FILE_NAME = json("{\"projectId\":4242,\"fileId\":\"AAECAwQFBgcICQoL\"}");
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Turns the checked JSON exception into an unchecked one, so the static field above can use
     * it.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two upper-case hex digits per byte, for example {7, -1} gives "07FF".
     */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /** An LC command as the backend sends it, through the plugin's data exchange. */
    static JSONObject lc(TelmerexPlugin plugin, String op, String extra) throws Exception {
        // extra is spliced in before the closing brace, so it must start with a comma or be empty.
        JSONObject cmd = json("{\"operation\":\"" + op + "\",\"caller\":\"LC\",\"apiVersion\":2" + extra + "}");
        cmd.put("fileName", FILE_NAME);
        String answer = plugin.exchangeData(Base64.encodeToString(cmd.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return new JSONObject(new String(Base64.decode(answer, Base64.NO_WRAP), StandardCharsets.UTF_8));
    }

    static TelmerexPlugin plugin(Context ctx) throws Exception {
        TelmerexPlugin plugin = new TelmerexPlugin(ctx, new PluginCallbacks(null));
        plugin.initialize();
        return plugin;
    }

    static String deploy(byte[] data) {
        // %1$s reuses the one argument for all seven key fields; the content goes as hex here,
        // whereas LC_WRITE sends Base64.
        String key = ",\"keyK2ROHash\":\"%1$s\",\"keyK2RWHash\":\"%1$s\",\"keyK2WOHash\":\"%1$s\",\"keyK2EHash\":\"%1$s\",\"keyRO\":\"%1$s\",\"keyRW\":\"%1$s\",\"keyWO\":\"%1$s\"";
        return String.format(key, "00112233445566778899AABBCCDDEEFF") + ",\"fileSize\":" + data.length + ",\"fileType\":0,\"keyDeriveInfo\":\"01020304\""
                + ",\"rfInterfaces\":{\"ble\":true,\"hce\":false},\"data\":\"" + hex(data) + "\"";
    }

    @Test
    public void deployWriteReadAndDeleteAFileOfTheSecureStore() throws Exception {
        byte[] data = new byte[64];
        Arrays.fill(data, (byte) 7);
        TelmerexPlugin plugin = plugin(ctx);
        JSONObject deployed = lc(plugin, "LC_DEPLOY", deploy(data));
        assertEquals(deployed.toString(), 0, deployed.getInt("code"));
        byte[] page = new byte[16];
        Arrays.fill(page, (byte) 9);
        // Overwrites bytes 16 to 31 with 9s, quoting the precondition the deploy returned.
        JSONObject written = lc(plugin, "LC_WRITE", ",\"dataOffset\":16,\"data\":\"" + Base64.encodeToString(page, Base64.NO_WRAP)
                + "\",\"precondition\":\"" + deployed.getString("precondition") + "\"");
        assertEquals(written.toString(), 0, written.getInt("code"));

        // The store is encrypted on disk and read back by a new plugin (as after an app restart).
        JSONObject read = lc(plugin(ctx), "LC_READ", ",\"dataOffset\":0,\"dataLength\":32");
        assertEquals(read.toString(), 0, read.getInt("code"));
        byte[] expected = new byte[32];
        Arrays.fill(expected, 0, 16, (byte) 7);
        Arrays.fill(expected, 16, 32, (byte) 9);
        assertArrayEquals(expected, Base64.decode(read.getString("data"), Base64.NO_WRAP));
        assertTrue(read.getJSONObject("rfInterfaces").getBoolean("ble"));
        assertFalse(read.getJSONObject("rfInterfaces").getBoolean("hce"));
        // A read returns the same precondition as the write before it.
        assertEquals(written.getString("precondition"), read.getString("precondition"));

        assertEquals(0, lc(plugin, "LC_DELETE", "").getInt("code"));
        // Once the file is deleted, a read of it is answered with code 100.
        assertEquals(100, lc(plugin, "LC_READ", ",\"dataOffset\":0,\"dataLength\":16").getInt("code"));
    }

    @Test
    public void commandsThatBreakTheStoreRulesAreRefused() throws Exception {
        TelmerexPlugin plugin = plugin(ctx);
        lc(plugin, "LC_DEPLOY", deploy(new byte[32]));
        String page = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
        // A precondition that does not match is refused with code 103.
        assertEquals(103, lc(plugin, "LC_WRITE", ",\"dataOffset\":0,\"data\":\"" + page + "\",\"precondition\":\"AAAAAAAAAAAAAAAAAAAAAA==\"").getInt("code"));
        // These writes carry no precondition and get code 4; offset 32 equals the file size of 32,
        // and the answer still names the operation.
        assertEquals(4, lc(plugin, "LC_WRITE", ",\"dataOffset\":8,\"data\":\"" + page + "\"").getInt("code"));
        JSONObject beyond = lc(plugin, "LC_WRITE", ",\"dataOffset\":32,\"data\":\"" + page + "\"");
        assertEquals(4, beyond.getInt("code"));
        assertEquals("LC_WRITE", beyond.getString("operation"));
        // A read of zero bytes is refused with code 4, and so is a command from caller SDK without
        // a file name.
        assertEquals(4, lc(plugin, "LC_READ", ",\"dataOffset\":0,\"dataLength\":0").getInt("code"));
        JSONObject sdkCaller = json("{\"operation\":\"LC_READ\",\"caller\":\"SDK\",\"apiVersion\":2}");
        String answer = plugin.exchangeData(Base64.encodeToString(sdkCaller.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals(4, new JSONObject(new String(Base64.decode(answer, Base64.NO_WRAP), StandardCharsets.UTF_8)).getInt("code"));
    }

    /**
     * Java-serialises a string, the form in which the legacy settings below are stored before
     * encryption.
     */
    static byte[] serialized(String value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aLegacyWalletMigratesIntoTheSdkOnStart() throws Exception {
        // The legacy wallet: its encrypted settings database and one deployed room key in its file folder.
        byte[] iv = new byte[16];
        // The IV is stored unencrypted under "IV", next to the values encrypted with it.
        Arrays.fill(iv, (byte) 3);
        ValueCipher cipher = new ValueCipher(ctx);
        cipher.initialize();
        cipher.setKey(new byte[16], iv);
        TableDatabase helix = new TableDatabase(ctx, "helix.db", 1);
        for (String table : new String[] {"TABLE_CONFIG", "TABLE_BLE", "TABLE_CARDS"}) {
            helix.createTable(table);
        }
        helix.writeRecord("TABLE_CONFIG", "IV", iv);
        helix.writeRecord("TABLE_CONFIG", "KEY_REGISTERED", cipher.encrypt(new byte[] {1}));
        helix.writeRecord("TABLE_CONFIG", "KEY_DEVICEID", cipher.encrypt(new byte[] {4, 2}));
        helix.writeRecord("TABLE_CONFIG", "KEY_WALLET_INSTANCE_ID", cipher.encrypt(serialized("wallet-1")));
        helix.writeRecord("TABLE_BLE", "rssi", cipher.encrypt(serialized("-65")));
        helix.writeRecord("TABLE_BLE", "powerlevel", cipher.encrypt(serialized("medium")));
        // A deployed record whose metadata name should become the file's displayName after
        // migration.
        String app = "{\"appStatus\":\"DEPLOYED\",\"walletAppId\":\"RoomKey#RoomKey10#4242\",\"qualifier\":3,\"metadataVersion\":\"2\","
                + "\"metadata\":{\"name\":\"Room key\",\"icon\":\"\",\"description\":\"Room 204\"}}";
        helix.writeRecord("TABLE_CARDS", "1", cipher.encrypt(app.getBytes(StandardCharsets.UTF_8)));
        // 12 bytes: "RoomKey" (7 bytes), a zero byte, then the big-endian int 3, the same value as
        // the record's qualifier.
        byte[] fileId = ByteBuffer.allocate(12).put("RoomKey".getBytes(StandardCharsets.UTF_8)).put(new byte[] {0}).putInt(3).array();
        // 42 header bytes, then 16 content bytes of 5; byte 41 holds 16, the number of content
        // bytes.
        byte[] raw = new byte[42 + 16];
        raw[41] = 16;
        Arrays.fill(raw, 42, raw.length, (byte) 5);
        File folder = new File(ctx.getFilesDir(), "telmerex");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "00001092" + hex(fileId)))) {
            out.write(raw);
        }

        // Nulls the singleton so getInstance builds a new SDK, which migrates the legacy data on
        // start.
        Field f = TelmerexMobileSdkImpl.class.getDeclaredField("manager");
        f.setAccessible(true);
        f.set(null, null);
        TelmerexBackend backend = new TelmerexBackend();
        try {
            TelmerexMobileSdkManager sdk = TelmerexMobileSdkImpl.getInstance(ctx);
            sdk.start(7, backend.url(), "sample-app", "sample-secret");
            assertTrue(sdk.isRegisteredToBackend());
            assertEquals(-65, sdk.getBleRssiConnectionThreshold());
            assertEquals(BleOutputPower.MEDIUM, sdk.getBleOutputPower());
            List<TelmerexNeonFile> files = sdk.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED);
            assertEquals(1, files.size());
            assertEquals("Room key", files.get(0).getProperties().get("displayName"));
            assertArrayEquals(fileId, files.get(0).getFileId());
            // After migration the legacy settings table and the file are gone.
            assertFalse(helix.tableExists("TABLE_CONFIG"));
            assertFalse(new File(folder, "00001092" + hex(fileId)).exists());
        } finally {
            backend.stop();
        }
    }
}
