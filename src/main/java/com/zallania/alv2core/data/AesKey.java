/*
 * Maps one row of the aes_key SQLite table: a key blob tied to a mac string, with creation and
 * expiry ("co") times stored as epoch milliseconds. Static methods list rows, look one up by mac
 * and delete rows, while insert and update write the current fields back.
 * Alv2Key.deleteCheckOutOver calls deleteOldKey with its own cutoff, so these rows are purged on
 * the same schedule as expired Alv2Key rows.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AesKey {
    private final static String TAG = AesKey.class.getSimpleName();
    private static final int MAX_DELETE = 500;

    private long _id;
    private String mac;
    private byte[] key;
    private Date created;
    private Date co;

    private final static String TABLE = "aes_key";
    private final static String MAC = "mac";
    private final static String KEY = "key";
    private final static String CREATED = "created";
    private final static String CO = "co";

    public AesKey() {
        created = new Date();
        // A new key defaults to expiring one day after creation: 60*1000*60*24 = 86,400,000 ms.
        co = new Date(created.getTime() + (60*1000*60*24));
    }

    /**
     * Expects the cursor to be positioned on a row already. Both dates are rebuilt from their
     * stored millisecond values.
     */
    public AesKey(Cursor cursor) {
        _id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        mac = cursor.getString(cursor.getColumnIndex(MAC));
        key = cursor.getBlob(cursor.getColumnIndex(KEY));
        co = new Date(cursor.getLong(cursor.getColumnIndex(CO)));
        created = new Date(cursor.getLong(cursor.getColumnIndex(CREATED)));
    }

    public static List<AesKey> list(SQLiteDatabase db) {
        List<AesKey> list = new ArrayList<>();
        Cursor cursor = db.query(TABLE, null, null, null,
                null, null, null);
        while (cursor.moveToNext()) {
            AesKey key = new AesKey(cursor);
            list.add(key);
        }
        cursor.close();

        return list;
    }

    /**
     * Returns the first row matching mac, or null if there is none. On an empty result, moveToNext
     * leaves the cursor after the last row, and the isAfterLast check detects that.
     */
    public static AesKey find(SQLiteDatabase db, String mac) {
        Cursor cursor = db.query(TABLE, null, MAC + "=?",
                new String[]{mac},
                null, null, null);
        cursor.moveToNext();
        AesKey access = null;
        if (cursor.isAfterLast() == false) {
            access = new AesKey(cursor);
        }
        cursor.close();
        return access;
    }

    public static void deleteAll(SQLiteDatabase db) {
        int count = db.delete(TABLE, null, null);
        Log.d(TAG, "delete count=" + count);
    }

    public static void deleteOldKey(SQLiteDatabase db, Date co) {
        // Removes every row whose expiry is strictly earlier than co, comparing millisecond
        // values.
        int count = db.delete(TABLE, CO + "<?", new String[]{String.valueOf(co.getTime())} );
        Log.d(TAG, "delete old aes_key count=" + count);
    }

    public void insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(MAC, mac);
        values.put(KEY, key);
        values.put(CO, co.getTime());
        values.put(CREATED, created.getTime());
        db.insert(TABLE, null, values);
    }

    public void update(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(MAC, mac);
        values.put(KEY, key);
        values.put(CO, co.getTime());
        values.put(CREATED, created.getTime());
        // Rows are matched by mac, not by _id, so every row sharing this mac gets the same values.
        // If no row matches, nothing is written.
        db.update(TABLE, values, MAC + "=?",new String[]{mac});
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public long get_id() {
        return _id;
    }

    public Date getCo() {
        return co;
    }

    public void setCo(Date co) {
        this.co = co;
    }

}
