package com.telmerex.mobile.sdk.storage.file;

public class StorageInitException extends Exception {
    public StorageInitException(String a0, Throwable a1) {
        super(a0, a1);
    }
}
