/*
 * Stores Alv2Key and AesKey rows in a KeyDatabase under Robolectric and reads them back. Attribute
 * blobs are built with Alv2KeyExample.att. One test checks lookup by room and the fields parsed
 * from the blob. The other checks that deleteCheckOutOver purges keys of both types whose
 * check-out is at least two hours past, and that an attribute blob of the wrong length is not
 * stored.
 */
package com.zallania.alv2core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LocksZallaniaTest {
    private final SQLiteDatabase db = new KeyDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
    private final long now = System.currentTimeMillis();

    @Test
    public void receivedKeyIsStoredAndFoundByRoom() {
        // att pads rooms2 with zeros up to ROOM2_MAX entries, yet getRoom2 is expected to give
        // back only 12 and 14, as Longs.
        Alv2Key key = new Alv2Key(new byte[220], Alv2KeyExample.att(1203, new int[]{12, 14}, now, now + 3_600_000, "Guest"));
        long id = key.insert(db);
        Alv2Key found = Alv2Key.listByRoom(db, 1203).get(0);
        assertEquals(id, found.get_id());
        assertEquals("Guest", found.getKeyName());
        assertEquals(Arrays.asList(12L, 14L), found.getRoom2());
        assertEquals(now + 3_600_000, Alv2Key.find(db, id).getCo().getTime());
    }

    @Test
    public void keysAreDroppedAnHourAfterCheckoutAndBadBlobsAreNotStored() {
        // Check-out two hours ago is purged. "Late", one minute past check-out, is kept.
        new Alv2Key(new byte[220], Alv2KeyExample.att(101, new int[0], now, now - 7_200_000, "Old")).insert(db);
        new Alv2Key(new byte[220], Alv2KeyExample.att(102, new int[0], now, now - 60_000, "Late")).insert(db);
        AesKey expired = new AesKey();
        expired.setMac("00:11:22:33:44:55");
        expired.setCo(new Date(now - 7_200_000));
        expired.insert(db);
        // An AesKey with no MAC or check-out survives the purge, so the single remaining AesKey is
        // this one.
        new AesKey().insert(db);
        Alv2Key.deleteCheckOutOver(db);
        assertEquals("Late", Alv2Key.list(db).get(0).getKeyName());
        assertEquals(1, Alv2Key.list(db).size());
        assertEquals(1, AesKey.list(db).size());
        assertNull(AesKey.find(db, "00:11:22:33:44:55"));
        // The attribute blob is 119 bytes, which insert rejects by returning -1.
        assertEquals(-1, new Alv2Key(new byte[220], new byte[119]).insert(db));
    }
}
