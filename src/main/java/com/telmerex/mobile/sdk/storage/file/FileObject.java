/*
 * Holds one stored file record in memory: a header of version, type, flags and four reserved
 * shorts, a 16-byte id, a size, radio-interface bits, four 16-byte key hashes, four bytes of
 * derive info and three 16-byte keys, followed by a data block and a precondition block. Records
 * come in through fromJson, through fromBytes (the binary layout that toBytes writes) or through
 * fromRawBytes (a layout with a 42-byte header and no id or hashes). They go out through toBytes,
 * which refuses any object whose valid flag is unset. writeData overwrites part of the data block
 * and then recomputes the precondition from the whole block through decodeData. An object from
 * fromRawBytes has no id and stays invalid until setFileId gives it one.
 */
package com.telmerex.mobile.sdk.storage.file;

import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.FileIdException;
import com.telmerex.mobile.sdk.plugin.BinaryCodec;
import com.telmerex.mobile.sdk.plugin.CommandException;
import com.telmerex.mobile.sdk.plugin.PreconditionCodec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FileObject {
    
    // Header
    private int storageVersion;
    /**
     * Type 0 is the only type fromRawBytes accepts, and the only type for which setFileId has any
     * effect.
     */
    private byte fileType;
    private byte flags;
    /**
     * These four shorts are each read from and written to a single header byte (bytes 4 to 7),
     * because toBytes keeps only the low byte.
     */
    private short headerShort4;
    private short headerShort5;
    private short headerShort6;
    private short headerShort7;
    
    private FileId fileId;
    /**
     * Declared size, handled as an unsigned 32-bit value: fromJson rejects anything above
     * 0xFFFFFFFF, and a value of 0xFFFF or less marks the file as small.
     */
    private long fileSize;
   
    /**
     * Bit 0x01 marks NFC and bit 0x02 marks BLE, as fromJson sets them and
     * FileObjectManager.getRfInterfaces reads them back.
     */
    private int rfFlags;
    /**
     * Each hash and each key is 16 bytes long, and fromJson rejects any other decoded length.
     */
    private byte[] hashK2RO;
    private byte[] hashK2RW;
    private byte[] hashK2WO;
    private byte[] hashK2E;
    /**
     * Four bytes long, the only length fromJson accepts.
     */
    private byte[] deriveInfo;
    private byte[] keyRO;
    private byte[] keyRW;
    private byte[] keyWO;
    
    // payload
    private int preconditionLength;
    /**
     * Length of the data block as an unsigned 32-bit value; dataLength holds its int form, which
     * fromBytes caps at Integer.MAX_VALUE.
     */
    private long fileLength;
    private int dataLength;
    
    private byte[] data;
    private byte[] precondition;

    /**
     * Set through the synchronized markModified, and only when writeData finds that the bytes
     * actually differ.
     */
    private boolean modified;
    /**
     * toBytes serializes an object only when this is set; fromJson and fromBytes set it, while
     * fromRawBytes leaves it clear until setFileId.
     */
    private boolean valid;
    private boolean hasPrecondition;
    private boolean loaded;
    
    /**
     * True when fileSize fits in 16 bits; fromRawBytes always sets it because that layout stores
     * the size in two bytes.
     */
    private boolean smallFile;
    
    /**
     * Private, so instances come only from the three factories; the defaults give key and hash
     * arrays of the proper sizes and empty data and precondition arrays.
     */
    private FileObject() {
        storageVersion = -1;
        fileType = -1;
        flags = 0x00;
        headerShort4 = 0x00;
        headerShort5 = 0x00;
        headerShort6 = 0x00;
        headerShort7 = 0x00;

        fileId = null;
        fileSize = 0;
        rfFlags = 0;
        hashK2RO = new byte[16];
        hashK2RW = new byte[16];
        hashK2WO = new byte[16];
        hashK2E = new byte[16];
        deriveInfo = new byte[4];
        keyRO = new byte[16];
        keyRW = new byte[16];
        keyWO = new byte[16];
        
        preconditionLength = 0;
        fileLength = 0;
        data = new byte[0];
        precondition = new byte[0];

        modified = false;
        valid = false;
        hasPrecondition = false;
        smallFile = false;
        hasPrecondition = false;
        loaded = false;
        
        rfFlags = 0;
    }
    
    //
    // Getters
    //

    public final FileId getFileId() {
        return fileId;
    }

    public final boolean isSmallFile() {
        return smallFile;
    }

    public final long getFileSize() {
        return fileSize;
    }
    
    public final byte getFileType() {
        return fileType;
    }
    
    public final int getRfFlags() {
        return rfFlags;
    }
    
    /**
     * Array getters return clones, so callers cannot alter the hashes, keys or precondition held
     * here.
     */
    public final byte[] getHashK2RO() {
        return hashK2RO.clone();
    }
    
    public final byte[] getHashK2RW() {
        return hashK2RW.clone();
    }
    
    public final byte[] getHashK2WO() {
        return hashK2WO.clone();
    }
    
    public final byte[] getHashK2E() {
        return hashK2E.clone();
    }
    
    public final byte[] getDeriveInfo() {
        return deriveInfo.clone();
    }
    
    public final byte[] getKeyRO() {
        return keyRO.clone();
    }
    
    public final byte[] getKeyRW() {
        return keyRW.clone();
    }
    
    public final byte[] getKeyWO() {
        return keyWO.clone();
    }
    
    public final long getFileLength() {
        return fileLength;
    }
    
    public final byte[] getPrecondition() {
        return precondition.clone();
    }
    
    /**
     * Rebuilds the precondition from the full data block with BinaryCodec.computePrecondition and
     * wraps any failure in EnvelopeException; the field changes only on success.
     * FileObjectManager.saveFile calls this before every store write.
     */
    public final void decodeData() throws EnvelopeException {
        try {
            precondition = BinaryCodec.computePrecondition(data);
        } catch (Exception e) {
            throw new EnvelopeException(e);
        }
        preconditionLength = precondition.length;
        hasPrecondition = true;
    }
    
    /**
     * Offset and length must both be multiples of 16, and the length may not exceed fileLength;
     * for example, offset 32 with length 48 copies bytes 32 to 79 of the data block.
     */
    public byte[] readData(int offset, int expectedLength) throws EnvelopeException {
        if (data == null) {
            throw new EnvelopeException("Data is null..no valid object");
        }
        
        if (offset % 16 != 0) {
            throw new EnvelopeException("offset not page aligned");
        }
        
        if (expectedLength % 16 != 0) {
            throw new EnvelopeException("Length not page aligned");
        }
        
        if (expectedLength > fileLength) {
            throw new EnvelopeException("expected length (" + expectedLength + ") > file length (" + fileLength+")");
        }
        
        byte[] result = new byte[expectedLength];
        
        System.arraycopy(data, offset, result, 0, expectedLength);
        return result;
    }

    /**
     * Offset and length follow the same 16-byte alignment rules as readData, and newData replaces
     * newData.length bytes starting at offset.
     */
    public void writeData(int offset, byte[] newData) throws EnvelopeException {
        if (newData == null) {
            throw new EnvelopeException("Data is null..no valid object");
        }
        
        if (offset % 16 != 0) {
            throw new EnvelopeException("offset not page aligned");
        }
        
        if (newData.length % 16 != 0) {
            throw new EnvelopeException("data is not page aligend");
        }
        
        // The slice runs from offset to dataLength, so the early return happens only when newData
        // equals the whole rest of the block; with dataLength 64 and offset 32, newData is
        // compared against bytes 32 to 63.
        byte[] oldData = Arrays.copyOfRange(data, offset, dataLength- offset + offset);
        
        if (Arrays.equals(newData, oldData)) {
            return;
        }
        
        // The modified flag is set before the copy. If decodeData then fails, the new bytes stay
        // in place next to the old precondition.
        markModified();
        
        System.arraycopy(newData, 0, data, offset, newData.length);
        
        decodeData();
    }
    
    /**
     * Equality depends only on the FileId, compared by reference; data, keys and header are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        if (this.getFileId() != ((FileObject) o).getFileId())
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // An object without an id, such as one from fromRawBytes before setFileId, hashes to 0.
        if (fileId == null) {
            return 0;
        }
        
        return fileId.hashCode();
    }
    
    /**
     * Takes the last four bytes as the stored CRC over everything before them, which is what
     * toBytes appends for version 1; for a 200-byte record the CRC covers bytes 0 to 195 and is
     * read from bytes 196 to 199. Returns true or throws.
     */
    private static boolean verifyCrc(byte[] data) throws EnvelopeException{
        int calculatedCrc = BinaryCodec.crc(Arrays.copyOfRange(data, 0, data.length-4));
        int storedCrc = BinaryCodec.toInt32(Arrays.copyOfRange(data, data.length-4, data.length));
        if (calculatedCrc != storedCrc) {
            throw new EnvelopeException("wrong crc value "+calculatedCrc);
        }
        return true;
    }
    
    private synchronized void markModified() {
        modified = true;
    }
    
    /**
     * Builds a version 2 object from JSON. It checks each field's range or decoded length in turn
     * and throws EnvelopeException at the first one that fails.
     */
    protected static FileObject fromJson(JSONObject jdata) throws FileIdException, JSONException, CommandException, EnvelopeException {
        FileObject result = new FileObject();
        result.storageVersion = 0x02;
        result.fileId = FileId.fromJson(jdata.getJSONObject("fileName"));
        result.fileSize = jdata.getLong("fileSize");
        if (result.fileSize > 0xFFFFFFFFL) {
            throw new EnvelopeException("File size too large.");
        }
        // Values above 0xFF are rejected before the value is narrowed to a byte.
        int value = jdata.getInt("fileType");
        if ( value > 0xFF ) {
            throw new EnvelopeException("File type too large.");
        }
        result.fileType = (byte)(value&0xFF);
        // The capabilities become bits, 0x01 for NFC and 0x02 for BLE, so a file that has both
        // gets rfFlags 3.
        Capabilities rfInterfaces = Capabilities.fromJson(jdata.getJSONObject("rfInterfaces"));
        result.rfFlags = 0;
        if (rfInterfaces.isNfcCapable()) {
            result.rfFlags |= 0x01;
        }
        if (rfInterfaces.isBleCapable()) {
            result.rfFlags |= 0x02;
        }
        
        result.hashK2RO = BinaryCodec.hexToBytes(jdata.getString("keyK2ROHash"));
        if (result.hashK2RO == null || result.hashK2RO.length != 16) {
            throw new EnvelopeException("Key Hash K2ARO not valid");
        }
        result.hashK2RW = BinaryCodec.hexToBytes(jdata.getString("keyK2RWHash"));
        if (result.hashK2RW == null || result.hashK2RW.length != 16) {
            throw new EnvelopeException("Key Hash K2ARW not valid");
        }
        result.hashK2WO = BinaryCodec.hexToBytes(jdata.getString("keyK2WOHash"));
        if (result.hashK2WO == null || result.hashK2WO.length != 16) {
            throw new EnvelopeException("Key Hash K2AWO not valid");
        }
        result.hashK2E = BinaryCodec.hexToBytes(jdata.getString("keyK2EHash"));
        if (result.hashK2E== null || result.hashK2E.length != 16) {
            throw new EnvelopeException("Key Hash K2E not valid");
        }
        result.deriveInfo = BinaryCodec.hexToBytes(jdata.getString("keyDeriveInfo"));
        if (result.deriveInfo == null || result.deriveInfo.length != 4) {
            throw new EnvelopeException("KDF not valid");
        }
        result.keyRO = BinaryCodec.hexToBytes(jdata.getString("keyRO"));
        if (result.keyRO == null || result.keyRO.length != 16) {
            throw new EnvelopeException("Key RO not valid");
        }
        result.keyRW = BinaryCodec.hexToBytes(jdata.getString("keyRW"));
        if (result.keyRW == null || result.keyRW.length != 16) {
            throw new EnvelopeException("Key RW not valid");
        }
        result.keyWO = BinaryCodec.hexToBytes(jdata.getString("keyWO"));
        if (result.keyWO == null || result.keyWO.length != 16) {
            throw new EnvelopeException("Key WO not valid");
        }
        result.data = BinaryCodec.hexToBytes(jdata.getString("data"));
        if (result.data == null) {
            throw new EnvelopeException("data not valid");
        }
        // fileLength and dataLength both follow the decoded data.
        result.fileLength = result.data.length;
        result.dataLength = result.data.length;
        // The precondition is optional in JSON: when it is absent it becomes an empty array of
        // length 0, and when it is present it must decode as hex.
        if (jdata.has("precondition")) {
            result.hasPrecondition = true;
            result.precondition = BinaryCodec.hexToBytes(jdata.getString("precondition"));
            if (result.precondition == null) {
                throw new EnvelopeException("Precondition is found but not valid");
            }
        }
        else {
            result.hasPrecondition = false;
            result.precondition = new byte[0];
        }
        result.preconditionLength = result.precondition.length;
        // Small means the declared size fits in 16 bits: 65535 is small and 65536 is not.
        result.smallFile = (result.fileSize <= 0xFFFF);
        result.valid = true;

        return result;
    }
    
    /**
     * Accepts only version word 0 with type 0. Keys are read from bytes 4 to 35 (keyRO from 4,
     * keyRW and keyWO both from 20), derive info from 36 to 39, a two-byte size from 40 to 41, and
     * data from byte 42 onward. The hashes stay zero and rfFlags is 0x01.
     */
    public static FileObject fromRawBytes(byte[] data) throws EnvelopeException {
        if (data == null) {
            throw new EnvelopeException("File data is null");
        }
       
        FileObject result = new FileObject();
        
        int storageVersion = readVersion(data);
        int fileType = data[2];
        
        if (fileType != 0) {
            throw new EnvelopeException("File can not be converted");
        }
           
        if (storageVersion != 0) {
            throw new EnvelopeException("File can not be converted");
        }
        
        {
            // The result is stamped as storage version 2, so toBytes later writes it in the
            // fromBytes layout with no CRC.
            result.storageVersion = 0x02;
            result.fileType = (byte) fileType;
            result.flags = 0x00;
            result.headerShort4 = 0x00;
            result.headerShort5 = 0x00;
            result.headerShort6 = 0x00;
            result.headerShort7 = 0x00;

            result.fileId = null;
            result.fileSize = BinaryCodec.toInt16(Arrays.copyOfRange(data, 40, 42));
            result.rfFlags = 0x01;
            result.hashK2RO = new byte[16];
            result.hashK2RW = new byte[16]; 
            result.hashK2WO = new byte[16]; 
            result.hashK2E = new byte[16];
            result.deriveInfo = Arrays.copyOfRange(data, 36, 40); 
            result.keyRO = Arrays.copyOfRange(data, 4, 20);
            result.keyRW = Arrays.copyOfRange(data, 20, 36);
            result.keyWO = Arrays.copyOfRange(data, 20, 36);

            result.preconditionLength = 0x10;
            result.fileLength = 0;
            result.dataLength = 0;
            result.data = new byte[0];
            result.precondition = new byte[0];

            // Input of 42 bytes or fewer keeps empty data and leaves hasPrecondition unset; longer
            // input takes its precondition from PreconditionCodec.extract run over the whole
            // input.
            if (data.length > 42) {
                result.data = Arrays.copyOfRange(data, 42, data.length);
                result.fileLength = result.data.length;
                result.dataLength = (int)result.fileLength;
                result.precondition = PreconditionCodec.extract(data);
                result.preconditionLength = 0x10;
                result.hasPrecondition = true;
            } 

            result.smallFile = true;
            result.valid = false;
        }
        
        return result;
    }
    
    /**
     * Reads the layout toBytes writes: a 2-byte version, then type, flags and four reserved bytes,
     * the id at 8, the size at 24, rfFlags at 28, the hashes at 30 to 93, derive info at 94 to 97,
     * the keys at 98 to 145, the precondition length at 146 and the file length at 150. Version 1
     * input must pass verifyCrc first, and any failure is rethrown as EnvelopeException.
     */
    public static FileObject fromBytes(byte[] data)  throws EnvelopeException {
        if (data == null) {
            throw new EnvelopeException("File data is null");
        }
        
        FileObject result = new FileObject();
        try {
            int storageVersion = readVersion(data);
            int fileType = data[2];
            if (storageVersion == 1) {
                verifyCrc(data);
            }
            result.storageVersion = storageVersion;
            result.fileType = (byte) fileType;
            result.flags = data[3];
            result.headerShort4 =  (short)data[4];
            result.headerShort5 =  (short)data[5];
            result.headerShort6 =  (short)data[6];
            result.headerShort7 =  (short)data[7];

            byte[] fileId = Arrays.copyOfRange(data, 8, 24);
            result.fileId = new FileId(fileId);
            result.fileSize = BinaryCodec.toUInt32(Arrays.copyOfRange(data, 24, 28));
            result.rfFlags = BinaryCodec.toInt16(Arrays.copyOfRange(data, 28, 30));
            result.hashK2RO = Arrays.copyOfRange(data, 30, 46);
            result.hashK2RW = Arrays.copyOfRange(data, 46, 62);
            result.hashK2WO = Arrays.copyOfRange(data, 62, 78);
            result.hashK2E  = Arrays.copyOfRange(data, 78, 94);
            result.deriveInfo = Arrays.copyOfRange(data, 94, 98);
            result.keyRO = Arrays.copyOfRange(data, 98, 114);
            result.keyRW = Arrays.copyOfRange(data, 114, 130);
            result.keyWO = Arrays.copyOfRange(data, 130, 146);

            result.preconditionLength =BinaryCodec.toInt32(Arrays.copyOfRange(data, 146, 150));
            result.fileLength = BinaryCodec.toUInt32(Arrays.copyOfRange(data, 150,154));
            // A fileLength above Integer.MAX_VALUE is capped so that dataLength stays within the
            // int range used for the array bounds below.
            if (result.fileLength > 0x7FFFFFFF) {
                result.dataLength =  Integer.MAX_VALUE;
            }
            else {
                result.dataLength = (int)result.fileLength;
            }
            // data follows the header, the precondition follows the data
            int index = 154;
            // With fileLength 32 and preconditionLength 16, the data spans bytes 154 to 185 and
            // the precondition spans bytes 186 to 201.
            int index2  = index + result.dataLength;
            int index3 = index2+result.preconditionLength;
            result.data = Arrays.copyOfRange(data, index, index2);
            result.precondition = Arrays.copyOfRange(data, index2, index3);
            result.smallFile = (result.fileSize <= 0xFFFF);
            result.valid = true;
            return result;
        }
        catch(Exception e) {
            throw new EnvelopeException(e);
        }
    }
    
    /**
     * Writes the fields in the same order and widths that fromBytes reads them. stream.write(int)
     * keeps only the low byte, so the type, the flags and each header short take one byte apiece.
     */
    public static byte[] toBytes(FileObject obj) throws EnvelopeException {
        if (obj.valid == false) {
            throw new EnvelopeException("Object not valid");
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(BinaryCodec.int16ToBytes(obj.storageVersion));
        
            stream.write(obj.fileType);
            stream.write(obj.flags);
            stream.write(obj.headerShort4);
            stream.write(obj.headerShort5);
            stream.write(obj.headerShort6);
            stream.write(obj.headerShort7);
            byte[] fileIdInBytes = obj.fileId.toRawBytes();
            stream.write(fileIdInBytes);
            stream.write(BinaryCodec.uint32ToBytes(obj.fileSize));
            stream.write(BinaryCodec.int16ToBytes(obj.rfFlags));
            stream.write(obj.hashK2RO);
            stream.write(obj.hashK2RW);
            stream.write(obj.hashK2WO);
            stream.write(obj.hashK2E);
            stream.write(obj.deriveInfo);
            stream.write(obj.keyRO);
            stream.write(obj.keyRW);
            stream.write(obj.keyWO);
            
            stream.write(BinaryCodec.int32ToBytes(obj.preconditionLength));
            stream.write(BinaryCodec.uint32ToBytes(obj.fileLength));
            stream.write(obj.data);
            stream.write(obj.precondition);

            // storage version 1 ends with a CRC over everything before it
            if (obj.storageVersion == 1) {
                byte[] partialResult = stream.toByteArray();
                stream.write(BinaryCodec.int32ToBytes(BinaryCodec.crc(partialResult)));
            }
        } catch (Exception e) {
            throw new EnvelopeException(e);
        }
        return stream.toByteArray();
    }
    
    /**
     * Reads the first two bytes as the storage version and accepts only 0, 1 or 2, throwing
     * EnvelopeException for anything else.
     */
    private static int readVersion(byte[] data) throws EnvelopeException{
        try {
            byte[] versionArr = Arrays.copyOfRange(data, 0, 2);
            int version = ((versionArr[0] << 8)&0xFF) + versionArr[1];
            if (version != 1 && version != 0 && version != 2) {
                throw new EnvelopeException("Unknown Storage version " + version);
            }
            return version;
        }
        catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            throw new EnvelopeException(e);
        }
    }

    /**
     * Only type-0 objects accept an id, and accepting one also marks the object valid so that
     * toBytes will serialize it; for any other type the call does nothing.
     */
    public void setFileId(FileId fileId) {
        if (fileType == 0) {
            this.fileId = fileId;
            this.valid = true;
        }
    }
}
