package com.telmerex.mobile.sdk.core.storage.store;

public class WalletStoreException extends Exception {
    public WalletStoreException(String a0) {
        super(a0);
    }

    public WalletStoreException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public WalletStoreException(Throwable a0) {
        super(a0);
    }
}
