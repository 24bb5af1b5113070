/*
 * Checked failure of FileId or FileDescriptor JSON conversion; InventoryItem rethrows it as
 * JSONException, and BackendClient as BackendException.
 */
package com.telmerex.mobile.sdk.file;

public class FileIdException extends Exception {
    public FileIdException(String message) {
        super(message);
    }

    public FileIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileIdException(Throwable cause) {
        super(cause);
    }
}
