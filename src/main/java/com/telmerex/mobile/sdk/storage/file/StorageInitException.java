/*
 * Checked exception for initialisation failures, always built with both a message and a cause.
 */
package com.telmerex.mobile.sdk.storage.file;

public class StorageInitException extends Exception {
    public StorageInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
