/*
 * Puts a BLE adapter and an NFC HCE connectivity object behind one API in which every call names
 * its transport through a TransportType. start() builds both transports, and the readiness flags
 * it records guard the command methods, which turn a ProtocolKind into the library's AidMode and
 * call the chosen transport. Library callbacks come back through this object, are turned into SDK
 * types and go on to DataAccess (state and card events) or CommandSession (requests, responses,
 * failures). start() must run before the other methods, because until then the sessions and
 * handlers are null.
 */
package com.telmerex.mobile.sdk.session;

import android.content.Context;

import com.telmerex.mobile.sdk.api.transport.types.InterfaceState;
import com.telmerex.mobile.sdk.api.transport.types.ProtocolKind;
import com.telmerex.mobile.sdk.api.transport.types.TransportType;
import com.telmerex.mobile.sdk.ble.BleLibAdapter;
import com.telmerex.mobile.sdk.ble.BleLibException;
import com.telmerex.mobile.sdk.ble.BleLibModes;
import com.telmerex.mobile.sdk.ble.ServiceAddException;
import com.telmerex.mobile.sdk.ble.ServiceLookupException;
import com.telmerex.mobile.sdk.ble.ServiceStateException;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.LibListener;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.AidMode;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.LibCallbackState;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.LibSource;
import com.telmerex.mobile.sdk.nfc.connectivity.ConnectivityCallback;
import com.telmerex.mobile.sdk.nfc.connectivity.NfcConnectivity;
import com.telmerex.mobile.sdk.nfc.connectivity.NfcException;

import java.util.UUID;

public class SessionManager implements LibListener, ConnectivityCallback {

    /**
     * Replaced by a new adapter on each successful or failed setRole call that gets past
     * release().
     */
    private BleLibAdapter bleSession;
    private NfcConnectivity hceSession;

    /**
     * Gets request and response callbacks and local delivery failures, so deliver() must not run
     * before start().
     */
    private CommandSession dataHandler;
    /**
     * Gets interface state changes and card detected or lost events.
     */
    private DataAccess listener;

    private Context context;
    /**
     * Set only by start(): true once initialize() returned without throwing; setRole() never
     * updates it.
     */
    private boolean bleReady = false;
    private boolean hceReady = false;

    public SessionManager(Context context) {
        this.context = context;
    }

    /**
     * Each transport is set up on its own, so a failure in one leaves the other usable, with only
     * its flag left false.
     */
    public void start(DataAccess dataAccess, CommandSession dataHandler) {
        listener = dataAccess;
        this.dataHandler = dataHandler;

        try {
            //noinspection ConstantConditions
            bleSession = new BleLibAdapter(context);
            // The listener is attached before initialize() so that callbacks raised during
            // initialization already reach this object.
            bleSession.setListener(this);
            bleSession.initialize(BleLibModes.Mode.BleLibModeSlave);
            bleReady = true;
        } catch (BleLibException ex) {
            bleReady = false;
        }

        try {
            // If the constructor throws, hceSession keeps its earlier value, which is null on a
            // first start, hence the null check below; if start() throws instead, the object
            // exists but hceReady stays false.
            hceSession = new NfcConnectivity(context, this);
            hceSession.start();
            hceReady = true;
        } catch (NfcException ex) {
            hceReady = false;
        }

        // switch off at this point of time!
        if (hceSession != null) {
            hceSession.removeAllServices(true);
        }
    }

    /**
     * Each transport is shut down in its own try block, so a failing BLE restart does not skip the
     * HCE cleanup; the ready flags and handlers stay as they are.
     */
    public void stop() {
        try {
            if (bleSession != null) {
                bleSession.restart();
            }
        } catch (Exception ignore) {
        }

        try {
            if (hceSession != null) {
                hceSession.removeAllServices(true);
            }
        } catch (Exception ignore) {
        }
    }

    // Commands
    public String getVersion(TransportType source) {
        switch (source) {
            case HCE: {
                if (hceReady) {
                    return hceSession.getVersion();
                }
                break;
            }
            case BLE: {
                if (bleReady) {
                    return bleSession.getVersion();
                }
                break;
            }
            default:
                break;
        }
        // Fallback for an unready or unknown transport, so callers always get a string.
        return "0.0.0.0";
    }

