/*
 * Keeps wallet data in a TableDatabase and passes stored values through a ValueCipher.
 * Configuration entries live in TABLE_CONFIG under fixed ids, applications in TABLE_CARDS and BLE
 * values in TABLE_BLE. Each read decrypts the stored bytes and, for strings and applications,
 * deserialises them. open must run first, because it creates the database and the cipher that the
 * other methods use; it also sets needsSetup from whether an IV record exists and, only when one
 * does, gives the cipher its key and IV. The storage-converted flag in TABLE_CONVERTED is written
 * and read without the cipher.
 */
package com.telmerex.mobile.sdk.wallet.store;

import android.content.Context;

import com.idconnect.params.WalletApplication;
import com.telmerex.mobile.sdk.core.crypto.CipherException;
import com.telmerex.mobile.sdk.core.storage.store.WalletStoreException;
import com.telmerex.mobile.sdk.core.crypto.ValueCipher;
import com.telmerex.mobile.sdk.internal.util.io.object.serialization.ObjectSerializer;
import com.telmerex.mobile.sdk.internal.util.io.object.serialization.SerializationException;
import com.telmerex.mobile.sdk.wallet.db.DatabaseException;
import com.telmerex.mobile.sdk.wallet.db.TableDatabase;

import java.util.ArrayList;
import java.util.List;

public class WalletStore {

    private TableDatabase database;
    /**
     * True until open finds a stored IV, and set back to true when a CipherException is raised in
     * open.
     */
    private boolean needsSetup;
    private ValueCipher cipher;
    /**
     * IV last read by refreshIv; open passes a fresh readIv result to setKey rather than this
     * field.
     */
    private byte[] iv;

    private Context context;
    private String databaseName;
    private int version;

    // Placeholder key material
    private final byte[] defaultKey = { 0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00 };

    public WalletStore(Context context, String databaseName, int version)
    {
        this.context = context;
        this.databaseName = databaseName;
        this.version = version;
        this.database = null;
        this.needsSetup = true;
    }

    /**
     * The order matters: the cipher is initialised before refreshIv, and setKey runs only when
     * refreshIv found an IV, so a store with no IV leaves the cipher without a key and
     * isSetupNeeded true. A CipherException raised here is absorbed and marks setup as needed,
     * while a WalletStoreException from reading the IV propagates.
     */
    public void open() throws WalletStoreException
    {
        try
        {
            database = new TableDatabase(context, databaseName, version);
            cipher = new ValueCipher(context);
            cipher.initialize();

            refreshIv();

            if(!this.needsSetup)
            {
                cipher.setKey(defaultKey, readIv());
            }
        }
        catch (CipherException e)
        {
            this.needsSetup = true;
        }

    }

    public boolean isSetupNeeded()
    {
        return this.needsSetup;
    }

    public void dropTable(String tablename) throws WalletStoreException
    {
        try
        {
            database.dropTable(tablename);
        }
        catch (DatabaseException ex)
        {
            throw new WalletStoreException(ex);
        }
    }

    /**
     * Returns the IV bytes exactly as stored, without passing them through the cipher, or null
     * when no IV row exists.
     */
    public byte[] readIv() throws WalletStoreException
    {
        try
        {
            return database.readRecord("TABLE_CONFIG", "IV");
        }
        catch (DatabaseException e)
        {
            throw new WalletStoreException(e);
        }
    }

    /**
     * Each record is decrypted and then read with WalletApplication.deserialise; if that throws or
     * gives null, ObjectSerializer is tried instead. A record that neither can read is added to
     * the list as null, while a decrypt failure stops the whole load with WalletStoreException.
     */
    public List<WalletApplication> loadApplications() throws WalletStoreException
    {
        try
        {
            List<WalletApplication> wallets = new ArrayList<>();

            ArrayList<byte[]> data = database.readAllRecords("TABLE_CARDS");

            if(data == null)
            {
                return null;
            }

            for (byte[] encryptedDataItem : data)
            {
                byte[] dataItem = cipher.decrypt(encryptedDataItem);

                WalletApplication wallet = null;

                try
                {
                    wallet = WalletApplication.deserialise(dataItem);
                }
                catch (Exception e)
                {
                    if(e.getMessage() != null)
                    {
                        e.getMessage();
                    }
                }

                // Fall back to the object serializer format
                if(wallet == null)
                {
                    try
                    {

                        wallet = (WalletApplication) ObjectSerializer.deserialize(dataItem);
                    }
                    catch (SerializationException ex)
                    {
                    }
                }
                wallets.add(wallet);
            }

            return wallets;
        }
        catch (DatabaseException e)
        {
            throw new WalletStoreException(e);
        }
        catch (CipherException e)
        {
            throw new WalletStoreException(e);
        }
        catch (Exception ex)
        {
            throw new WalletStoreException(ex);
        }
    }

