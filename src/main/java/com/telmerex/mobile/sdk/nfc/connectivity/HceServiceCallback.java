/*
 * Callbacks from the HCE exchange service: a reader's command with its session id and data, a
 * reader connecting with its UID, disconnection with a maximum APDU size, and shutdown.
 */
package com.telmerex.mobile.sdk.nfc.connectivity;

import android.os.IInterface;
import android.os.RemoteException;

/** What the HCE exchange service reports to the SDK. */
public interface HceServiceCallback extends IInterface {
    void onCommandReceived(long identifier, byte mode, String sessionId, byte[] data) throws RemoteException;

    void onReaderConnected(long identifier, byte mode, byte[] uid) throws RemoteException;

    void onReaderDisconnected(int maxApdu) throws RemoteException;

    void onHceShutdown() throws RemoteException;
}
