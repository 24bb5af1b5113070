package com.telmerex.mobile.sdk.file;

public class FileIdException extends Exception {
    public FileIdException(String a0) {
        super(a0);
    }

    public FileIdException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public FileIdException(Throwable a0) {
        super(a0);
    }
}