    public boolean isAvailable(TransportType source) {
        switch (source) {
            case HCE: {
                // The flag is checked first, and the && short-circuit keeps a null session from
                // being called when start() failed.
                return hceReady && hceSession.isHceSupported();
            }
            case BLE: {
                return bleReady && bleSession.isReady();
            }
            default:
                return false;
        }
    }

    /**
     * HCE gives true unless addService throws; BLE gives the library's own result, and a
     * ServiceAddException also counts as true, so only other BleLibExceptions give false.
     */
    public boolean sendCommand(long transactionId, ProtocolKind protocol, TransportType source) {
        // A ProtocolKind of Unknown is sent as MobileAppIdMode.
        AidMode mode = toLibMode(protocol);
        switch (source) {
            case HCE: {
                if (!hceReady) {
                    return false;
                }
                try {
                    hceSession.addService(transactionId, mode);
                    return true;
                } catch (NfcException ex) {
                    return false;
                }
            }
            case BLE: {
                if (!bleReady) {
                    return false;
                }
                try {
                    return bleSession.addService(transactionId, mode);
                } catch (ServiceAddException ex) {
                    return true;
                } catch (BleLibException ex) {
                    return false;
                }
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Same pattern as sendCommand with enableService; for BLE a ServiceStateException counts as
     * success.
     */
    public boolean sendRequest(long transactionId, ProtocolKind protocol, TransportType source) {
        AidMode mode = toLibMode(protocol);
        switch (source) {
            case HCE: {
                if (!hceReady) {
                    return false;
                }
                try {
                    hceSession.enableService(transactionId, mode);
                    return true;
                } catch (NfcException ex) {
                    return false;
                }
            }
            case BLE: {
                if (!bleReady) {
                    return false;
                }
                try {
                    return bleSession.enableService(transactionId, mode);
                } catch (ServiceStateException ex) {
                    return true;
                } catch (BleLibException ex) {
                    return false;
                }
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Same pattern with disableService; the HCE call passes false as its third argument, and for
     * BLE a ServiceLookupException counts as success.
     */
    public boolean sendResponse(long transactionId, ProtocolKind protocol, TransportType source) {
        AidMode mode = toLibMode(protocol);
        switch (source) {
            case HCE: {
                if (!hceReady) {
                    return false;
                }
                try {
                    hceSession.disableService(transactionId, mode, false);
                    return true;
                } catch (NfcException ex) {
                    return false;
                }
            }
            case BLE: {
                if (!bleReady) {
                    return false;
                }
                try {
                    return bleSession.disableService(transactionId, mode);
                } catch (ServiceLookupException ex) {
                    return true;
                } catch (BleLibException ex) {
                    return false;
                }
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Same pattern with removeService; for BLE both ServiceStateException and
     * ServiceLookupException count as success.
     */
    public boolean sendRaw(long transactionId, ProtocolKind protocol, TransportType source) {
        AidMode mode = toLibMode(protocol);
        switch (source) {
            case HCE: {
                if (!hceReady) {
                    return false;
                }
                try {
                    hceSession.removeService(transactionId, mode, false);
                    return true;
                } catch (NfcException ex) {
                    return false;
                }
            }
            case BLE: {
                if (!bleReady) {
                    return false;
                }
                try {
                    return bleSession.removeService(transactionId, mode);
                } catch (ServiceStateException ex) {
                    return true;
                } catch (ServiceLookupException ex) {
                    return true;
                } catch (BleLibException ex) {
                    return false;
                }
            }
            default:
                break;
        }
        return false;
    }

    // BLE State Control
    public boolean setChannel(int channel) {
        // Any exception, including a null bleSession before start(), is caught and reported as
        // false.
        try {
            bleSession.setRssi(channel);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Unlike setChannel, nothing is caught here, so start() must have run first.
     */
    public int getTransmitPower() {
        return bleSession.getRssi();
    }

    /**
     * Matching ignores case, so "Medium" selects the medium level, while null or an unknown word
     * such as "max" returns false without calling the adapter.
     */
    public boolean setPowerLevel(String level) {
        if (level != null) {
            // This starting value is only used when one of the branches below replaces it, since
            // convert becomes false otherwise.
            BleLibModes.BleLibPowerLevel pwrLevel = BleLibModes.BleLibPowerLevel.BleLibPowerLevelHigh;
            boolean convert = true;

            if (level.equalsIgnoreCase("high")) {
                pwrLevel = BleLibModes.BleLibPowerLevel.BleLibPowerLevelHigh;
            } else if (level.equalsIgnoreCase("medium")) {
                pwrLevel = BleLibModes.BleLibPowerLevel.BleLibPowerLevelMedium;
            } else if (level.equalsIgnoreCase("low")) {
                pwrLevel = BleLibModes.BleLibPowerLevel.BleLibPowerLevelLow;
            } else if (level.equalsIgnoreCase("ultralow")) {
                pwrLevel = BleLibModes.BleLibPowerLevel.BleLibPowerLevelUltraLow;
            } else {
                convert = false;
            }

            if (convert) {
                return bleSession.setPowerLevel(pwrLevel);
            }
        }
        return false;
    }

    public String getPowerLevel() {
        // Stays "unknown" if the adapter throws or reports a level not mapped below.
        String result = "unknown";
        try {
            BleLibModes.BleLibPowerLevel pwrLevel = bleSession.getPowerLevel();

            switch (pwrLevel) {
                case BleLibPowerLevelHigh:
                    result = "high";
                    break;
                case BleLibPowerLevelMedium:
                    result = "medium";
                    break;
                case BleLibPowerLevelLow:
                    result = "low";
                    break;
                case BleLibPowerLevelUltraLow:
                    result = "ultralow";
                    break;
                default:
                    break;
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * Unlike setPowerLevel, matching here is case-sensitive, and role must not be null. The old
     * adapter is released and a new one is built and initialized in the requested mode; if
     * initialize() throws, the new, uninitialized adapter stays in bleSession and false is
     * returned.
     */
    public boolean setRole(String role) {
        if (role.equals("peripheral") || role.equals("central")) {

            try {
                bleSession.release();

                //noinspection ConstantConditions
                bleSession = new BleLibAdapter(context);
                bleSession.setListener(this);

                if (role.equals("peripheral")) {
                    bleSession.initialize(BleLibModes.Mode.BleLibModeSlave);
                } else if (role.equals("central")) {
                    bleSession.initialize(BleLibModes.Mode.BleLibModeMaster);
                } else {
                    return false;
                }
                return true;

            } catch (BleLibException ignore) {
            }
        }
        return false;
    }

    public String getRole() {
        // Central and peripheral here are the inverse of the strings accepted by setRole, so a
        // successful setRole("central") then reads back as "central".
        BleLibModes.Mode mode = bleSession.getMode();
        String name;
        switch (mode) {
            case BleLibModeSlave: {
                name = "peripheral";
                break;
            }
            case BleLibModeMaster: {
                name = "central";
                break;
            }
            default: {
                // Capitalized, unlike the "unknown" returned by getPowerLevel.
                name = "Unknown";
                break;
            }
        }
        return name;
    }

    // Data
    public void deliver(TransportType source, long transactionId, ProtocolKind protocol, UUID endPoint, byte[] data) {

        AidMode mode = toLibMode(protocol);
        // reported as failed unless the write went out on a ready interface
        boolean callAbort = true;

        switch (source) {
            case HCE: {
                // The ready flag is read before the delivery call, so an HCE failure is reported
                // only when the interface is not ready.
                callAbort = !hceReady;
                hceSession.deliverResponse(transactionId, mode, data);
                break;
            }
            case BLE: {
                try {
                    // callAbort is set only after writeData returns, so a thrown BleLibException
                    // leaves it true and the failure is reported; the last argument passes 0.
                    bleSession.writeData(transactionId, mode, data, 0);
                    callAbort = !bleReady;
                } catch (BleLibException ignore) {
                }
                break;
            }
            default:
                break;
        }

        if (callAbort) {
            dataHandler.onResponseFailed(transactionId, protocol, source, endPoint, data);
        }
    }

    // Callbacks
    @Override
    public void onStateChanged(LibSource source, LibCallbackState state) {
        TransportType from = toSource(source);
        InterfaceState to = toInterfaceState(state);

        // Card and state events go to listener, while data events below go to dataHandler.
        listener.onStateChanged(from, to);
    }

    @Override
    public void onCardDetected(LibSource source, long transactionId, AidMode mode) {
        TransportType from = toSource(source);
        ProtocolKind protocol = toProtocolKind(mode);

        listener.onCardDetected(transactionId, protocol, from);
    }

    @Override
    public void onCardLost(LibSource source, long transactionId, AidMode mode) {
        TransportType from = toSource(source);
        ProtocolKind protocol = toProtocolKind(mode);

        listener.onCardLost(transactionId, protocol, from);
    }

    @Override
    public boolean onRequest(LibSource source, long transactionId, AidMode mode, UUID endPoint) {
        TransportType from = toSource(source);
        ProtocolKind protocol = toProtocolKind(mode);

        // The handler's answer is returned to the library unchanged.
        return dataHandler.onRequest(transactionId, protocol, from, endPoint);
    }

    @Override
    public void onResponse(LibSource source, long transactionId, AidMode mode, byte[] data, UUID endPoint) {
        TransportType from = toSource(source);
        ProtocolKind protocol = toProtocolKind(mode);

        dataHandler.onResponse(transactionId, protocol, from, endPoint, data);
    }

    @Override
    public void onResponseFailed(LibSource source, long transactionId, AidMode mode, byte[] data, UUID endPoint) {
        TransportType from = toSource(source);
        ProtocolKind protocol = toProtocolKind(mode);

        // Failures reported by the library take the same path as the local failures raised in
        // deliver().
        dataHandler.onResponseFailed(transactionId, protocol, from, endPoint, data);
    }

    private TransportType toSource(LibSource source) {
        switch (source) {
            case LibSourceBle:
                return TransportType.BLE;
            case LibSourceHce:
                return TransportType.HCE;
            default:
                // Any source not listed, such as one added to LibSource later, becomes UNKNOWN
                // rather than throwing.
                return TransportType.UNKNOWN;
        }
    }

    /**
     * Maps each library state one to one; anything else becomes InterfaceStateUnknown.
     */
    private InterfaceState toInterfaceState(LibCallbackState state) {
        switch (state) {
            case LibStateUnknown:
                return InterfaceState.InterfaceStateUnknown;
            case LibStateInitDone:
                return InterfaceState.InterfaceStateInitDone;
            case LibStateDisabled:
                return InterfaceState.InterfaceStateDisabled;
            case LibStateEnabled:
                return InterfaceState.InterfaceStateEnabled;
            case LibStateConnected:
                return InterfaceState.InterfaceStateConnected;
            case LibStateDisconnected:
                return InterfaceState.InterfaceStateDisconnected;
            case LibStateErrorNotSupported:
                return InterfaceState.InterfaceStateErrorNotSupported;
            case LibStateErrorNotActivated:
                return InterfaceState.InterfaceStateErrorNotActivated;
            case LibStateErrorGeneral:
                return InterfaceState.InterfaceStateErrorGeneral;
            default:
                return InterfaceState.InterfaceStateUnknown;
        }
    }

    /**
     * Unlike toLibMode, unmapped values become Unknown, so a round trip of Unknown through
     * toLibMode and back yields MobileAppIdMode.
     */
    private ProtocolKind toProtocolKind(AidMode mode) {
        switch (mode) {
            case ProjectIdMode:
                return ProtocolKind.ProjectIdMode;
            case MobileAppIdMode:
                return ProtocolKind.MobileAppIdMode;
            default:
                return ProtocolKind.Unknown;
        }
    }

    private AidMode toLibMode(ProtocolKind protocol) {
        switch (protocol) {
            case ProjectIdMode:
                return AidMode.ProjectIdMode;
            case MobileAppIdMode:
                return AidMode.MobileAppIdMode;
            default:
                return AidMode.MobileAppIdMode;
        }
    }
}
