package com.telmerex.mobile.sdk.plugin;

public class CommandException extends Exception {
    public CommandException(String a0) {
        super(a0);
    }

    public CommandException(String a0, Throwable a1) {
        super(a0, a1);
    }

    public CommandException(Throwable a0) {
        super(a0);
    }
}
