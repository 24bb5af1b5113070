/*
 * Persists byte records in an SQLite table keyed by a text id, serving the Storage interface for
 * one configured table while also exposing helpers that take any table name. Each data method
 * takes the shared lock and opens the single writable connection lazily. It runs one statement
 * and, on any exception, closes the connection so the next call reopens it. The open callbacks
 * never create tables, so callers check tableExists and run createTable before using a table.
 * Writes behave as an upsert: an UPDATE first, then an INSERT when no row changed.
 */
package com.telmerex.mobile.sdk.storage2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.FileIdException;

import java.util.ArrayList;
import java.util.List;

/**
 * The Storage methods always address the table given to the constructor and use each FileId's hex
 * name as the row id.
 */
public class DatabaseStorage extends SQLiteOpenHelper implements Storage {

    /**
     * Guards database and every statement run on it; insertRecord re-enters it from updateRecord,
     * which works because Java monitors are reentrant.
     */
    private final Object lock = new Object();

    /**
     * Null until openDatabase succeeds and again after closeDatabase; queryTable refuses to run
     * while it is null.
     */
    private SQLiteDatabase database = null;

    private String tableName;

    public DatabaseStorage(Context context, String databaseName, int version, String tableName) {
        super(context, databaseName, null, version);
        this.tableName = tableName;
    }

    /**
     * Both arguments are ignored; the connection is only opened early, so a failure to open is
     * reported here instead of on the first read.
     */
    @Override
    public void initialize(String name, Context context) throws StorageException {
        // early open of database
        openDatabase();
    }

    @Override
    public List<String> listIds() throws StorageException {
        return readColumn(tableName, "id");
    }


