/*
 * Mutable holder of one file's backend state, filled through the setters or by fromJson and
 * written out by toJson. The two static methods use the same key names. Optional parts are omitted
 * on output and checked with has on input.
 */
package com.telmerex.mobile.sdk.shared.backend.file;

import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.FileIdException;
import org.json.JSONException;
import org.json.JSONObject;

/** What the device and the backend exchange about one file: state, ids, metadata version. */
public class FileDescriptor {
    private FileStatus status;
    private FileId fileId;
    private FileDefinitionRef fileDefinitionRef;
    private long metadataVersion;
    private boolean missingSeData;

    public FileStatus getStatus() {
        return status;
    }

    public void setStatus(FileStatus status) {
        this.status = status;
    }

    public FileId getFileId() {
        return fileId;
    }

    public void setFileId(FileId fileId) {
        this.fileId = fileId;
    }

    public FileDefinitionRef getFileDefinitionRef() {
        return fileDefinitionRef;
    }

    public void setFileDefinitionRef(FileDefinitionRef fileDefinitionRef) {
        this.fileDefinitionRef = fileDefinitionRef;
    }

    public long getMetadataVersion() {
        return metadataVersion;
    }

    public void setMetadataVersion(long metadataVersion) {
        this.metadataVersion = metadataVersion;
    }

    /**
     * There is no getter for missingSeData; toJson is the only way its value leaves the object.
     */
    public void setMissingSeData(boolean missingSeData) {
        this.missingSeData = missingSeData;
    }

    public static JSONObject toJson(FileDescriptor d) throws JSONException, FileIdException {
        JSONObject json = new JSONObject();
        // Status must be set before serialising, or name() throws a NullPointerException. The enum
        // name, such as deployed, is the string fromJson later passes to valueOf.
        json.put("status", d.status.name());
        // File id and definition are optional, and their keys are left out when null.
        if (d.fileId != null) {
            json.put("fileId", FileId.toJson(d.fileId));
        }
        if (d.fileDefinitionRef != null) {
            json.put("definition", new JSONObject().put("projectId", d.fileDefinitionRef.getProjectId()).put("name", d.fileDefinitionRef.getName()));
        }
        json.put("metadataVersion", d.metadataVersion);
        json.put("missingSeData", d.missingSeData);
        return json;
    }

    public static FileDescriptor fromJson(JSONObject json) throws JSONException, FileIdException {
        FileDescriptor d = new FileDescriptor();
        // valueOf needs an exact, case-sensitive match, so a status string such as Deployed throws
        // IllegalArgumentException rather than JSONException.
        d.status = FileStatus.valueOf(json.getString("status"));
        if (json.has("fileId")) {
            d.fileId = FileId.fromJson(json.getJSONObject("fileId"));
        }
        if (json.has("definition")) {
            JSONObject def = json.getJSONObject("definition");
            d.fileDefinitionRef = new FileDefinitionRef(def.getLong("projectId"), def.getString("name"));
        }
        // A missing version or flag reads as 0 or false, the same as a freshly constructed
        // descriptor.
        d.metadataVersion = json.optLong("metadataVersion");
        d.missingSeData = json.optBoolean("missingSeData");
        return d;
    }
}
