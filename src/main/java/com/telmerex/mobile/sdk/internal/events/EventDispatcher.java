/*
 * Fans controller events out to the public listeners: each notify method picks the registered
 * listeners that implement one callback interface, converts internal files, interfaces and message
 * modes into their public forms, and calls one callback on each. A listener that implements
 * several callback interfaces receives the events of each. Errors become public statuses through
 * StatusMapper, with a fixed error kind per method. The listener list is copy-on-write, so adding
 * or removing listeners during a dispatch does not disturb an iteration already running.
 */
package com.telmerex.mobile.sdk.internal.events;

import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.b.device.AddressingMode;
import com.telmerex.mobile.sdk.b.device.MessageMode;
import com.telmerex.mobile.sdk.b.device.ProvisionState;
import com.telmerex.mobile.sdk.b.device.InternalRfInterface;
import com.telmerex.mobile.sdk.b.device.file.SdkFile;
import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.internal.SdkController;
import com.telmerex.mobile.sdk.mapping.NeonFileConverter;
import com.telmerex.mobile.sdk.mapping.StatusMapper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the events of the controller to the registered public listeners of the matching type. */
public class EventDispatcher {
    private final SdkController controller;
    /**
     * Copy-on-write means each iteration sees a snapshot, so a listener may add or remove
     * listeners from inside a callback without a ConcurrentModificationException.
     */
    private final List<TelmerexMobileSdkBaseEventListener> listeners = new CopyOnWriteArrayList<>();

    public EventDispatcher(SdkController controller) {
        this.controller = controller;
    }

