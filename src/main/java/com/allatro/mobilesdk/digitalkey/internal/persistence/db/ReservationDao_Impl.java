/*
 * Room DAO for the ReservationEntity table. Inserts go through one insertion adapter that replaces
 * any row with the same reservationId, and lookups take a pooled query on each call. Both deletes
 * share a private helper that runs a prepared statement in its own transaction. The lock type is
 * stored as its enum name and read back with valueOf.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReservationDao_Impl implements ReservationDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<ReservationEntity> __insertionAdapterOfReservationEntity;
    // Both delete statements are built once in the constructor and reused across calls.
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public ReservationDao_Impl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfReservationEntity = new EntityInsertionAdapter<ReservationEntity>(db) {
            public String createQuery() {
                // OR REPLACE makes an insert with an existing reservationId overwrite that row
                // instead of failing.
                return "INSERT OR REPLACE INTO `ReservationEntity` (`reservationId`,`externalReservationId`,`locationId`,`lockType`) VALUES (?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, ReservationEntity value) {
                stmt.bindString(1, value.getReservationId());
                stmt.bindString(2, value.getExternalReservationId());
                stmt.bindString(3, value.getLocationId());
                // Stored as the name of the enum constant, which getReservationById reads back
                // with valueOf.
                stmt.bindString(4, value.getLockType().name());
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
            public String createQuery() {
                return "DELETE FROM ReservationEntity WHERE reservationId = ?";
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(db) {
            public String createQuery() {
                return "DELETE FROM ReservationEntity";
            }
        };
    }

    public void insertAll(ReservationEntity... reservations) {
        this.__db.assertNotSuspendingTransaction();
        // All entities in one call are written in one transaction, so a failing row leaves none of
        // the batch.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfReservationEntity.insert(reservations);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    public ReservationEntity getReservationById(String reservationId) {
        // LIMIT 1 only caps the read; reservationId is the primary key, so at most one row can
        // match anyway.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ReservationEntity WHERE reservationId = ? LIMIT 1", 1);
        _statement.bindString(1, reservationId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // No matching row yields null rather than an exception.
            if (!_cursor.moveToFirst()) {
                return null;
            }
            return new ReservationEntity(
                    _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "reservationId")),
                    _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "externalReservationId")),
                    _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "locationId")),
                    AllatroLockType.valueOf(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "lockType"))));
        } finally {
            // The cursor is closed and the pooled query returned even when reading throws.
            _cursor.close();
            _statement.release();
        }
    }

    public void deleteById(String reservationId) {
        execute(__preparedStmtOfDeleteById, reservationId);
    }

    public void clear() {
        // Passing null skips binding, which fits this statement because it has no placeholder.
        execute(__preparedStmtOfClear, null);
    }

    private void execute(SharedSQLiteStatement statement, String arg) {
        this.__db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released in finally after it ends,
        // so it is returned even if the update fails.
        SupportSQLiteStatement _stmt = statement.acquire();
        if (arg != null) {
            _stmt.bindString(1, arg);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            statement.release(_stmt);
        }
    }
}
