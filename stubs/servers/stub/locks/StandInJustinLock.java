package stub.locks;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;

import com.google.common.io.BaseEncoding;
import com.oblevex.justinmobile.sdk.BleConstants;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in lock for the oblevex library: advertises the lock service, serves its protocol version
 * ("01" + version) on B6E60002 and speaks the frames of the library's handlers. Protocol 0100: the
 * KEY frame (02, mode, key) is answered with RESULT (02, status). Protocol 0200: after the app's
 * ready frame (03) the lock asks for the key with an APDU (00 CA 00 00 02 01 nn Le=16), pulls the
 * rest with GET RESPONSE (00 C0 00 00 10) while the answer ends in 61 xx, and on 90 00 sends RESULT.
 * Status 00 = opened; 81 = wrong key; 82 = the APDU exchange failed. It opens only for its key.
 */
public class StandInJustinLock extends StandInLock {
    private static final byte LE = 0x10;

    private final String version;
    private final byte[] key;
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();
    private int openings;
    private int lastMode = -1;
    private boolean dropOnKey;

    public StandInJustinLock(String address, String version, String keyHex) {
        super(address, BleConstants.LOCK_SERVICE_UUID);
        this.version = version;
        this.key = BaseEncoding.base16().decode(keyHex.toUpperCase());
        characteristic(BleConstants.READ_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BaseEncoding.base16().decode("01" + version));
        characteristic(BleConstants.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
    }

    /** Advertises at the given RSSI: flags, Tx power -8 and manufacturer data (flags byte 0). */
    public StandInJustinLock advertise(Application app, String name, int rssi) {
        return advertise(app, name, rssi, 0);
    }

    /**
     * With the manufacturer data's flags (1 = proximity); a legacy lock (flags null) advertises the
     * lock service UUID instead of manufacturer data.
     */
    public StandInJustinLock advertise(Application app, String name, int rssi, Integer flags) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 2, 0x0A, (byte) -8}, 0, 6);
        if (flags == null) {
            record.write(new byte[]{17, 0x07}, 0, 2);
            record.write(BleConstants.LEGACY_SERVICE_UUID, 0, 16);
        } else {
            record.write(new byte[]{4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, flags.byteValue()}, 0, 5);
        }
        advertise(app, name, record.toByteArray(), rssi);
        return this;
    }

    public int getOpenings() {
        return openings;
    }

    public int getLastMode() {
        return lastMode;
    }

    /** Makes the lock drop the link when a key arrives (0100), without answering. */
    public StandInJustinLock dropOnKey() {
        dropOnKey = true;
        return this;
    }

    /** Gives the lock a second GATT service, a layout the app does not accept. */
    public StandInJustinLock withSecondService() {
        addSecondService(new java.util.UUID(1, 2));
        return this;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (!BleConstants.WRITE_CHARACTERISTIC_UUID.equals(characteristic) || value.length == 0) {
            return;
        }
        if (dropOnKey && value[0] == 0x02) {
            disconnect();
            return;
        }
        if ("0100".equals(version) && value[0] == 0x02 && value.length > 2) {
            check(Arrays.copyOfRange(value, 1, value.length));
        } else if ("0200".equals(version) && value[0] == 0x03) {
            onApduAnswer(Arrays.copyOfRange(value, 1, value.length));
        }
    }

    private void onApduAnswer(byte[] apdu) {
        if (apdu.length == 0) {
            answer.reset();
            sendApdu(new byte[]{0x00, (byte) 0xCA, 0x00, 0x00, 0x02, 0x01, (byte) (System.nanoTime() & 0x7f), LE});
            return;
        }
        int sw1 = apdu[apdu.length - 2] & 0xff;
        int sw2 = apdu[apdu.length - 1] & 0xff;
        answer.write(apdu, 0, apdu.length - 2);
        if (sw1 == 0x61) {
            sendApdu(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, LE});
        } else if (sw1 == 0x90 && sw2 == 0x00) {
            check(answer.toByteArray());
        } else {
            notifyApp(BleConstants.READ_CHARACTERISTIC_UUID, new byte[]{0x02, (byte) 0x82});
        }
    }

    private void sendApdu(byte[] apdu) {
        byte[] frame = new byte[apdu.length + 1];
        frame[0] = 0x03;
        System.arraycopy(apdu, 0, frame, 1, apdu.length);
        notifyApp(BleConstants.READ_CHARACTERISTIC_UUID, frame);
    }

    /** modeAndKey: opening mode, then the key. */
    private void check(byte[] modeAndKey) {
        boolean right = Arrays.equals(key, Arrays.copyOfRange(modeAndKey, 1, modeAndKey.length));
        if (right) {
            openings++;
            lastMode = modeAndKey[0];
        }
        notifyApp(BleConstants.READ_CHARACTERISTIC_UUID, new byte[]{0x02, right ? 0x00 : (byte) 0x81});
    }
}
