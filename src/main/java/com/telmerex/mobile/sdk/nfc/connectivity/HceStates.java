package com.telmerex.mobile.sdk.nfc.connectivity;

/** States of the HCE library and of the NFC adapter. */
public final class HceStates {
    private HceStates() {
    }

    /**
     * Only some of these states reach the transport library, as mapped in
     * ConnectivityCallback.onHceStateChanged.
     */
    public enum HceState { HceStateInit, HceStateInitDone, HceStateErrorNotSupported, HceStateIdle, HceStateNotActive, HceStateActive, HceStateConnected, HceStateDisconnected }

    public enum NfcAdapterState { NfcAdapterStateOff, NfcAdapterStateOn }
}
