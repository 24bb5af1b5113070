/*
 * Specialises the storage2 DatabaseException for storage operations, with the same message, cause
 * and message-plus-cause constructors.
 */
package com.telmerex.mobile.sdk.storage2;

public class StorageException extends DatabaseException {
    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }
}
