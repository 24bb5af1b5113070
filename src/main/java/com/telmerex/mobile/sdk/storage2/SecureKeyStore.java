/*
 * Wraps a SQLite-backed Storage with AES encryption and moves records from a file-backed Storage
 * into it. initialize must run first: it sets up two AesCipher instances and both storages, then
 * verifyStore. verifyStore creates and fills a key table or reloads its stored key data into the
 * ciphers, and checks each cipher against a stored token. Record data goes through the secondary
 * cipher, while the primary cipher protects the key table's token and seed. restoreRecords copies
 * file records into the database and deletes a file once its record is written.
 */
package com.telmerex.mobile.sdk.storage2;

import android.content.Context;

import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.plugin.BinaryCodec;
import com.telmerex.mobile.sdk.plugin.RecordRepository;
import com.telmerex.mobile.sdk.plugin.StoredRecord;
import com.telmerex.mobile.sdk.storage.file.EnvelopeException;
import com.telmerex.mobile.sdk.storage.file.FileObject;
import com.telmerex.mobile.sdk.aescipher.AesCipher;

import java.util.List;

public class SecureKeyStore {

    /**
     * Same object as dbStorage, kept with its concrete type for the table methods that Storage
     * lacks.
     */
    private DatabaseStorage database = null;

    private AesCipher primaryCipher;
    private AesCipher secondaryCipher;

    private Storage dbStorage;
    private Storage fileStorage;

    /**
     * Never reassigned here, so record data always passes through secondaryCipher.
     */
    private boolean encrypted = true;

    private Context context;
    /**
     * Created by restoreRecords only when files exist; null otherwise.
     */
    private RecordRepository repository;

    public SecureKeyStore(Context context) {
        this.context = context;
        this.repository = null;
    }

    /**
     * Ciphers get initCiphers first; their keys are set later in loadKeys. A failed verifyStore is
     * retried once: after a first pass creates the key table, the second only reloads it.
     */
    public void initialize() throws DatabaseException {
        primaryCipher = new AesCipher(context);
        primaryCipher.initCiphers();

        secondaryCipher = new AesCipher(context);
        secondaryCipher.initCiphers();

        fileStorage = new FileStorage();
        fileStorage.initialize("telmerex", context);

        dbStorage = new DatabaseStorage(context, "FHEH", 1, "XUVNB");
        database = (DatabaseStorage) dbStorage;

        if (!verifyStore()) {
            // one more try
            if (!verifyStore()) {
                throw new DatabaseException("Database not readable..abort");
            }
        }
    }

