package com.telmerex.mobile.sdk.api.types;

/** Push services the SDK can be woken by. */
public enum TelmerexMobileSdkPushType {
    /**
     * GCM is the only push type, matching PushTokenType.GCM inside the SDK.
     */
    GCM
}
