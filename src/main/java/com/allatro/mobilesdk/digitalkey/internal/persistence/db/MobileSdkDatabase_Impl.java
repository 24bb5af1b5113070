/*
 * Room database implementation with two tables, KeyEntity and ReservationEntity, each keyed by
 * reservationId. The open helper creates or checks the schema at version 1, the invalidation
 * tracker watches both tables, and each DAO is created once on first use and then reused.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MobileSdkDatabase_Impl extends MobileSdkDatabase {
    private volatile KeyDao _keyDao;
    private volatile ReservationDao _reservationDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Version 1 is the schema version; when opening an existing file, Room compares the
        // identity string given below with the one stored there.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // reservationId is the primary key, so a reservation has at most one key row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `KeyEntity` (`reservationId` TEXT NOT NULL, `keyId` TEXT NOT NULL, PRIMARY KEY(`reservationId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `ReservationEntity` (`reservationId` TEXT NOT NULL, `externalReservationId` TEXT NOT NULL, `locationId` TEXT NOT NULL, `lockType` TEXT NOT NULL, PRIMARY KEY(`reservationId`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `KeyEntity`");
                db.execSQL("DROP TABLE IF EXISTS `ReservationEntity`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeping the opened handle and starting the tracker here is what makes table
                // change notifications work.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, "allatro-mobile-sdk-1");
        // The file name comes from the configuration; a null name gives an in-memory database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "KeyEntity", "ReservationEntity");
    }

    @Override
    public void clearAllTables() {
        // Clearing runs blocking SQL, so a call on the main thread is refused with an exception.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction: either both tables are emptied or, on failure,
            // neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `KeyEntity`");
            _db.execSQL("DELETE FROM `ReservationEntity`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public KeyDao keyDao() {
        // Double-checked locking on a volatile field: the unlocked check keeps later calls cheap,
        // and the second check inside the lock stops two threads from each making a DAO.
        if (_keyDao == null) {
            synchronized (this) {
                if (_keyDao == null) {
                    _keyDao = new KeyDao_Impl(this);
                }
            }
        }
        return _keyDao;
    }

    @Override
    public ReservationDao reservationDao() {
        if (_reservationDao == null) {
            synchronized (this) {
                if (_reservationDao == null) {
                    _reservationDao = new ReservationDao_Impl(this);
                }
            }
        }
        return _reservationDao;
    }
}
