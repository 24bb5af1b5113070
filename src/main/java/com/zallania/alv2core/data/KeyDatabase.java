/*
 * Defines the SQLite file holding the two key tables. SQLiteOpenHelper calls onCreate only when
 * the file does not exist yet.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite database of the keys: tables alv2_key (Alv2Key) and aes_key (AesKey).
 */
public class KeyDatabase extends SQLiteOpenHelper {
    public static final String NAME = "alv2core.db";
    private static final int VERSION = 1;

    public KeyDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT stops SQLite from reusing the _id of a deleted row. Changing these
        // statements does not alter an installed database; only raising VERSION triggers onUpgrade
        // on existing files.
        db.execSQL("CREATE TABLE alv2_key (_id INTEGER PRIMARY KEY AUTOINCREMENT, basic BLOB, ext1 BLOB, ext2 BLOB,"
                + " free BLOB, pos BLOB, room INTEGER, room2_1 INTEGER, room2_2 INTEGER, room2_3 INTEGER,"
                + " room2_4 INTEGER, room2_5 INTEGER, ci INTEGER, co INTEGER, tz INTEGER, key_name TEXT)");
        db.execSQL("CREATE TABLE aes_key (_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, key BLOB,"
                + " created INTEGER, co INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
