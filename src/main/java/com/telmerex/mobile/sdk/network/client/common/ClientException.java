/*
 * Checked exception for client-side failures, carrying a message, a cause or both.
 */
package com.telmerex.mobile.sdk.network.client.common;

public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }
}
