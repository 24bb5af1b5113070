package com.telmerex.mobile.sdk.plugin.command;

/** A command that ends with an error response code. */
public class ResponseException extends Exception {
    private final int code;
    private final String detail;

    /**
     * Carries the same three parts as an answer from Response.build: code, message and detail.
     */
    public ResponseException(int code, String message, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
