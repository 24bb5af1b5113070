package com.telmerex.mobile.sdk.shared.backend.file;

/** File status as the backend reports it. */
public enum FileStatus {
    /**
     * Constant names must match the backend strings exactly, because FileDescriptor reads them
     * with valueOf.
     */
    available, deployInProgress, deployed, removeInProgress, removed, requestAdd, requestRemove, rejected
}
