package com.telmerex.mobile.sdk.internal.connection.lib.callback;

import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.AidMode;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.LibCallbackState;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.LibSource;
import java.util.UUID;

/** What the transport libraries (BLE, HCE) report to the session manager. */
public interface LibListener {
    /**
     * Called for both transports; the source tells which library changed state.
     */
    void onStateChanged(LibSource source, LibCallbackState state);

    /** A service of the transport became reachable for a reader. */
    void onCardDetected(LibSource source, long id, AidMode mode);

    /**
     * Counterpart of onCardDetected for the same source, id and mode.
     */
    void onCardLost(LibSource source, long id, AidMode mode);

    /** A reader asks the service for data; true when the session will answer. */
    boolean onRequest(LibSource source, long id, AidMode mode, UUID endPoint);

    /** A reader sent data to the service. */
    void onResponse(LibSource source, long id, AidMode mode, byte[] data, UUID endPoint);

    /**
     * Failure counterpart of onResponse, with the same arguments.
     */
    void onResponseFailed(LibSource source, long id, AidMode mode, byte[] data, UUID endPoint);
}
