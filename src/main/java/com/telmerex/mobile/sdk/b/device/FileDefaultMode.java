package com.telmerex.mobile.sdk.b.device;

/** Scopes in which a file is the default. */
public enum FileDefaultMode {
    /**
     * Listed in the same order as the public TelmerexNeonFileDefaultMode.
     */
    GLOBAL_DEFAULT, PROJECT_DEFAULT
}
