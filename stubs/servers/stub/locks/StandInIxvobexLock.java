package stub.locks;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Base64;

import com.ixvobex.smartphone_key.ble.BleScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in lock for the ixvobex library: advertises its name (a room number or a common door's id)
 * and, when the app writes a key to its key characteristic, notifies result, battery level and
 * battery status: 0 (opened) for its own key, 2 (key rejected) for any other.
 */
public class StandInIxvobexLock extends StandInLock {
    private final byte[] key;
    private final int batteryLevel;
    private int openings;

    public StandInIxvobexLock(String address, String keyBase64, int batteryLevel) {
        super(address, BleScanner.SERVICE_UUID);
        this.key = Base64.decode(keyBase64, Base64.DEFAULT);
        this.batteryLevel = batteryLevel;
        characteristic(BleScanner.RESULT_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]);
        characteristic(BleScanner.KEY_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
    }

    /** Advertises with a complete local name record. */
    public StandInIxvobexLock advertise(Context context, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, (byte) (text.length + 1), 0x09}, 0, 5);
        record.write(text, 0, text.length);
        advertise(context, name, record.toByteArray(), -60);
        return this;
    }

    public int getOpenings() {
        return openings;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (BleScanner.KEY_UUID.equals(characteristic)) {
            boolean right = Arrays.equals(key, value);
            if (right) {
                openings++;
            }
            notifyApp(BleScanner.RESULT_UUID, new byte[]{(byte) (right ? 0 : 2), (byte) batteryLevel,
                    (byte) (batteryLevel < 20 ? 1 : 0)});
        }
    }
}
