package com.telmerex.mobile.sdk.b.device;

/** A key/value parameter of a request to add a file. */
public class FileParameter {
    private final String key;
    private final String value;

    /**
     * Key and value are stored as given, with no checks.
     */
    public FileParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
