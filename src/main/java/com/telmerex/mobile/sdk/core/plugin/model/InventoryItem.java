/*
 * Holds one FileId that the plugin reports as a file it holds.
 */
package com.telmerex.mobile.sdk.core.plugin.model;

import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.FileIdException;
import org.json.JSONException;
import org.json.JSONObject;

/** A file the plugin holds. */
public class InventoryItem {
    private final FileId fileId;

    public InventoryItem(FileId fileId) {
        this.fileId = fileId;
    }

    public FileId getFileId() {
        return fileId;
    }

    public static InventoryItem fromJson(JSONObject json) throws JSONException {
        try {
            // A missing "fileName" object makes getJSONObject throw JSONException.
            return new InventoryItem(FileId.fromJson(json.getJSONObject("fileName")));
        } catch (FileIdException e) {
            // A FileIdException is rethrown as JSONException with only its message, so the cause
            // is dropped and callers handle a single exception type.
            throw new JSONException(e.getMessage());
        }
    }
}
