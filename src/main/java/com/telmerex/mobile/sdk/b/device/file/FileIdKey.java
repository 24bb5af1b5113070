/*
 * Keys a deployed file by project id and file id bytes, for use as a map key, as a printable text
 * key, or as JSON with the bytes in one-line Base64. The constructor and getFileId both clone the
 * array, so neither the caller's array nor a returned one can change a key after it is hashed.
 */
package com.telmerex.mobile.sdk.b.device.file;

import android.util.Base64;
import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;

/** Identifier of a deployed file: project id and file id. */
public class FileIdKey {
    private final long projectId;
    private final byte[] fileId;

    public FileIdKey(long projectId, byte[] fileId) {
        this.projectId = projectId;
        // A null file id becomes an empty array, so no method needs a null check; project 7 with a
        // null id prints as 7:.
        this.fileId = fileId == null ? new byte[0] : fileId.clone();
    }

    public long getProjectId() {
        return projectId;
    }

    public byte[] getFileId() {
        return fileId.clone();
    }

    public long getType() {
        return projectId;
    }

    public byte[] getId() {
        return getFileId();
    }

    /** A text key: project id and hex file id. */
    public String getFileKey() {
        // Project id in decimal, a colon, then two upper-case hex digits per byte: project 7 with
        // bytes {0x0A, 0xFF} gives 7:0AFF.
        StringBuilder sb = new StringBuilder(Long.toString(projectId)).append(':');
        for (byte b : fileId) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static JSONObject toJson(FileIdKey key) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("projectId", key.projectId);
        json.put("fileId", Base64.encodeToString(key.fileId, Base64.NO_WRAP));
        return json;
    }

    public static FileIdKey fromJson(JSONObject json) throws JSONException {
        return new FileIdKey(json.getLong("projectId"), Base64.decode(json.getString("fileId"), Base64.NO_WRAP));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileIdKey && ((FileIdKey) o).projectId == projectId && Arrays.equals(((FileIdKey) o).fileId, fileId);
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(projectId) + Arrays.hashCode(fileId);
    }

    @Override
    public String toString() {
        return getFileKey();
    }
}
