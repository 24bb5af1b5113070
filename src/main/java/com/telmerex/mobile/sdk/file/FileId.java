/*
 * Identifies a stored file by a project id and a 12-byte file id. It converts that pair to a
 * 16-byte raw name, with 4 big-endian project-id bytes followed by the 12 file-id bytes, and to a
 * hex string and a JSON form with a projectId and a base64 fileId. The byte[] constructor reads
 * the raw name back. The array is cloned whenever it is set or read, so callers cannot change
 * internal state through it. Equality uses the project id and the array contents.
 */
package com.telmerex.mobile.sdk.file;

import android.util.Base64;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifier of a file, made of a project id and a 12 byte file id.
 */
public final class FileId {

    /**
     * Held as a long, but only its low 32 bits reach the raw name.
     */
    private long projectId;
    /**
     * The empty array is replaced during construction by setFileId, which rejects anything shorter
     * than 12 bytes.
     */
    private byte[] fileId = new byte[0];

    public FileId(long projectId, byte[] fileId) throws FileIdException {
        this.setProjectId(projectId);
        this.setFileId(fileId);
    }

    /**
     * readProjectId runs first and throws for names under 4 bytes. Arrays.copyOfRange pads with
     * zeros, so a 10-byte name gives 6 real bytes followed by 6 zero bytes. Bytes beyond 16 are
     * ignored.
     */
    public FileId(byte[] fileName) throws FileIdException {
        this(readProjectId(fileName), extractFileId(fileName));
    }

    public String toHexName() throws FileIdException {
        return toHex(this.toRawBytes());
    }

    public byte[] toRawBytes() throws FileIdException {
        // For example, projectId 0x01020304 becomes bytes 01 02 03 04. Bits above 32 are dropped,
        // and only the first 12 fileId bytes are copied.
        byte[] fileName = new byte[16];
        try {
            fileName[0] = (byte)((projectId >> 24) & 0xff);
            fileName[1] = (byte)((projectId >> 16) & 0xff);
            fileName[2] = (byte)((projectId >> 8) & 0xff);
            fileName[3] = (byte)(0xff & projectId);
            System.arraycopy(this.fileId, 0, fileName, 4, 12);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new FileIdException("Error while generating filename", aioobe);
        }
        return fileName;
    }

    //region getter/setter

    public byte[] getFileId() {
        return this.fileId.clone();
    }

    public void setFileId(byte[] fileId) throws FileIdException {
        if (fileId == null) {
            throw new FileIdException("FileId is not valid (null)");
        }
        // Arrays longer than 12 bytes are accepted. Only their first 12 bytes reach the raw name,
        // but equals, hashCode and toJson use the whole array.
        if (fileId.length < 12) {
            throw new FileIdException("File ID is expected to be 12 bytes long, not " + fileId.length);
        }
        this.fileId = fileId.clone();
    }

    public long getProjectId() {
        return this.projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    //endregion

    public static final FileId fromJson(JSONObject jsonObject) throws JSONException, FileIdException  {
        try {
            long projectId = jsonObject.getLong("projectId");
            // Keeps the id within the 4 bytes of the raw name; for example, 4294967296 is
            // rejected.
            if (projectId > 0xFFFFFFFFL) {
                throw new FileIdException("Project ID to big > 4294967295");
            }

            byte[] fileId;
            try {
                fileId = Base64.decode(jsonObject.getString("fileId"), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new FileIdException("Error while decoding FileId: " + e.getLocalizedMessage());
            }

            // fromJson requires exactly 12 bytes, which is stricter than setFileId.
            if (fileId == null || fileId.length != 12) {
                throw new FileIdException("File Id not valid");
            }

            return new FileId(projectId, fileId);
        } catch (FileIdException fie) {
            // Rethrows FileId errors as JSONException with the same message, so parse callers deal
            // with a single failure type for bad input.
            throw new JSONException(fie.getLocalizedMessage());
        }
    }

    public static JSONObject toJson(FileId fileId) throws JSONException, FileIdException {
        JSONObject json = new JSONObject();

        try {
            json.put("projectId", fileId.getProjectId());
            json.put("fileId", Base64.encodeToString(fileId.getFileId(), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new FileIdException("Error while encoding FileId: " + e.getLocalizedMessage());
        }

        return json;
    }

    @Override
    public String toString() {
        // Shows the decimal project id and the hex of the file-id bytes only, not the full raw
        // name.
        return "Project Id: " + this.projectId + " FileId: " + toHex(this.fileId);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        FileId fileId = (FileId) o;
        return projectId == fileId.projectId &&
                Arrays.equals(this.fileId, fileId.fileId);
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal ids hash equally.
        int result = 798 + (fileId != null ? Arrays.hashCode(fileId) : 474747) + 19;
        result = result + (23 * result + Long.valueOf(this.projectId).hashCode());
        return result;
    }


    //region private methods

    private static byte[] extractFileId(byte[] fileName) throws FileIdException {
        try {
            return Arrays.copyOfRange(fileName, 4, 16);
        } catch (Exception e) {
            throw new FileIdException(e);
        }
    }

    private static long readProjectId(byte[] fileName) throws FileIdException {
        long projectId = 0;
        if (fileName.length < 4) {
            throw new FileIdException("byte data must be >=4 not " + fileName.length);
        }
        for (int i = 0; i < 4; i++) {
            // Reads big-endian; for example, bytes 00 00 01 02 give 258.
            projectId = (projectId << 8) | (fileName[i] & 0xFF);
        }
        return projectId;
    }

    private static String toHex(byte[] bytes) {
        String hex = "";
        if (bytes == null) return hex;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Writes two uppercase hex digits per byte, treated as unsigned, so byte -1 becomes
            // "FF".
            sb.append(String.format("%02X", bytes[i]));
        }
        hex = sb.toString();
        return hex;
    }

    //endregion
}
