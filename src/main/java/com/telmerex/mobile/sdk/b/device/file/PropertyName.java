package com.telmerex.mobile.sdk.b.device.file;

/** Well-known metadata property names. */
public enum PropertyName {
    /**
     * FileProperty.fromRecord matches backend names against these constant names exactly.
     */
    displayName, icon, description, vcp, rfInterfaceBleEnabled, rfInterfaceHceEnabled
}