    public boolean isKeyRegistered() throws WalletStoreException
    {
        try
        {
            byte[] encryptedDataItem = database.readRecord("TABLE_CONFIG", "KEY_REGISTERED");

            byte[] dataItem = cipher.decrypt(encryptedDataItem);

            // False when the decrypted value is null or its first byte is 0x00; an empty decrypted
            // array raises an index error, which is rethrown as WalletStoreException.
            return (dataItem == null || dataItem[0] == (byte)0x00) ? false : true;
        }
        catch (Exception e)
        {
            throw new WalletStoreException(e);
        }
    }

    public byte[] readDeviceId() throws WalletStoreException
    {
        try
        {
            byte[] encryptedDataItem = database.readRecord("TABLE_CONFIG", "KEY_DEVICEID");

            byte[] dataItem = cipher.decrypt(encryptedDataItem);

            return dataItem;
        }
        catch (Exception e)
        {
            throw new WalletStoreException(e);
        }
    }

    public String readGcmToken() throws WalletStoreException
    {
        try
        {
            byte[] encryptedDataItem = database.readRecord("TABLE_CONFIG", "GCM_TOKEN");

            byte[] dataItem = cipher.decrypt(encryptedDataItem);

            return (String) ObjectSerializer.deserialize(dataItem);
        }
        catch (Exception e)
        {
            throw new WalletStoreException(e);
        }
    }

    public String readWalletInstanceId() throws WalletStoreException
    {
        try
        {
            byte[] encryptedDataItem = database.readRecord("TABLE_CONFIG", "KEY_WALLET_INSTANCE_ID");

            byte[] dataItem = cipher.decrypt(encryptedDataItem);

            // A null decrypted value is returned as null without going through ObjectSerializer.
            return dataItem != null ? (String) ObjectSerializer.deserialize(dataItem) : null;
        }
        catch (Exception e)
        {
            throw new WalletStoreException(e);
        }
    }

    public String readBleValue(String key) throws WalletStoreException
    {
        try
        {
            byte[] encryptedDataItem = database.readRecord("TABLE_BLE", key);

            byte[] dataItem = cipher.decrypt(encryptedDataItem);

            return dataItem != null ? (String) ObjectSerializer.deserialize(dataItem) : null;
        }
        catch (Exception e)
        {
            throw new WalletStoreException(e);
        }
    }

    /**
     * Writes a one-byte flag, 0x01 for converted and 0x02 for not converted, which keeps both
     * apart from the 0x00 that readStorageConvertedFlag returns when nothing is stored.
     */
    public void setStorageConverted(boolean converted) throws WalletStoreException
    {
        try
        {
            database.createTable("TABLE_CONVERTED");

            byte[] stateByte = new byte[1];

            if(converted)
            {
                stateByte[0] = 0x01;
            }
            else
            {
                stateByte[0] = 0x02;
            }

            database.writeRecord("TABLE_CONVERTED", "KEY_STORAGE_CONVERTED", stateByte);
        }
        catch (Exception e)
        {
            throw new WalletStoreException(e);
        }
    }

    /**
     * Never throws: a missing row, an empty value or any error gives 0x00, and otherwise the first
     * stored byte is returned, for example 0x01 after setStorageConverted(true).
     */
    public byte readStorageConvertedFlag()
    {

        try
        {
            byte[] data = database.readRecord("TABLE_CONVERTED", "KEY_STORAGE_CONVERTED");

            if(data == null)
            {
                return 0x00;
            }

            if(data.length <= 0)
            {
                return 0x00;
            }

            return data[0];
        }
        catch (Exception e)
        {
            return 0x00;
        }
    }

    /**
     * Stores the IV in iv and sets needsSetup to whether it is absent; if readIv fails, the error
     * is rethrown as WalletStoreException and needsSetup keeps its previous value.
     */
    private void refreshIv() throws WalletStoreException
    {
        try
        {
            iv = readIv();

            if (iv == null)
            {
                this.needsSetup = true;
            }
            else
            {
                this.needsSetup = false;
            }
        }
        catch (Exception e)
        {
            throw new WalletStoreException(e);
        }
    }
}
