/*
 * Listener for credential-file changes, for activation and deactivation on a given RfInterface,
 * and for failed add or remove requests. The failure callbacks get only a status, with no file.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;

/** Events about credential files. Every callback defaults to doing nothing. */
public interface TelmerexNeonFileEventListener extends TelmerexMobileSdkBaseEventListener {
    default void onFileChanged(TelmerexNeonFile file) {
    }

    default void onFileActivated(TelmerexNeonFile file, RfInterface rfInterface) {
    }

    default void onFileDeactivated(TelmerexNeonFile file, RfInterface rfInterface) {
    }

    default void onAddFileFailed(TelmerexMobileSdkStatus status) {
    }

    default void onRemoveFileFailed(TelmerexMobileSdkStatus status) {
    }
}
