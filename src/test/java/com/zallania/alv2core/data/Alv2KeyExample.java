package com.zallania.alv2core.data;

import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.ble.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Example of the zallania library (run: mvn -q test -Dtest=Alv2KeyExample): a key arrives as its
 * 220-byte key blob and 120-byte attribute blob, is stored, found by room, and purged after checkout.
 */
@RunWith(RobolectricTestRunner.class)
public class Alv2KeyExample {
    /** An attribute blob: pos, room, five extra rooms, check-in, check-out, time zone, name. */
    static byte[] att(int room, int[] rooms2, long ci, long co, String name) {
        // Big-endian by ByteBuffer's default. Fields that overrun the fixed length throw
        // BufferOverflowException, and any unfilled tail stays zero.
        ByteBuffer att = ByteBuffer.allocate(Alv2Key.KEY_ATT_NOTIFY_BODY_LENGTH);
        att.put(new byte[Alv2Key.POS_KEY_LENGTH]).putInt(room);
        for (int i = 0; i < Alv2Key.ROOM2_MAX; i++) {
            // Unused extra-room slots are written as 0. getRoom2 then lists only the given rooms,
            // as LocksZallaniaTest checks.
            att.putInt(i < rooms2.length ? rooms2[i] : 0);
        }
        att.putLong(ci).putLong(co).putShort((short) 540);
        // Pads with zeros or cuts the name to KEY_NAME_LENGTH bytes. A cut can split a multi-byte
        // character.
        att.put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), Alv2Key.KEY_NAME_LENGTH));
        return att.array();
    }

    @Test
    public void run() {
        SQLiteDatabase db = new KeyDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // A hex string twice SMS_FILE_SIZE characters long gives SMS_FILE_SIZE bytes.
        byte[] sms = Utility.hexToByte(Utility.paddingString("", 'A', Alv2Key.SMS_FILE_SIZE * 2));
        long now = System.currentTimeMillis();
        // Check-out is 86,400,000 ms (24 h) ahead, so the purge below keeps this key.
        Alv2Key key = new Alv2Key(sms, att(1203, new int[]{1}, now, now + 86_400_000L, "Guest"));
        System.out.println("stored key id " + key.insert(db));
        for (Alv2Key k : Alv2Key.listByRoom(db, 1203)) {
            System.out.println("room " + k.getRoom() + ", also opens " + k.getRoom2() + ", name " + k.getKeyName()
                    + ", check-out " + k.getCo());
        }
        Alv2Key.deleteCheckOutOver(db);
        System.out.println("keys after the purge: " + Alv2Key.list(db).size());
    }
}
