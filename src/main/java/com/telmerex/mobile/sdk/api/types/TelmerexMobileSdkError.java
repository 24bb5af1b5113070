package com.telmerex.mobile.sdk.api.types;

/** The kind of a failed public call. */
public enum TelmerexMobileSdkError {
    /**
     * Only meaningful on an unsuccessful status; toString ignores it on success.
     */
    GENERAL_ERROR, ACTIVATE_FILE_FAILED, DEACTIVATE_FILE_FAILED, ACTIVATE_RF_INTERFACE_FAILED, DEACTIVATE_RF_INTERFACE_FAILED, LC_MESSAGE_SEND_FAILED, PASSWORD_SEND_FAILED
}
