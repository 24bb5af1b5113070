package com.telmerex.mobile.sdk.plugin;

import android.content.Context;

/** Finds the file ids of legacy file records by their stored names. */
public class RecordRepository {
    /**
     * The context is not kept; a lookup depends on the name alone.
     */
    public RecordRepository(Context context) {
    }

    /** A legacy record is stored under the hex form of its 16-byte file id; any other name is no record. */
    public StoredRecord findRecord(String id) {
        // idToBytes gives null for odd-length or non-hex names.
        byte[] raw = BinaryCodec.idToBytes(id);
        return raw != null && raw.length == 16 ? new StoredRecord(raw) : null;
    }
}
