/*
 * Holds a stored room key made of five fixed-length byte blocks (basic, ext1, ext2, free, pos).
 * Alongside them sit a main room number, up to five extra rooms, check-in and check-out times, a
 * tz value and a name. An instance can be unpacked from the two packed notification bodies, read
 * from an alv2_key cursor row or assembled from arrays, then saved with insert, which refuses
 * blocks of the wrong length. When room is 0, a staff code and level are parsed out of pos.
 * deleteCheckOutOver removes rows more than an hour past check-out, and AesKey rows older than the
 * same cutoff, in one call.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zallania.alv2core.ble.Utility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Alv2Key {
    private final static String TAG = Alv2Key.class.getSimpleName();

    public final static int CO_TO_DELETE_HOUR = 1; //チェックアウトから1時間経過で削除
    public final static int KEY_NG_INFO_LENGTH = 16;
    /**
     * Equals the four leading block lengths, 28+48+48+96, which is the exact sms length the packed
     * constructor accepts.
     */
    public final static int KEY_NOTIFY_BODY_LENGTH = 220;
    /**
     * Equals the att layout the packed constructor reads: pos 48, room 4, five extra rooms 20, ci
     * 8, co 8, tz 2 and name 30.
     */
    public final static int KEY_ATT_NOTIFY_BODY_LENGTH = 120;
    public final static int GUA_FILE_SIZE = 124;
    public final static int SMS_FILE_SIZE = 220;
    public final static int DISP_DATA_LENGTH = 62;
    public final static int BASIC_KEY_LENGTH = 28;
    public final static int EXT1_KEY_LENGTH = 48;
    public final static int EXT2_KEY_LENGTH = 48;
    public final static int FREE_KEY_LENGTH = 96;
    public final static int POS_KEY_LENGTH = 48;
    public final static int KEY_NAME_LENGTH = 30;
    public final static int ROOM2_MAX = 5;
    public final static long ROOM_TEMP = 999999;
    public final static long ROOM_CCU = -1;
    /**
     * A room value of 0 is the case in which the constructors parse a staff code and level from
     * pos.
     */
    public final static long ROOM_SMS = 0;

    public final static int TYPE_GUN = 1;
    public final static int TYPE_SMS = 2;

    protected long _id;
    protected byte[] basic;
    protected byte[] ext1;
    protected byte[] ext2;
    protected byte[] free;
    protected byte[] pos;
    protected long room;
    /**
     * Secondary room numbers. The cursor constructor keeps only nonzero values, while the packed
     * constructor always stores five, zeros included.
     */
    protected List<Long> room2;
    protected Date ci;
    protected Date co;
    protected String keyName;
    protected int tz;

    protected final static String TABLE = "alv2_key";
    private final static String BASIC = "basic";
    private final static String EXT1 = "ext1";
    private final static String EXT2 = "ext2";
    private final static String FREE = "free";
    private final static String POS = "pos";
    private final static String ROOM = "room";
    private final static String ROOM2_1 = "room2_1";
    private final static String ROOM2_2 = "room2_2";
    private final static String ROOM2_3 = "room2_3";
    private final static String ROOM2_4 = "room2_4";
    private final static String ROOM2_5 = "room2_5";
    private final static String CI = "ci";
    private final static String CO = "co";
    private final static String TZ = "tz";
    private final static String KEY_NAME = "key_name";

    /**
     * Set only when room is 0 and pos holds decimal digits in the expected places; otherwise both
     * stay 0.
     */
    protected long staffCode;
    protected int staffLevel;

    public static class RoomType {
        public final static int UNKNOWN = -1;
        public final static int EVU = 0;
        public final static int COMMON = 1;
        public final static int GU = 2;
        public final static int GU_MIN = 2;
        public final static int GU_MAX = 10;
        public final static int SP = 11;
        public final static int SP_MIN = 11;
        public final static int SP_MAX = 99;
        public final static int NG = 100;
        public final static int NG_MIN = 100;
        public final static int NG_MAX = 199;
        public final static int API = 250;
        public final static int CCU = 255;

        /**
         * Buckets a floor value: below 0 is UNKNOWN, 0 is EVU, 1 is COMMON, 2-10 is GU, 11-99 is
         * SP, 100-199 is NG, 250 is API and 255 is CCU. Anything else, such as 200 or 254, stays
         * UNKNOWN. Example: 150 gives NG.
         */
        public static int getType(int floor) {
            int type = UNKNOWN;
            if (floor < 0) {
                type = UNKNOWN;
            }
            else if (floor == 0) {
                type = EVU;
            }
            else if (floor == 1) {
                type = COMMON;
            }
            else if (floor <= 10) {
                type = GU;
            }
            else if (floor <= 99) {
                type = SP;
            }
            else if (floor <= 199) {
                type = NG;
            }
            else if (floor == 250) {
                type = API;
            }
            else if (floor == 255) {
                type = CCU;
            }

            return type;
        }
    }

    /**
     * Starts with zero-filled blocks of exactly the lengths insert checks, so a default instance
     * passes those checks.
     */
    public Alv2Key() {
        basic = new byte[BASIC_KEY_LENGTH];
        ext1 = new byte[EXT1_KEY_LENGTH];
        ext2 = new byte[EXT2_KEY_LENGTH];
        free = new byte[FREE_KEY_LENGTH];
        pos = new byte[POS_KEY_LENGTH];
        room2 = new ArrayList<>();
    }

    /**
     * Each input is used only when its length is exactly right. Otherwise the fields it would fill
     * stay null or 0, and a later insert returns -1 because basic or pos is null.
     */
    public Alv2Key(byte[] sms, byte[] att) {
        if (sms != null && sms.length == 220) {
            // ByteBuffer reads big-endian by default, so multi-byte fields must arrive most
            // significant byte first.
            ByteBuffer buf = ByteBuffer.wrap(sms);
            basic = new byte[BASIC_KEY_LENGTH];
            buf.get(basic);
            ext1 = new byte[EXT1_KEY_LENGTH];
            buf.get(ext1);
            ext2 = new byte[EXT2_KEY_LENGTH];
            buf.get(ext2);
            free = new byte[FREE_KEY_LENGTH];
            buf.get(free);
        }

        if (att != null && att.length == 120) {
            ByteBuffer buf = ByteBuffer.wrap(att);
            pos = new byte[POS_KEY_LENGTH];
            buf.get(pos);
            // Room values are 32-bit ints widened to long, so a value with the top bit set comes
            // out negative.
            room = buf.getInt();
            room2 = new ArrayList<>();
            room2.add((long) buf.getInt());
            room2.add((long) buf.getInt());
            room2.add((long) buf.getInt());
            room2.add((long) buf.getInt());
            room2.add((long) buf.getInt());
            // Both times are 8-byte epoch millisecond values.
            ci = new Date(buf.getLong());
            co = new Date(buf.getLong());
            // The 2-byte tz value is sign-extended into the int field.
            tz = buf.getShort();
            byte[] name = new byte[KEY_NAME_LENGTH];
            buf.get(name);
            // The 30-byte name ends at its first zero byte.
            keyName = Utility.getUTF8String(name);
            if (room == 0) {
                try {
                    // In pos, characters 1-6 hold the staff code and 7-9 the level, both decimal
                    // with surrounding spaces trimmed. A parse failure is swallowed, and any field
                    // not yet set stays 0.
                    staffCode = Long.parseLong(new String(pos, 1, 6).trim(), 10);
                    staffLevel = Integer.parseInt(new String(pos, 7, 3).trim(), 10);
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stores the given arrays themselves without copying and supplies zeroed free and pos blocks.
     * insert then needs only the three given blocks to have the right lengths.
     */
    public Alv2Key(byte[] basic, byte[] ext1, byte[] ext2) {
        this.basic = basic;
        this.ext1 = ext1;
        this.ext2 = ext2;
        this.free = new byte[FREE_KEY_LENGTH];
        this.pos = new byte[POS_KEY_LENGTH];
        room2 = new ArrayList<>();
    }

    /**
     * All five arrays are stored as given; insert rejects any whose length differs from its
     * constant.
     */
    public Alv2Key(byte[] basic, byte[] ext1, byte[] ext2, byte[] free, byte[] pos) {
        this.basic = basic;
        this.ext1 = ext1;
        this.ext2 = ext2;
        this.free = free;
        this.pos = pos;
        room2 = new ArrayList<>();
    }

    public Alv2Key(Cursor cursor) {
        _id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        basic = cursor.getBlob(cursor.getColumnIndex(BASIC));
        ext1 = cursor.getBlob(cursor.getColumnIndex(EXT1));
        ext2 = cursor.getBlob(cursor.getColumnIndex(EXT2));
        free = cursor.getBlob(cursor.getColumnIndex(FREE));
        pos = cursor.getBlob(cursor.getColumnIndex(POS));
        room = cursor.getLong(cursor.getColumnIndex(ROOM));
        ci = new Date(cursor.getLong(cursor.getColumnIndex(CI)));
        co = new Date(cursor.getLong(cursor.getColumnIndex(CO)));
        tz = cursor.getInt(cursor.getColumnIndex(TZ));
        keyName = cursor.getString(cursor.getColumnIndex(KEY_NAME));
        room2 = new ArrayList<>();
        // A zero marks an empty slot, so zeros are dropped and the remaining rooms close up.
        // Example: room2_1 = 0 and room2_2 = 305 load as [305].
        long tmpRoom2 = cursor.getLong(cursor.getColumnIndex(ROOM2_1));
        if (tmpRoom2 != 0) {
            room2.add(tmpRoom2);
        }
        tmpRoom2 = cursor.getLong(cursor.getColumnIndex(ROOM2_2));
        if (tmpRoom2 != 0) {
            room2.add(tmpRoom2);
        }
        tmpRoom2 = cursor.getLong(cursor.getColumnIndex(ROOM2_3));
        if (tmpRoom2 != 0) {
            room2.add(tmpRoom2);
        }
        tmpRoom2 = cursor.getLong(cursor.getColumnIndex(ROOM2_4));
        if (tmpRoom2 != 0) {
            room2.add(tmpRoom2);
        }
        tmpRoom2 = cursor.getLong(cursor.getColumnIndex(ROOM2_5));
        if (tmpRoom2 != 0) {
            room2.add(tmpRoom2);
        }
        // Repeats the staff parsing of the packed constructor for rows whose room is 0.
        if (room == 0) {
            try {
                staffCode = Long.parseLong(new String(pos, 1, 6).trim(), 10);
                staffLevel = Integer.parseInt(new String(pos, 7, 3).trim(), 10);
            }
            catch (Exception e) {
            }
        }
    }

    public static List<Alv2Key> list(SQLiteDatabase db) {
        List<Alv2Key> list = new ArrayList<>();
        Cursor cursor = db.query(TABLE, null, null, null,
                null, null, null);
        while (cursor.moveToNext()) {
            Alv2Key key = new Alv2Key(cursor);
            list.add(key);
        }
        cursor.close();

        return list;
    }

    public static List<Alv2Key> listByRoom(SQLiteDatabase db, long room) {
        List<Alv2Key> list = new ArrayList<>();
        // Casting both sides to INTEGER makes the comparison numeric, even though the bound
        // argument arrives as a string.
        Cursor cursor = db.query(TABLE, null, "cast(" + ROOM + " as INTEGER) = cast(? as INTEGER)",
                new String[]{String.valueOf(room)}, null, null,
                null);
        while (cursor.moveToNext()) {
            Alv2Key key = new Alv2Key(cursor);
            list.add(key);
        }
        cursor.close();
        return list;
    }

    /**
     * Looks up a row by its id and returns null if no row has it.
     */
    public static Alv2Key find(SQLiteDatabase db, long key_id) {
        Cursor cursor = db.query(TABLE, null, BaseColumns._ID + "=?",
                new String[]{String.valueOf(key_id)},
                null, null, null);
        cursor.moveToNext();
        Alv2Key key = null;
        if (cursor.isAfterLast() == false) {
            key = new Alv2Key(cursor);
        }
        cursor.close();
        return key;
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }

    /**
     * The cutoff is now minus CO_TO_DELETE_HOUR hours. At 12:00 the cutoff is 11:00, so a key with
     * check-out at 10:30 is deleted and one at 11:30 is kept. Rows saved with a null co were
     * stored as 0, so they are always deleted here.
     */
    public static void deleteCheckOutOver(SQLiteDatabase db) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -CO_TO_DELETE_HOUR);
        Date coTime = cal.getTime();
        db.delete(TABLE, CO + "<?", new String[]{String.valueOf(coTime.getTime())} );
        // The same cutoff is applied to AesKey rows through their own co column.
        AesKey.deleteOldKey(db, coTime);
    }

    public static void deleteKeyName(SQLiteDatabase db, String key_name) {
        db.delete(TABLE, KEY_NAME + "=?", new String[]{key_name});
    }

    /**
     * Returns -1 without touching the database if any block is null or has the wrong length.
     * Otherwise it returns db.insert's result, which is also kept in _id.
     */
    public long insert(SQLiteDatabase db) {
        long ret = -1;
        if (basic == null || basic.length != BASIC_KEY_LENGTH)
            return ret;
        if (ext1 == null || ext1.length != EXT1_KEY_LENGTH)
            return ret;
        if (ext2 == null || ext2.length != EXT2_KEY_LENGTH)
            return ret;
        if (free == null || free.length != FREE_KEY_LENGTH)
            return ret;
        if (pos == null || pos.length != POS_KEY_LENGTH)
            return ret;

        ContentValues values = new ContentValues();
        values.put(BASIC, basic);
        values.put(EXT1, ext1);
        values.put(EXT2, ext2);
        values.put(FREE, free);
        values.put(POS, pos);
        values.put(ROOM, room);
        // Missing extra rooms are written as 0, the value the cursor constructor skips. A null
        // room2 leaves the five columns out of the insert entirely.
        if (room2 != null) {
            values.put(ROOM2_1, room2.size() > 0 ? room2.get(0) : 0);
            values.put(ROOM2_2, room2.size() > 1 ? room2.get(1) : 0);
            values.put(ROOM2_3, room2.size() > 2 ? room2.get(2) : 0);
            values.put(ROOM2_4, room2.size() > 3 ? room2.get(3) : 0);
            values.put(ROOM2_5, room2.size() > 4 ? room2.get(4) : 0);
        }
        // A null check-in or check-out is saved as 0.
        values.put(CI, ci == null ? 0 : ci.getTime());
        values.put(CO, co == null ? 0 : co.getTime());
        values.put(TZ, tz);
        values.put(KEY_NAME, keyName);
        _id = db.insert(TABLE, null, values);
        ret = _id;
        return ret;

    }

    /**
     * Deletes by _id, which is 0 unless the instance came from a cursor or from insert.
     */
    public void delete(SQLiteDatabase db) {
        db.delete(TABLE, BaseColumns._ID + "=?", new String[]{String.valueOf(_id)});
    }

    public long get_id() {
        return _id;
    }

    public byte[] getPos() {
        return pos;
    }

    public void setPos(byte[] pos) {
        this.pos = pos;
    }

    public long getRoom() {
        return room;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public List<Long> getRoom2() {
        return room2;
    }

    public void setRoom2(List<Long> room2) {
        this.room2 = room2;
    }

    public Date getCi() {
        return ci;
    }

    public void setCi(Date ci) {
        this.ci = ci;
    }

    public Date getCo() {
        return co;
    }

    public void setCo(Date co) {
        this.co = co;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public int getTz() {
        return tz;
    }

    public void setTz(int tz) {
        this.tz = tz;
    }

    public long getStaffCode() {
        return staffCode;
    }

    public int getStaffLevel() {
        return staffLevel;
    }

}
