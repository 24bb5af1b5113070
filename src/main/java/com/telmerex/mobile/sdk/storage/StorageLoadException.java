package com.telmerex.mobile.sdk.storage;

public class StorageLoadException extends Exception {
    public StorageLoadException(Throwable a0) {
        super(a0);
    }
}