    @Override
    public byte[] readRecord(FileId id) throws StorageException {
        // A FileId that cannot produce its hex name is reported as a StorageException, as in write
        // and delete below.
        try {
            return readRecord(tableName, id.toHexName());
        }
        catch (FileIdException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public void writeRecord(FileId id, byte[] value) throws StorageException {
        try {
            updateRecord(tableName, id.toHexName(), value);
        }
        catch (FileIdException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public void deleteRecord(FileId id) throws StorageException {
        try {
            deleteRecord(tableName, id.toHexName());
        }
        catch (FileIdException e) {
            throw new StorageException(e);
        }
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tables are not managed here
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // tables are not managed here
    }

    /**
     * Reuses an open connection; getWritableDatabase may create the database file, which runs the
     * empty onCreate.
     */
    private void openDatabase() throws StorageException {
        if (database == null) {
            database = getWritableDatabase();
            if (database == null) {
                throw new StorageException("Unable to open database");
            }
        }
    }

    /**
     * Called after a failed statement so the next openDatabase starts a fresh connection; a no-op
     * when nothing is open.
     */
    private void closeDatabase() {
        if (database == null) {
            return;
        }
        database.close();
        database = null;
    }

    /**
     * Looks tableName up in sqlite_master as a bound argument; true when at least one entry
     * matches.
     */
    public boolean tableExists(String tableName) throws DatabaseException {
        synchronized (lock) {
            boolean result = false;
            Cursor c = null;
            try {
                openDatabase();

                String statement = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                c = database.rawQuery(statement, new String[]{tableName});

                if (c != null) {
                    if (c.getCount() > 0) {
                        result = true;
                    }
                }
            }
            catch (Exception ex) {
                closeDatabase();
                throw new DatabaseException("error while check database", ex);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
            return result;
        }
    }

    /**
     * Creates the fixed layout: text primary key id, two integer and two blob columns that no
     * method here uses, and the record blob. It fails if the table already exists.
     */
    void createTable(String tableName) throws DatabaseException {
        synchronized (lock) {
            SQLiteStatement stmt = null;
            try {
                openDatabase();

                String sql = "CREATE TABLE '" + tableName + "' (" +
                    "id TEXT PRIMARY KEY, " +
                    "val0 INTEGER DEFAULT 0, " +
                    "val1 INTEGER DEFAULT 0, " +
                    "val2 BLOB, " +
                    "val3 BLOB , " +
                    "record BLOB" +
                    ")";
                stmt = database.compileStatement(sql);
                stmt.execute();
            }
            catch (Exception ex) {
                closeDatabase();
                throw new DatabaseException("error while create database table", ex);
            }
            finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Returns the record blob of the row with this id, or null when no row matches. Every failure
     * is rethrown as a StorageException with a fixed message.
     */
    byte[] readRecord(String tableName, String id) throws StorageException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                openDatabase();

                cursor = queryTable(tableName, id, new String[]{"record"});

                int count = cursor.getCount();
                // Thrown inside the try, so the catch below closes the connection and replaces it
                // with the generic exception.
                if (count > 1) {
                    throw new StorageException("Error while loading record, more found as expected, count:" + count);
                }
                if (count == 1) {
                    cursor.moveToFirst();
                    return cursor.getBlob(cursor.getColumnIndex("record"));
                }
            }
            catch (Exception ex) {
                closeDatabase();
                throw new StorageException("Error while loading record");
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    /**
     * Collects column name from every row in cursor order. Only the id column is queried, so name
     * must be id for getColumnIndex to find it.
     */
    List<String> readColumn(String tableName, String name) throws StorageException {
        synchronized (lock) {
            List<String> result = new ArrayList<>();

            Cursor cursor = null;
            try {
                openDatabase();

                cursor = queryTable(tableName, null, new String[]{"id"});
                int count = cursor.getCount();
                if (count <= 0) {
                    return result;
                }

                int index = cursor.getColumnIndex(name);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String key = cursor.getString(index);
                    result.add(key);
                    cursor.moveToNext();
                }
            }
            catch (Exception ex) {
                closeDatabase();
                throw new StorageException("Error while loading records", ex);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }
    }

    /**
     * Replaces the record of an existing row; when the UPDATE changes 0 rows, a new row is
     * inserted with the other columns at their defaults. Example: the first write of an id updates
     * 0 rows and inserts, the second updates 1 and stops.
     */
    void updateRecord(String tableName, String id, byte[] record) throws StorageException {
        synchronized (lock) {
            try {
                openDatabase();

                String sql = "UPDATE '" + tableName + "' SET record=? WHERE id=?";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindBlob(1, record);
                statement.bindString(2, id);

                int count = statement.executeUpdateDelete();
                if (count <= 0) {
                    // Runs while this thread still holds lock; an insert failure arrives here
                    // already wrapped and is wrapped again below.
                    insertRecord(tableName, id, record);
                }
            }
            catch (Exception ex) {
                closeDatabase();
                throw new StorageException("Error while updating data", ex);
            }
        }
    }

    /**
     * Sets only id and record; a duplicate id violates the primary key and ends in the catch.
     */
    private void insertRecord(String tableName, String id, byte[] record) throws StorageException {
        synchronized (lock) {
            try {
                openDatabase();

                String sql = "INSERT INTO '" + tableName + "' (id, record) VALUES(?, ?)";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindString(1, id);
                statement.bindBlob(2, record);

                long index = statement.executeInsert();
                // executeInsert returns -1 when no row was added.
                if (index == -1) {
                    throw new DatabaseException("Error while inserting data");
                }
            }
            catch (Exception ex) {
                closeDatabase();
                throw new StorageException("Error while inserting data", ex);
            }
        }
    }

    /**
     * Deleting an id with no row counts as a failure and closes the connection like any other
     * error.
     */
    private void deleteRecord(String tableName, String id) throws StorageException {
        synchronized (lock) {
            try {
                openDatabase();

                String sql = "DELETE FROM '" + tableName + "' WHERE id=?";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindString(1, id);

                int count = statement.executeUpdateDelete();
                if (count <= 0) {
                    throw new DatabaseException("Error while deleting data");
                }
            }
            catch (Exception ex) {
                closeDatabase();
                throw new StorageException("Error while deleting data", ex);
            }
        }
    }

    /**
     * Filters to one id when id is non-null, quoting it as an SQL string literal through
     * appendWhereEscapeString. Both callers invoke it inside lock after openDatabase.
     */
    private Cursor queryTable(String tableName, String id, String[] columns) throws StorageException {
        if (database == null) {
            throw new StorageException("Unable to open database");
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableName);
        if (id != null) {
            builder.appendWhere("id=");
            builder.appendWhereEscapeString(id);
        }
        return builder.query(database, columns, null, null, null, null, null);
    }
}
