/*
 * Thrown for malformed plugin commands; CommandProcessor.process turns it into a WRONG_PARAMETER
 * status with its message.
 */
package com.telmerex.mobile.sdk.plugin;

public class CommandException extends Exception {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandException(Throwable cause) {
        super(cause);
    }
}
