package com.telmerex.mobile.sdk.api.types;

/** Scopes in which a file can be the default one. */
public enum TelmerexNeonFileDefaultMode {
    /**
     * Listed in the same order as FileDefaultMode inside the SDK.
     */
    MOBILE_APP_DEFAULT, LC_PROJECT_DEFAULT
}