    /**
     * An empty file folder returns without creating the repository. Per-entry failures caught in
     * restoreEntry do not stop the loop.
     */
    public void restoreRecords() throws DatabaseException {
        try {
            List<String> ids = fileStorage.listIds();
            if (ids.size() == 0) {
                // nothing to do
                return;
            }

            repository = new RecordRepository(context);
            restoreEntries(ids);
        }
        catch (Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    public List<String> listIds() throws DatabaseException {
        try {
            // delegate
            return dbStorage.listIds();
        }
        catch (Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * Decrypts with the same cipher writeRecord encrypts with; any failure is rethrown as
     * DatabaseException.
     */
    public byte[] readRecord(FileId id) throws DatabaseException {
        try {
            // delegate
            byte[] temp = dbStorage.readRecord(id);
            if (encrypted) {
                // decrypt
                return secondaryCipher.decrypt(temp);
            }
            return temp;
        }
        catch (Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    public void writeRecord(FileId id, byte[] value) throws DatabaseException {
        try {
            if (encrypted) {
                byte[] temp = secondaryCipher.encrypt(value);

                // delegate
                dbStorage.writeRecord(id, temp);
            }
            else {
                dbStorage.writeRecord(id, value);
            }
        }
        catch (Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    public void deleteRecord(FileId id) throws DatabaseException {
        try {
            // delegate
            dbStorage.deleteRecord(id);
        }
        catch (Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    //---------------------------------------------------------------------------------------------


    private boolean verifyStore() throws DatabaseException {


        // A missing key table means a first run: it is created and filled by initStore, which
        // loads the keys itself; otherwise only loadKeys runs.
        if (!database.tableExists("ROURI")) {
            database.createTable("ROURI");
            initStore();
        }
        else {
            loadKeys();
        }

        // Each token is decrypted with its own cipher; a mismatch returns false so initialize can
        // retry.
        String token = getToken();
        if (!token.equals("SIPFU")) {
            return false;
        }
        String secondaryToken = getSecondaryToken();
        if (!secondaryToken.equals("LTOZB")) {
            return false;
        }

        // The record table is created only after both tokens match.
        if (!database.tableExists("XUVNB")) {
            database.createTable("XUVNB");
        }
        return true;
    }

    private void initStore() throws DatabaseException {
        // Order matters: IVs and key data must be stored before loadKeys reads them, and loadKeys
        // must run before the tokens and seeds are encrypted.
        setIv(primaryCipher.randomBytes(16));
        storeSalt(0x01);
        setData(primaryCipher.randomBytes(16));

        setSecondaryIv(secondaryCipher.randomBytes(16));
        storeNonce(0x01);
        setSecondaryData(secondaryCipher.randomBytes(16));

        loadKeys();

        setToken("SIPFU");
        storeSeed(0x01);

        setSecondaryToken("LTOZB");
        storeSecondarySeed(0x01);
    }

    /**
     * Each key is the stored key data XORed with a constant mask, paired with the stored IV.
     * Exceptions are swallowed, so a missing entry leaves the cipher unchanged and only the later
     * token check notices.
     */
    private void loadKeys() {
        try {
            byte[] key = mixBytes(getData(), KeyConstants.PRIMARY_MASK);

            primaryCipher.setKeyAndIv(getIv(), key);

            byte[] iv = KeyConstants.IV;

            key = mixBytes(getSecondaryData(), KeyConstants.SECONDARY_MASK);

            secondaryCipher.setKeyAndIv(getSecondaryIv(), key);

            iv = KeyConstants.IV;
        }
        catch (Exception ignore) {
            // ignore
        }
    }

    /**
     * Changes data in place and returns it; both arrays must be 16 bytes, otherwise an empty array
     * is returned and data is untouched. Running it again with the same mask restores the input,
     * since each XOR undoes itself.
     */
    private byte[] mixBytes(byte[] data, byte[] mix) {

        if (data.length != mix.length) {
            return new byte[0];
        }
        if (data.length != 16) {
            return new byte[0];
        }

        data[13] ^= mix[6];
        data[7] ^= mix[11];
        data[10] ^= mix[9];
        data[6] ^= mix[7];
        data[4] ^= mix[9];
        data[14] ^= mix[5];
        data[14] ^= mix[5];
        data[14] ^= mix[11];
        data[11] ^= mix[14];
        data[15] ^= mix[10];
        data[2] ^= mix[15];
        data[9] ^= mix[0];
        data[9] ^= mix[4];
        data[4] ^= mix[2];
        data[14] ^= mix[1];
        data[10] ^= mix[5];

        return data;
    }

    /**
     * Key-table items are rows with fixed ids; a read returns null when the row is absent.
     */
    private byte[] getIv() throws DatabaseException {
        return database.readRecord("ROURI", "PGDEI");
    }

    /**
     * Null is refused; updateRecord inserts the row on first use.
     */
    private void setIv(byte[] iv) throws DatabaseException {
        if (iv == null) {
            throw new DatabaseException("IV must be set");
        }
        database.updateRecord("ROURI", "PGDEI", iv);
    }

    /**
     * Stores BinaryCodec's encoding of index, encrypted with the primary cipher.
     */
    private void storeSeed(int index) throws DatabaseException {

        byte[] seed = randomBytes(index);
        byte[] temp = primaryCipher.encrypt(seed);

        database.updateRecord("ROURI", "XPOVP", temp);
    }


    private byte[] getData() throws DatabaseException {
        return database.readRecord("ROURI", "DBVTH");
    }

    private void setData(byte[] data) throws DatabaseException {
        if (data == null) {
            throw new DatabaseException("data must be set");
        }
        database.updateRecord("ROURI", "DBVTH", data);
    }

    private String getToken() throws DatabaseException {
        byte[] temp = database.readRecord("ROURI", "YTVCU");
        temp = primaryCipher.decrypt(temp);
        return decodeText(temp);
    }

    private void setToken(String token) throws DatabaseException {
        byte[] temp = encodeText(token);
        temp = primaryCipher.encrypt(temp);

        database.updateRecord("ROURI", "YTVCU", temp);
    }

    /**
     * Unlike the seed, stored unencrypted.
     */
    private void storeSalt(int index) throws DatabaseException {

        byte[] seed = randomBytes(index);

        database.updateRecord("ROURI", "LHBLY", seed);
    }

    private byte[] getSecondaryIv() throws DatabaseException {
        return database.readRecord("ROURI", "UADKL");
    }

    private void setSecondaryIv(byte[] iv) throws DatabaseException {
        if (iv == null) {
            throw new DatabaseException("IV must be set");
        }
        database.updateRecord("ROURI", "UADKL", iv);
    }

    /**
     * Same as storeSeed, with the secondary cipher and its own row.
     */
    private void storeSecondarySeed(int index) throws DatabaseException {

        byte[] seed = randomBytes(index);
        byte[] temp = secondaryCipher.encrypt(seed);

        database.updateRecord("ROURI", "LACQJ", temp);
    }

    private byte[] getSecondaryData() throws DatabaseException {
        return database.readRecord("ROURI", "ONANV");
    }

    private void setSecondaryData(byte[] data) throws DatabaseException {
        if (data == null) {
            throw new DatabaseException("data must be set");
        }
        database.updateRecord("ROURI", "ONANV", data);
    }

    private String getSecondaryToken() throws DatabaseException {
        byte[] temp = database.readRecord("ROURI", "YFYVS");
        temp = secondaryCipher.decrypt(temp);
        return decodeText(temp);
    }

    private void setSecondaryToken(String token) throws DatabaseException {
        byte[] temp = encodeText(token);
        temp = secondaryCipher.encrypt(temp);

        database.updateRecord("ROURI", "YFYVS", temp);
    }

    private void storeNonce(int index) throws DatabaseException {

        byte[] seed = randomBytes(index);

        database.updateRecord("ROURI", "FIJPS", seed);
    }

    private void restoreEntries(List<String> ids) {
        for (String id : ids) {
            restoreEntry(id);
        }
    }

    /**
     * Moves a file to the database only when it parses with file type 0. Returns false when the
     * lookup, read or parse fails or the type differs, and the file stays in place.
     */
    private boolean restoreEntry(String id) {
        FileId fileId;
        byte[] temp;

        try {
            StoredRecord record = repository.findRecord(id);
            if (record == null) {
                return false;
            }
            // The id comes from the repository record and is set into the parsed object before it
            // is written.
            fileId = new FileId(record.getId());

            // read from file
            temp = fileStorage.readRecord(fileId);
        }
        catch (Exception ex) {
            return false;
        }

        boolean result = true;

        try {
            // parse the stored file
            FileObject fileObject = FileObject.fromRawBytes(temp);
            if (fileObject.getFileType() != 0) {
                result = false;
            }
            else {
                // set correct fileId
                fileObject.setFileId(fileId);
                // write to db
                writeRecord(fileId, FileObject.toBytes(fileObject));
                // remove file
                fileStorage.deleteRecord(fileId);
            }
        }
        catch (EnvelopeException ex) {
            // move on..
            result = false;
        }
        catch (DatabaseException ignore) {
            // a failed write or delete is ignored
        }
        // Also true when the write or delete threw DatabaseException, so true does not prove the
        // file was moved.
        return result;
    }

    /**
     * Returns BinaryCodec.toBytes(size); callers here pass 1.
     */
    private byte[] randomBytes(int size) throws DatabaseException {
        try {
            return BinaryCodec.toBytes(size);
        }
        catch (Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * UTF-8 both ways, so a stored token decodes back to the same string.
     */
    private byte[] encodeText(String input) throws DatabaseException {
        try {
            return input.getBytes("UTF-8");
        }
        catch (Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    private String decodeText(byte[] input) throws DatabaseException {
        try {
            return new String(input, "UTF-8");
        }
        catch (Exception ex) {
            throw new DatabaseException(ex);
        }
    }

}