    public void addListener(TelmerexMobileSdkBaseEventListener listener) {
        // Duplicates are skipped, as judged by the listener's equals, so a listener registered
        // twice is still called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TelmerexMobileSdkBaseEventListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    /**
     * Builds a fresh list of the listeners that are instances of the type, in registration order;
     * a listener removed after this call still gets the event being dispatched.
     */
    private <T> List<T> of(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (TelmerexMobileSdkBaseEventListener l : listeners) {
            if (type.isInstance(l)) {
                result.add(type.cast(l));
            }
        }
        return result;
    }

    private static TelmerexMobileSdkStatus status(TelmerexMobileSdkError kind, SdkError error) {
        // Pairs the method's fixed error kind with the detailed SdkError.
        return StatusMapper.toStatus(kind, error);
    }

    static RfInterface toPublic(InternalRfInterface rf) {
        // Only BLE maps to BLE; every other value, null included, maps to NFC_HCE.
        return rf == InternalRfInterface.BLE ? RfInterface.BLE : RfInterface.NFC_HCE;
    }

    static LcMessageMode toPublic(MessageMode mode) {
        // Only PLAIN stays plain; every other mode, null included, is reported as encrypted and
        // MACed with file keys.
        return mode == MessageMode.PLAIN ? LcMessageMode.PLAIN : LcMessageMode.ENCRYPTED_MACED_FILE_KEYS;
    }

    /** A request to add a file failed. */
    public void notifyError(SdkError error) {
        for (TelmerexNeonFileEventListener l : of(TelmerexNeonFileEventListener.class)) {
            // Add failures carry ACTIVATE_FILE_FAILED as their error kind.
            l.onAddFileFailed(status(TelmerexMobileSdkError.ACTIVATE_FILE_FAILED, error));
        }
    }

    /** A request to remove a file failed. */
    public void notifyFailure(SdkError error) {
        for (TelmerexNeonFileEventListener l : of(TelmerexNeonFileEventListener.class)) {
            // Remove failures carry DEACTIVATE_FILE_FAILED as their error kind.
            l.onRemoveFileFailed(status(TelmerexMobileSdkError.DEACTIVATE_FILE_FAILED, error));
        }
    }

    public void notifyFileActivated(SdkFile file, InternalRfInterface rf) {
        for (TelmerexNeonFileEventListener l : of(TelmerexNeonFileEventListener.class)) {
            // The file is converted again for each listener.
            l.onFileActivated(NeonFileConverter.convert(file), toPublic(rf));
        }
    }

    public void notifyFileDeactivated(SdkFile file, InternalRfInterface rf) {
        for (TelmerexNeonFileEventListener l : of(TelmerexNeonFileEventListener.class)) {
            l.onFileDeactivated(NeonFileConverter.convert(file), toPublic(rf));
        }
    }

    public void notifyFileChange(SdkFile file) {
        for (TelmerexNeonFileEventListener l : of(TelmerexNeonFileEventListener.class)) {
            l.onFileChanged(NeonFileConverter.convert(file));
        }
    }

    public void notifyMessage(byte[] data, MessageMode mode, InternalRfInterface rf) {
        for (TelmerexReaderEventListener l : of(TelmerexReaderEventListener.class)) {
            // Mode and interface are mapped to their public forms, while the data array itself is
            // passed on, so every listener gets the same array.
            l.onLcMessageReceived(data, toPublic(mode), toPublic(rf));
        }
    }

    public void notifyMessageMode(MessageMode mode, InternalRfInterface rf) {
        for (TelmerexReaderEventListener l : of(TelmerexReaderEventListener.class)) {
            l.onLcMessageDelivered(toPublic(mode), toPublic(rf));
        }
    }

    public void notifyInterfaceEvent(long id, int code, InternalRfInterface rf) {
        for (TelmerexReaderEventListener l : of(TelmerexReaderEventListener.class)) {
            l.onReaderEvent(id, code, toPublic(rf));
        }
    }

    public void notifyInterfaceEventChange(long id, int code, InternalRfInterface rf) {
        for (TelmerexReaderEventListener l : of(TelmerexReaderEventListener.class)) {
            l.onReaderEventChanged(id, code, toPublic(rf));
        }
    }

    /** The registration is pending (waiting for its confirmation code) or was rejected. */
    public void notifyRegistrationState(SdkError error) {
        for (TelmerexMobileSdkRegistrationEventListener l : of(TelmerexMobileSdkRegistrationEventListener.class)) {
            // Registration and sync events all use GENERAL_ERROR as the kind; the SdkError carries
            // the detail.
            l.onRegistrationStateChanged(status(TelmerexMobileSdkError.GENERAL_ERROR, error));
        }
    }

    /** The outcome of a confirmation (register(code)). */
    public void notifyResult(SdkError error) {
        for (TelmerexMobileSdkRegistrationEventListener l : of(TelmerexMobileSdkRegistrationEventListener.class)) {
            l.onRegistrationResult(status(TelmerexMobileSdkError.GENERAL_ERROR, error));
        }
    }

    public void notifySyncError(SdkError error) {
        for (TelmerexMobileSdkSynchronizeEventListener l : of(TelmerexMobileSdkSynchronizeEventListener.class)) {
            l.onSynchronizeFailed(status(TelmerexMobileSdkError.GENERAL_ERROR, error));
        }
    }

    public void notifySyncResult(SdkError error) {
        for (TelmerexMobileSdkSynchronizeEventListener l : of(TelmerexMobileSdkSynchronizeEventListener.class)) {
            l.onSynchronizeFinished(status(TelmerexMobileSdkError.GENERAL_ERROR, error));
        }
    }

    public void notifyConnected() {
        for (TelmerexMobileSdkSynchronizeEventListener l : of(TelmerexMobileSdkSynchronizeEventListener.class)) {
            l.onSynchronizeStarted();
        }
    }

    public void notifyInterfaceActivated(long id, AddressingMode mode, InternalRfInterface rf) {
        for (TelmerexMobileSdkEventListener l : of(TelmerexMobileSdkEventListener.class)) {
            // Only the id and the public interface reach listeners; the addressing mode is not
            // passed on.
            l.onRfInterfaceActivated(id, toPublic(rf));
        }
    }

    public void notifyInterfaceDeactivated(long id, AddressingMode mode, InternalRfInterface rf) {
        for (TelmerexMobileSdkEventListener l : of(TelmerexMobileSdkEventListener.class)) {
            l.onRfInterfaceDeactivated(id, toPublic(rf));
        }
    }

    public void notifyInterfaceState(InternalRfInterface rf, ProvisionState state) {
        for (TelmerexMobileSdkEventListener l : of(TelmerexMobileSdkEventListener.class)) {
            // The provision state reaches listeners as its enum constant name, so state must not
            // be null.
            l.onRfInterfaceStateChanged(toPublic(rf), state.name());
        }
    }

    public void notifyStopped() {
        for (TelmerexMobileSdkEventListener l : of(TelmerexMobileSdkEventListener.class)) {
            l.onSdkStopped();
        }
    }

    public void notifyPasswordSent(byte[] data, InternalRfInterface rf) {
        for (TelmerexMobileSdkPasswordEventListener l : of(TelmerexMobileSdkPasswordEventListener.class)) {
            // The password bytes are handed over unchanged together with the public interface.
            l.onPasswordSent(data, toPublic(rf));
        }
    }
}
