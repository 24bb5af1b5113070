/*
 * Defines a checked exception for database failures, built from a message, a cause, or both.
 */
package com.telmerex.mobile.sdk.storage2;

public class DatabaseException extends Exception {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
