/*
 * Stores byte records keyed by a text id in SQLite tables whose names the caller passes in. Tables
 * are created, checked and dropped on demand rather than in onCreate. Each public method takes the
 * shared lock and opens the database through ensureOpen. It then works through the private helpers
 * and closes the database again in its finally block, so db is non-null only while a call holds
 * the lock. The private helpers expect ensureOpen to have run already and fail when db is null,
 * and any failure surfaces as a DatabaseException built with the general error code.
 */
package com.telmerex.mobile.sdk.wallet.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.internal.ErrorFactory;
import com.telmerex.mobile.sdk.file.SdkError;

import java.util.ArrayList;

public class TableDatabase extends SQLiteOpenHelper
{
    private String name;
    private int version;
    /**
     * Open handle, set by ensureOpen and reset to null by closeDatabase; it is only touched while
     * lock is held.
     */
    private SQLiteDatabase db = null;
    /**
     * Serialises the public operations so one call's closeDatabase cannot close the handle another
     * call is still using.
     */
    private final Object lock = new Object();
    private Context context;

    public TableDatabase(Context context, String name, int version)
    {
        super(context, name, null, version);

        this.name = name;
        this.version = version;
        this.context = context;
    }

    /**
     * Empty: no schema is fixed when the file is created, and tables appear only when createTable
     * is called.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    /**
     * Empty, so a version change leaves existing tables and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Drops the named table, with the name quoted into the SQL text; dropping a table that does
     * not exist makes SQLite fail, and that surfaces as a DatabaseException without the underlying
     * cause attached.
     */
    public void dropTable(String tablename) throws DatabaseException
    {
        synchronized (lock)
        {
            try
            {
                ensureOpen();

                String SQL = "DROP TABLE '" + tablename + "'";

                db.compileStatement(SQL).execute();
            }
            catch (Exception ex)
            {
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                throw new DatabaseException(sdkError);
            }
            finally
            {
                closeDatabase();
            }
        }
    }

    /**
     * Acts as an upsert: updateRecord changes the row with this id if one exists and otherwise
     * inserts it, so writing id IV twice leaves one row holding the second value.
     */
    public void writeRecord(String table, String id, byte[] data) throws DatabaseException
    {
        synchronized (lock)
        {
            try
            {
                ensureOpen();

                updateRecord(table, id, data);
            }
            catch (Exception e)
            {
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(sdkError);
            }
            finally
            {
                closeDatabase();
            }
        }
    }

