/*
 * Adapts HCE events to the LibListener callbacks of the transport library. Each forwarding default
 * calls onResponse, onRequest, onCardDetected, onCardLost or onStateChanged with source
 * LibSourceHce, so an implementer may handle only the LibListener methods. Overriding an HCE
 * method replaces its forwarding. A sent response, an added service and a removed service have
 * empty defaults and reach no listener unless overridden.
 */
package com.telmerex.mobile.sdk.nfc.connectivity;

import com.telmerex.mobile.sdk.internal.connection.lib.callback.LibListener;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.AidMode;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.LibCallbackState;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.LibSource;
import java.util.UUID;

/** What NfcConnectivity reports; by default each HCE event goes on as the matching transport-library event of a LibListener. */
public interface ConnectivityCallback extends LibListener {
    /** A reader sent a command APDU to an enabled service. */
    default void onCommandReceived(long id, AidMode mode, byte[] data, UUID session) {
        // The reader's command data goes on as a library response on the listener.
        onResponse(LibSource.LibSourceHce, id, mode, data, session);
    }

    /** A response APDU went to the reader. */
    default void onResponseSent(long id, AidMode mode, byte[] data, UUID session) {
    }

    /** The reader's command is taken; the session waits for its response. */
    default void onSessionAcknowledged(long id, AidMode mode, UUID session) {
        // Goes on as onRequest, which carries no data, only the identifier, mode and session.
        onRequest(LibSource.LibSourceHce, id, mode, session);
    }

    default void onServiceAdded(long id, AidMode mode) {
    }

    default void onServiceEnabled(long id, AidMode mode) {
        // Enabling a service is reported as a card being detected for that identifier and mode.
        onCardDetected(LibSource.LibSourceHce, id, mode);
    }

    default void onServiceDisabled(long id, AidMode mode) {
        // Disabling a service is reported as the card being lost.
        onCardLost(LibSource.LibSourceHce, id, mode);
    }

    default void onServiceRemoved(long id, AidMode mode) {
    }

    default void onHceStateChanged(HceStates.HceState state) {
        switch (state) {
            case HceStateInitDone:
                onStateChanged(LibSource.LibSourceHce, LibCallbackState.LibStateInitDone);
                break;
            case HceStateActive:
                onStateChanged(LibSource.LibSourceHce, LibCallbackState.LibStateEnabled);
                break;
            case HceStateNotActive:
                onStateChanged(LibSource.LibSourceHce, LibCallbackState.LibStateDisabled);
                break;
            case HceStateConnected:
                onStateChanged(LibSource.LibSourceHce, LibCallbackState.LibStateConnected);
                break;
            case HceStateDisconnected:
                onStateChanged(LibSource.LibSourceHce, LibCallbackState.LibStateDisconnected);
                break;
            case HceStateErrorNotSupported:
                onStateChanged(LibSource.LibSourceHce, LibCallbackState.LibStateErrorNotSupported);
                break;
            // HceStateInit and HceStateIdle land here and are not reported.
            default:
                break;
        }
    }

    default void onNfcAdapterStateChanged(HceStates.NfcAdapterState state) {
        // Only the adapter turning off is reported, as LibStateErrorNotActivated; turning on
        // produces no callback.
        if (state == HceStates.NfcAdapterState.NfcAdapterStateOff) {
            onStateChanged(LibSource.LibSourceHce, LibCallbackState.LibStateErrorNotActivated);
        }
    }
}
