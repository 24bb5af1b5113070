package com.telmerex.mobile.sdk.plugin;

/** A legacy file record found by RecordRepository. */
public class StoredRecord {
    private final byte[] id;

    public StoredRecord(byte[] id) {
        this.id = id;
    }

    /** The 16-byte raw file id (project id and file id). */
    public byte[] getId() {
        // A copy on each call, so callers cannot change the stored id.
        return id.clone();
    }
}
