/*
 * Checked exception for failed object deserialization; ObjectSerializer.deserialize throws it with
 * the underlying exception as cause.
 */
package com.telmerex.mobile.sdk.internal.util.io.object.serialization;

public class SerializationException extends Exception {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
