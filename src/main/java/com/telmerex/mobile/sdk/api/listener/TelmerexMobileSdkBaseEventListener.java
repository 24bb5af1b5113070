package com.telmerex.mobile.sdk.api.listener;

/** Common type of all SDK event listeners (unregisterAnyEvents takes any of them). */
public interface TelmerexMobileSdkBaseEventListener {
}
