package com.telmerex.mobile.sdk.api.types;

/** Life cycle of a credential file. */
public enum TelmerexNeonFileState {
    /**
     * Same order as FileState inside the SDK, which adds unknown first.
     */
    AVAILABLE, DEPLOY_IN_PROGRESS, DEPLOYED, REMOVE_IN_PROGRESS, REMOVED, REQUEST_ADD, REQUEST_REMOVE, REJECTED
}
