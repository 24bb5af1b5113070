/*
 * Holds one credential file for the public API as plain fields set once in the constructor. Either
 * identity may be absent, so a caller tests hasFileId or hasFileDefinitionName before using the
 * matching getter, which otherwise returns null.
 */
package com.telmerex.mobile.sdk.api.types;

import java.util.Map;

/** A credential file as a caller sees it: by file id when deployed, else by definition name. */
public class TelmerexNeonFile {
    private final long lcProjectId;
    private final byte[] fileId;
    private final String fileDefinitionName;
    private final TelmerexNeonFileState state;
    private final Map<String, String> properties;

    public TelmerexNeonFile(long lcProjectId, byte[] fileId, String fileDefinitionName, TelmerexNeonFileState state,
                            Map<String, String> properties) {
        this.lcProjectId = lcProjectId;
        this.fileId = fileId;
        this.fileDefinitionName = fileDefinitionName;
        this.state = state;
        this.properties = properties;
    }

    /**
     * True only when a file id was given; with a null fileId the file is known only by its
     * definition name.
     */
    public boolean hasFileId() {
        return fileId != null;
    }

    public long getLcProjectId() {
        return lcProjectId;
    }

    public byte[] getFileId() {
        return fileId;
    }

    public boolean hasFileDefinitionName() {
        return fileDefinitionName != null;
    }

    public String getFileDefinitionName() {
        return fileDefinitionName;
    }

    public TelmerexNeonFileState getState() {
        return state;
    }

    /** Metadata by property name (displayName, description, ... and custom names). */
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Prints the definition name when there is one, else the literal id without the id bytes;
        // project 12 with no name in state DEPLOYED gives TelmerexNeonFile{12/id, DEPLOYED, ...}.
        return "TelmerexNeonFile{" + lcProjectId + "/" + (fileDefinitionName != null ? fileDefinitionName : "id") + ", " + state + ", " + properties + "}";
    }
}