    /**
     * Returns the record blob for the id, or null when no row matches; more than one match is an
     * error, and the DatabaseException raised for it is caught by this method's own catch block
     * and rethrown with the first one as cause.
     */
    public byte[] readRecord(String table, String id) throws DatabaseException
    {
        synchronized (lock)
        {
            Cursor cursor = null;

            try
            {
                ensureOpen();

                cursor = queryRecord(table, id);

                final int count = cursor.getCount();
                if (count > 1)
                {
                    SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while loading record, more found as expected, count:" + count);
                    throw new DatabaseException(sdkError);
                }

                if (count == 1)
                {
                    cursor.moveToFirst();
                    // The return value is taken here, before the finally block closes the cursor
                    // and the database.
                    return cursor.getBlob(cursor.getColumnIndex("record"));
                }
            }
            catch (Exception e)
            {
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(sdkError);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }

                closeDatabase();
            }

            // Reached only when the query matched no row.
            return null;
        }
    }

    /**
     * Returns the record column of every row, in the descending id order queryRecord applies; an
     * empty table gives an empty list, so this method returns a list or throws but never returns
     * null.
     */
    public ArrayList<byte[]> readAllRecords(String table) throws DatabaseException
    {
        synchronized (lock)
        {
            Cursor cursor = null;
            ArrayList<byte[]> list = new ArrayList<byte[]>();

            try
            {
                ensureOpen();

                cursor = queryRecord(table, null);

                if(cursor.getCount() <= 0)
                {
                    // The finally block still runs on this early return, closing the cursor and
                    // the database.
                    return list;
                }

                // The cursor holds only the record column, so its index is looked up once before
                // the loop.
                final int columnIndex = cursor.getColumnIndex("record");
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    list.add(cursor.getBlob(columnIndex));
                    cursor.moveToNext();
                }
            }
            catch (Exception e)
            {
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(sdkError);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }

                closeDatabase();
            }

            return list;
        }
    }

    public void deleteRecord(String table, String id) throws DatabaseException
    {
        synchronized (lock)
        {
            try
            {
                ensureOpen();
                deleteRow(table, id);
            }
            catch (Exception e)
            {
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(sdkError);
            }
            finally
            {
                closeDatabase();
            }
        }
    }

    /**
     * Looks the name up in sqlite_master, binding it as a parameter instead of placing it in the
     * SQL text.
     */
    public boolean tableExists(String table) throws DatabaseException
    {
        synchronized (lock)
        {
            Cursor cursor = null;

            try
            {
                ensureOpen();

                // DISTINCT collapses the table and any index rows sharing the same tbl_name into
                // one row, so any row at all means the table exists.
                String SQL = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

                cursor = db.rawQuery(SQL, new String[]{ String.valueOf(table) });

                if (cursor == null)
                {
                    return false;
                }

                if (cursor.getCount() > 0)
                {
                    return true;
                }
            }
            catch (Exception e)
            {
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
                throw new DatabaseException(sdkError);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }

                closeDatabase();
            }

            return false;
        }
    }

    /**
     * Creates a table with id as primary key, val0 and val1 defaulting to 0, val2, val3 and
     * record; only id and record are read or written here. A table that already exists makes
     * CREATE TABLE fail and raises DatabaseException.
     */
    public void createTable(String table) throws DatabaseException
    {
        synchronized (lock)
        {
            try
            {
                ensureOpen();

                String SQL = "CREATE TABLE '" + table + "' (id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)";

                db.compileStatement(SQL).execute();
            }
            catch (Exception ex)
            {
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", ex);
                throw new DatabaseException(sdkError);
            }
            finally
            {
                closeDatabase();
            }
        }
    }

    /**
     * Opens the writable database lazily and reuses the handle while it is open; a null result is
     * turned into a DatabaseException.
     */
    private void ensureOpen() throws DatabaseException
    {
        if (null == db)
        {
            db = getWritableDatabase();

            if (null == db)
            {
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database");
                throw new DatabaseException(sdkError);
            }
        }
    }

    /**
     * Resets db to null after closing so the next ensureOpen opens a fresh handle; it does nothing
     * when nothing is open.
     */
    private void closeDatabase()
    {
        if (null == db)
            return;

        db.close();
        db = null;
    }

    /**
     * Builds a SELECT of the record column, filtered to one id when id is non-null and ordered by
     * id descending; for id IV the filter becomes id='IV', with quotes escaped by
     * appendWhereEscapeString. The caller owns the returned cursor and must close it.
     */
    private Cursor queryRecord(String table, String id) throws DatabaseException
    {

        Cursor result = null;

        if (db == null)
        {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database");

            throw new DatabaseException(sdkError);
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);

        if (id != null)
        {
            qb.appendWhere("id=");
            qb.appendWhereEscapeString(id);
        }

        final String columns[] = new String[]{"record"};
        result = qb.query(db, columns, null, null, null, null, "id DESC");

        return result;
    }

    /**
     * Inserts a row with only id and record set, leaving the other columns at their defaults; a -1
     * from executeInsert or a thrown error, such as a duplicate id hitting the primary key, leaves
     * as a DatabaseException without cause.
     */
    private void insertRecord(String table, String id, byte[] data) throws DatabaseException
    {
        if (db == null)
        {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database");

            throw new DatabaseException(sdkError);
        }

        try
        {
            String SQL = "INSERT INTO '" + table + "' (id, record) VALUES(?, ?)";

            SQLiteStatement statement = db.compileStatement(SQL);
            statement.bindString(1, id);
            statement.bindBlob(2, data);

            if (statement.executeInsert() == -1)
            {
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while inserting data");

                throw new DatabaseException(sdkError);
            }
        }
        catch (Exception e)
        {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");

            throw new DatabaseException(sdkError);
        }
    }

    /**
     * Sets record for the row with this id; executeUpdateDelete returns the number of changed
     * rows, so for an unknown id it gives 0 and the data goes to insertRecord instead. Errors from
     * either step are rethrown without cause.
     */
    private void updateRecord(String table, String id, byte[] data) throws DatabaseException
    {
        if (db == null)
        {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database");

            throw new DatabaseException(sdkError);
        }

        try
        {
            String SQL = "UPDATE '" + table + "' SET record=? WHERE id=?";

            SQLiteStatement statement = db.compileStatement(SQL);

            statement.bindBlob(1, data);
            statement.bindString(2, id);

            // No existing row was changed, so insert a new one
            if ((statement.executeUpdateDelete() <= 0))
            {
                insertRecord(table, id, data);
            }
        }
        catch (Exception e)
        {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");

            throw new DatabaseException(sdkError);
        }
    }

    /**
     * Deletes the row with this id and treats zero deleted rows as an error, so removing an id
     * that is not stored throws DatabaseException.
     */
    private void deleteRow(String table, String id) throws DatabaseException
    {
        if (db == null)
        {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database");

            throw new DatabaseException(sdkError);
        }

        try
        {
            String SQL = "DELETE FROM '" + table + "' WHERE id=?";

            SQLiteStatement statement = db.compileStatement(SQL);
            statement.bindString(1, id);

            if (statement.executeUpdateDelete() <= 0)
            {
                SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while removing data");

                throw new DatabaseException(sdkError);
            }
        }
        catch (Exception e)
        {
            SdkError sdkError = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");

            throw new DatabaseException(sdkError);
        }
    }
}
