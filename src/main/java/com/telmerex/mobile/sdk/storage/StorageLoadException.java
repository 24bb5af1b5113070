/*
 * Checked exception that only wraps the cause of a failed load.
 */
package com.telmerex.mobile.sdk.storage;

public class StorageLoadException extends Exception {
    public StorageLoadException(Throwable cause) {
        super(cause);
    }
}
