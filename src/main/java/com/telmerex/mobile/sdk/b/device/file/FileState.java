package com.telmerex.mobile.sdk.b.device.file;

/** Life cycle of a file inside the SDK. */
public enum FileState {
    /**
     * Names are lower case, unlike the public TelmerexNeonFileState, which has no unknown.
     */
    unknown, available, deploy_in_progress, deployed, remove_in_progress, removed, request_add, request_remove, rejected
}
