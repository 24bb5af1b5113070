package com.telmerex.mobile.sdk.storage2;

public class StorageException extends DatabaseException {
    public StorageException(String a0) {
        super(a0);
    }

    public StorageException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public StorageException(Throwable a0) {
        super(a0);
    }
}
