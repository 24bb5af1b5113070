package com.telmerex.mobile.sdk.shared.backend.file;

/** Protocol level as the backend reports it. */
public enum ProtocolLevel {
    PL1
}
