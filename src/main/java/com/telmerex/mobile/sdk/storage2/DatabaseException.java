package com.telmerex.mobile.sdk.storage2;

public class DatabaseException extends Exception {
    public DatabaseException(String a0) {
        super(a0);
    }

    public DatabaseException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public DatabaseException(Throwable a0) {
        super(a0);
    }
}
