/*
 * Lists the lifecycle and error states a transport library can report, from initialization through
 * connection to failures.
 */
package com.telmerex.mobile.sdk.internal.connection.lib.callback.types;

/** State a transport library reports. */
public enum LibCallbackState {
    LibStateUnknown, LibStateInitDone, LibStateDisabled, LibStateEnabled, LibStateConnected, LibStateDisconnected, LibStateErrorNotSupported, LibStateErrorNotActivated, LibStateErrorGeneral
}
