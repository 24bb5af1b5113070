/*
 * Stores and looks up KeyEntity rows in a Room table named KeyEntity, each row pairing a
 * reservation id with a key id. Writes go through adapters or shared prepared statements that the
 * constructor builds once. Each write runs in its own transaction, which commits only if the
 * statement completes. Lookups by reservation id use SQL LIKE, while the entity-delete path
 * matches with equality. The existence query is exposed as a Flowable that Room re-runs whenever
 * the KeyEntity table changes.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class KeyDao_Impl implements KeyDao {
    // Database that every statement and transaction here runs against; it also backs the shared
    // statements.
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<KeyEntity> __insertionAdapterOfKeyEntity;
    private final EntityDeletionOrUpdateAdapter<KeyEntity> __deletionAdapterOfKeyEntity;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByReservationId;
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public KeyDao_Impl(RoomDatabase db) {
        this.__db = db;
        // INSERT OR REPLACE means a row that collides with an existing one on a unique key
        // replaces it instead of failing. Null ids are bound as SQL NULL rather than skipped.
        this.__insertionAdapterOfKeyEntity = new EntityInsertionAdapter<KeyEntity>(db) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `KeyEntity` (`reservationId`,`keyId`) VALUES (?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, KeyEntity value) {
                if (value.getReservationId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getReservationId());
                }

                if (value.getKeyId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getKeyId());
                }

            }
        };
        // Deletes match the entity's reservationId exactly, so only that column of each passed
        // entity matters.
        this.__deletionAdapterOfKeyEntity = new EntityDeletionOrUpdateAdapter<KeyEntity>(db) {
            public String createQuery() {
                return "DELETE FROM `KeyEntity` WHERE `reservationId` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, KeyEntity value) {
                if (value.getReservationId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getReservationId());
                }

            }
        };
        // Unlike the entity delete, this matches with LIKE, so '%' or '_' in the argument act as
        // wildcards, and under SQLite's default ASCII letters compare case-insensitively.
        this.__preparedStmtOfDeleteByReservationId = new SharedSQLiteStatement(db) {
            public String createQuery() {
                String _query = "DELETE FROM KeyEntity WHERE reservationId LIKE ?";
                return _query;
            }
        };
        // Removes every row and has no arguments to bind.
        this.__preparedStmtOfClear = new SharedSQLiteStatement(db) {
            public String createQuery() {
                String _query = "DELETE FROM KeyEntity";
                return _query;
            }
        };
    }

    // All given keys go in one transaction. If any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back the whole batch. An empty array commits an empty
    // transaction.
    public void insertAll(KeyEntity... keys) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            this.__insertionAdapterOfKeyEntity.insert(keys);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    // handleMultiple runs the delete once per entity. An entity with no matching row is ignored,
    // and an exception rolls back the whole batch.
    public void delete(KeyEntity... keys) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            this.__deletionAdapterOfKeyEntity.handleMultiple(keys);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    public void deleteByReservationId(String reservationId) {
        this.__db.assertNotSuspendingTransaction();
        // The shared statement is acquired and bound before the transaction opens and released in
        // finally, so it goes back for reuse even when the delete throws.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByReservationId.acquire();
        if (reservationId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, reservationId);
        }

        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteByReservationId.release(_stmt);
        }

    }

    public void clear() {
        this.__db.assertNotSuspendingTransaction();
        // Same acquire, execute, release pattern as deleteByReservationId, with nothing to bind.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClear.release(_stmt);
        }

    }

    @Override
    public KeyEntity findByReservationId(String reservationId) {
        // LIMIT 1 returns only the first LIKE match, so a pattern that matches several rows yields
        // one of them in no defined order. No match yields null.
        final String _sql = "SELECT * FROM KeyEntity WHERE reservationId LIKE ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (reservationId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, reservationId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name, so a result missing either column throws here instead
            // of reading the wrong field.
            final int _cursorIndexOfReservationId = CursorUtil.getColumnIndexOrThrow(_cursor, "reservationId");
            final int _cursorIndexOfKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyId");
            final KeyEntity _result;
            if (_cursor.moveToFirst()) {
                final String _tmpReservationId;
                _tmpReservationId = _cursor.getString(_cursorIndexOfReservationId);
                final String _tmpKeyId;
                _tmpKeyId = _cursor.getString(_cursorIndexOfKeyId);
                _result = new KeyEntity(_tmpReservationId,_tmpKeyId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Flowable<Boolean> hasEntityForReservationId(String reservationId) {
        // EXISTS always yields one row holding 0 or 1, so in practice the result is false or true
        // and the null branches below are not reached.
        final String _sql = "SELECT EXISTS(SELECT 1 FROM KeyEntity WHERE reservationId LIKE ?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (reservationId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, reservationId);
        }
        // Room re-runs the callable each time the KeyEntity table is invalidated, so subscribers
        // get a fresh value after each write here. The one bound statement serves every run.
        return RxRoom.createFlowable(__db, false, new String[]{"KeyEntity"}, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Boolean _result;
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp == null ? null : _tmp != 0;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The query statement goes back to Room's pool only when this callable is garbage
            // collected, because every re-run of the Flowable still needs it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
