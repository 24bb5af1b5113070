/*
 * Plain checked exception holding a message, a cause or both, with no SdkError, unlike the
 * SdkErrorException subclasses.
 */
package com.telmerex.mobile.sdk.core.storage.store;

public class WalletStoreException extends Exception {
    public WalletStoreException(String message) {
        super(message);
    }

    public WalletStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public WalletStoreException(Throwable cause) {
        super(cause);
    }
}
