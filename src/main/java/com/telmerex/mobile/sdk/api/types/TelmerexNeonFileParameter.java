package com.telmerex.mobile.sdk.api.types;

/** A parameter of a request to add a file. */
public class TelmerexNeonFileParameter {
    private final String key;
    private final String value;

    /**
     * Neither key nor value is checked, so null or empty strings are kept as given.
     */
    public TelmerexNeonFileParameter(String key, String value) {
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
