/*
 * Keeps FileObject records in a SecureKeyStore keyed by FileId and caches the one most recently
 * loaded. Every per-file query goes through loadFileObject, which returns the cached object when
 * the id matches and otherwise reads the record and decodes it with FileObject.fromBytes,
 * replacing the cache. Writes go back to the store as FileObject.toBytes output. After a write the
 * cache is reloaded (saveFile) or dropped (writeData, deleteFile). init opens the store and
 * restores its records, which the other calls then read.
 */
package com.telmerex.mobile.sdk.storage.file;

import android.content.Context;

import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.plugin.BinaryCodec;
import com.telmerex.mobile.sdk.storage2.DatabaseException;
import com.telmerex.mobile.sdk.storage2.SecureKeyStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * File manager is the manager of the stored data files.
 * 
 */
public final class FileObjectManager{

    private Context context;
    private SecureKeyStore fileStore;
    /**
     * Holds at most one decoded record, matched against requests by FileId.equals.
     */
    private FileObject cachedFile;
    
    /**
     * Creates the store but does not open it; that is left to init.
     */
    public FileObjectManager(Context context) {
        this.context = context;
        this.fileStore = new SecureKeyStore(this.context);
    }

    public void init() throws StorageInitException {
        try {
            // open database
            fileStore.initialize();
            // read stored ids
            fileStore.restoreRecords();
        } catch (DatabaseException dbe) {
            throw new StorageInitException("Error during File Object Manager init", dbe);
        }
    }
    
    /**
     * Compares fileData with the stored precondition, not with the data block; a null id or an
     * EnvelopeException from loading gives false instead of an exception.
     */
    public boolean contentEquals(FileId fileId, byte[] fileData)  {
        if (fileId == null) {
            return false;
        }

        try {
            FileObject file = loadFileObject(fileId, false);
            byte[] fileContent = file.getPrecondition();
            return Arrays.equals(fileContent, fileData);
        }
        catch(EnvelopeException e) {
            return false;
        }
    }
    
    /**
     * Wraps every failure from FileObject.fromJson, JSON and id errors included, in
     * EnvelopeException; nothing is stored until saveFile is called.
     */
    public FileObject parseFileObject(JSONObject jfile) throws EnvelopeException {
        try {
            return FileObject.fromJson(jfile);
        }
        catch(Exception e) {
            throw new EnvelopeException(e);
        }
    }

    public void clearCache(){
        cachedFile = null;
    }

    /**
     * The precondition is recomputed from the data before serializing, so the stored record's
     * precondition matches its data. If the cache holds the same id, it is reloaded with forceLoad
     * so later reads see the new bytes.
     */
    public void saveFile( FileObject file) throws EnvelopeException {
        try {
            file.decodeData();
            fileStore.writeRecord(file.getFileId(), FileObject.toBytes(file));
            if (cachedFile != null && cachedFile.getFileId().equals(file.getFileId())) {
                loadFileObject(file.getFileId(), true);
            }
        }
        catch ( DatabaseException e ){
            throw new EnvelopeException( e );
        }
    }

    /**
     * Loads with forceLoad, so a missing record raises the load error before any delete is tried;
     * afterwards the cache is cleared whichever file it held.
     */
    public void deleteFile( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, true);
        try {
            fileStore.deleteRecord(file.getFileId());
            clearCache();
        }  
        catch(DatabaseException e) {
            throw new EnvelopeException(e);
        }
    }

    public ArrayList<FileId> listFileIds() throws EnvelopeException
    {
        return readFileIds();
    }

    /**
     * Returns true whenever the load succeeds; a failure comes back as an exception, not as false.
     */
    public final boolean loadFile( FileId fileId) throws EnvelopeException {
        loadFileObject(fileId, false);
        return true;
    }

    public final boolean isSmallFile( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.isSmallFile();
    }

    public final byte getFileType( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getFileType();
    }

    public final byte[] getHashK2RO( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getHashK2RO();
    }

    public final byte[] getHashK2RW( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getHashK2RW();
    }

    public final byte[] getHashK2WO( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getHashK2WO();
    }

    public final byte[] getHashK2E( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getHashK2E();
    }

    /**
     * Decodes rfFlags with the bit values fromJson uses, where rfFlags 3 gives both; note that the
     * Capabilities constructor takes BLE first and NFC second.
     */
    public final Capabilities getRfInterfaces( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        int rfFlags = file.getRfFlags();
        boolean isNfcCapable = (rfFlags&0x01) == 0x01;
        boolean isBleCapable = (rfFlags&0x02) == 0x02;
        return new Capabilities(isBleCapable, isNfcCapable);
    }

    public final byte[] getKeyRO( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getKeyRO();
    }

    public final byte[] getKeyRW( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getKeyRW();
    }

    public final byte[] getKeyWO( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getKeyWO();
    }

    public final byte[] getDeriveInfo( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getDeriveInfo();
    }

    public final long getFileSize( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getFileSize();
    }

    public final long getFileLength( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getFileLength();
    }

    /**
     * integer is the offset and must be 16-aligned. The change is applied to the loaded object,
     * which also recomputes its precondition, and the object is then persisted. The cache is
     * dropped so the next call decodes fresh from the store.
     */
    public void writeData( FileId fileId, int integer, byte[] bytes) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        file.writeData(integer, bytes);
        
        try {
            fileStore.writeRecord(file.getFileId(), FileObject.toBytes(file));
        }
        catch (DatabaseException e) {
            throw new EnvelopeException(e);
        }
        
        clearCache();
        return;
    }

    /**
     * integer1 is the offset and integer2 the length; both must be multiples of 16, as
     * FileObject.readData checks.
     */
    public byte[] readData( FileId fileId, int integer1, int integer2) throws EnvelopeException  {
        FileObject file = loadFileObject(fileId, false);
        return file.readData(integer1, integer2);
    }

    public byte[] getPrecondition( FileId fileId) throws EnvelopeException {
        FileObject file = loadFileObject(fileId, false);
        return file.getPrecondition();
    }
    
    /**
     * With forceLoad false and an id match, the cached object is returned. Otherwise the record is
     * read and decoded, and the new object replaces the cache. Store errors become
     * MissingFileException, while decode errors pass through from fromBytes.
     */
    private FileObject loadFileObject( FileId fileId, boolean forceLoad) throws EnvelopeException
    {
        try {
            if (!forceLoad && cachedFile != null && cachedFile.getFileId().equals(fileId)) {
                return cachedFile;
            } 
            byte[] data = fileStore.readRecord(fileId); 
            cachedFile  = FileObject.fromBytes(data);
            return cachedFile;
        } 
        catch (DatabaseException e) {
            throw new MissingFileException(e);
        }
    }
    
    /**
     * Turns each stored string id into a FileId through BinaryCodec.idToBytes; a failure on any
     * one id aborts the whole list with EnvelopeException.
     */
    private ArrayList<FileId> readFileIds() throws EnvelopeException{
        try {
            List<String> ids = fileStore.listIds();
            ArrayList<FileId> result = new ArrayList<>( ids.size() );
            for ( String id : ids ){
                byte[] bytes = BinaryCodec.idToBytes(id);
                result.add(new FileId(bytes));
            }
            return result;
        }
        catch ( Exception e ){
            throw new EnvelopeException( e );
        }
    }
}
