/*
 * Drives host card emulation for the app: it keeps a table of services keyed by identifier and AID
 * mode, registers and unregisters their AIDs with the platform CardEmulation API for one handler
 * component, and relays reader commands and responses through a bound HceService. After
 * construction, start() starts and binds the exchange service and runs initialize(), after which
 * recheckStatesAndServices() moves hceState through init, idle, active and connected states.
 * Public calls such as enableService or disableService change an entry at once when no reader is
 * connected; otherwise they park it, and later rechecks, for example after a reader disconnects,
 * can pick parked entries up. Reader and shutdown events arrive through the HceServiceCallback
 * methods and adapter changes through a broadcast receiver, and results go out through
 * ConnectivityCallback.
 */
package com.telmerex.mobile.sdk.nfc.connectivity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.AidMode;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class NfcConnectivity implements HceServiceCallback{

    /**
     * Static, so the bound service proxy and its flag are shared by every NfcConnectivity in the
     * process; whichever connection reports last sets them.
     */
    private static HceService hceService;
    private static boolean serviceBound = false;

    /**
     * Lets the anonymous ServiceConnection pass the outer instance to registerCallback, since
     * inside that class 'this' is the connection.
     */
    private final NfcConnectivity self = this;

    /**
     * Maps adapter broadcasts to adapterState. Only the settled ON and OFF states trigger
     * onNfcStateChanged; turning-on, turning-off and unknown states are ignored, so a transition
     * is handled once it completes.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                boolean change = true;
                // A broadcast without the extra is read as STATE_OFF.
                final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
                        NfcAdapter.STATE_OFF);
                switch (state) {
                    case NfcAdapter.STATE_OFF:
                        adapterState = HceStates.NfcAdapterState.NfcAdapterStateOff;
                        break;
                    case NfcAdapter.STATE_TURNING_ON:
                        change = false;
                        break;
                    case NfcAdapter.STATE_ON:
                        adapterState = HceStates.NfcAdapterState.NfcAdapterStateOn;
                        break;
                    case NfcAdapter.STATE_TURNING_OFF:
                        change = false;
                        break;
                    default:
                        change = false;
                        break;
                }
                if (change) {
                    onNfcStateChanged();
                }
            }
        }
    };

    /**
     * Binding completes asynchronously after start(); until onServiceConnected runs, serviceBound
     * stays false and deliverResponse cannot reach the service.
     */
    private ServiceConnection hceServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (NfcConnectivity.debugLogging)
                logDebug("on Service Connected");

            hceService = HceService.HceServiceStub.asInterface(service);
            serviceBound = true;
            try {
                // A RemoteException here is only logged: the service stays marked bound, so
                // responses can still be sent, but no reader events reach this instance.
                hceService.registerCallback(self);
            } catch (RemoteException e) {
                if (NfcConnectivity.debugLogging)
                    logDebug("Remote Exception");
            }
        }
        public void onServiceDisconnected(ComponentName arg0) {
            if (NfcConnectivity.debugLogging)
                logDebug("on Service Disconnected");


            // Cleared together so deliverResponse treats the service as gone once the connection
            // is lost.
            hceService = null;
            serviceBound = false;
        }
    };

    private Context context;
    private ConnectivityCallback callback;
    private boolean hceSupported;
    /**
     * Service table keyed by the pair (identifier, AidMode); addService keeps at most one entry
     * per pair.
     */
    private List<HceServiceEntry> services;

    private PackageManager packageManager;
    private NfcAdapter nfcAdapter;
    private CardEmulation cardEmulation;
    private ComponentName hceHandlerComponent;
    private ComponentName exchangeComponent;
    private Intent serviceIntent;

    /**
     * Current state of the machine driven by recheckStatesAndServices; starts at HceStateInit.
     */
    private HceStates.HceState hceState;

    private boolean connectedToReader;
    /**
     * Cached result of the last queryNfcEnabled, refreshed in initialize and onNfcStateChanged.
     */
    private boolean nfcEnabled;
    /**
     * Gate for the HceStateInit case: set by initialize and when the adapter turns on, cleared
     * when the machine finds NFC off.
     */
    private boolean initialized;

    /**
     * Written by the receiver and by queryNfcEnabled, and passed to onNfcAdapterStateChanged.
     */
    private HceStates.NfcAdapterState adapterState;
    /**
     * Starts at 255 and is replaced by the value passed to onReaderDisconnected.
     */
    private int maxApduLength;

    /**
     * Session of the last accepted command; null until one arrives, and reported with every later
     * response.
     */
    private UUID sessionId;

    /**
     * Fixed two-byte reply sent when a command targets an unknown or not enabled service.
     */
    private static final byte[] errorResponse = { 0x6f, 0x00 };

    /**
     * Guards every log call in this class.
     */
    private static boolean debugLogging;

    /** ###PUBLIC INTERFACE############################################################################################ */

    /**
     * Instantiate a new NFC Connectivity
     * @param context the current android context
     * @param callback A callback for the events during runtime
     * @throws NfcException
     */
    public NfcConnectivity(Context context, ConnectivityCallback callback) throws NfcException {
        if (NfcConnectivity.debugLogging) {
            logDebug("Create NfcConnectivity");
        }

        // Null arguments are rejected before any platform lookup.
        if (context == null) {
            throw new NfcException("Context not valid");
        }
        if (callback == null) {
            throw new NfcException("Callback Object is not valid");
        }
        this.context = context;
        this.callback = callback;

        // The adapter, card emulation instance and component names must be set before
        // checkHceAvailable runs below, because the support check reads all of them; any exception
        // thrown in this block is rethrown wrapped in an NfcException.
        try {
            this.packageManager = context.getPackageManager();
            this.nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            if (this.nfcAdapter == null) {
                throw new NfcException("No NFC support found");
            }
            this.cardEmulation = CardEmulation.getInstance(this.nfcAdapter);
            if (this.cardEmulation == null) {
                throw new NfcException("No Card emulation support found");
            }

            this.hceHandlerComponent = new ComponentName(this.context, NfcHceHandler.class);
            this.exchangeComponent = new ComponentName(this.context, NfcHceExchange.class);
        } catch (Exception e) {
            throw new NfcException(e);
        }

        // The receiver is registered before the support check, so the instance listens for adapter
        // changes even when HCE turns out to be unsupported; unbindAndUnregister removes it.
        this.context.registerReceiver(adapterStateReceiver,
                new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

        this.hceState = HceStates.HceState.HceStateInit;

        // hceSupported is assigned only here; if it is false the first recheck after initialize
        // moves the machine to HceStateErrorNotSupported.
        this.hceSupported = checkHceAvailable();
        this.services = Collections.synchronizedList(new ArrayList<HceServiceEntry>());
        this.nfcEnabled = false;
        this.initialized = false;
        this.maxApduLength = 255;
    }

    /**
     * Start the Connectivity Services.
     */
    public void start() {
        /* start and bind */

        this.serviceIntent = new Intent(context, NfcHceExchange.class);
        // startService makes the exchange service a started service, and BIND_AUTO_CREATE creates
        // it for the binding if needed.
        context.startService(this.serviceIntent);
        context.bindService(this.serviceIntent, hceServiceConnection, Context.BIND_AUTO_CREATE);

        // initialize runs right away, without waiting for the binding, so state callbacks can
        // arrive before hceService is set.
        this.initialize();
    }

    /**
     * Deliver the response apdu to the reader
     *
     * @param identifier
     * @param aidMode
     * @param responseData
     */
    public void deliverResponse(long identifier, AidMode aidMode, byte[] responseData) {
        // Sends the response through the bound service if there is one; when unbound, or on
        // RemoteException, the data is dropped after logging.
        try {
            if (NfcConnectivity.serviceBound) {
                hceService.sendResponse(responseData);
            } else {
                if (NfcConnectivity.debugLogging)
                    logDebug("Service not found...");

            }
        } catch (RemoteException e) {
            if (NfcConnectivity.debugLogging)
                logError(e);
        }

        // onResponseSent fires in every case, even when nothing was sent, with the session id of
        // the last accepted command, which is null if none has arrived.
        if (callback != null) {
            callback.onResponseSent(identifier, aidMode, responseData, this.sessionId);
        }
    }

    /**
     * Add an identifier into the HCE Service
     *
     * @param identifier
     * @param mode
     * @throws NfcException
     */
    public void addService(long identifier, AidMode mode) throws NfcException {
        if (NfcConnectivity.debugLogging)
            logDebug("add AID ");


        // Adding an existing (identifier, mode) pair does not duplicate it but overwrites its
        // state with ServiceStateAdded, without touching any AID already registered;
        // onServiceAdded fires either way.
        HceServiceEntry entry = findService(identifier, mode);
        if (entry != null) {
            // service already added
            entry.setState(ServiceState.ServiceStateAdded);
        } else {
            entry = new HceServiceEntry(identifier, mode);
            entry.setState(ServiceState.ServiceStateAdded);
            services.add(entry);
        }

        if (callback != null) {
            callback.onServiceAdded(entry.getId(), entry.getMode());
        }
    }

    /**
     * Enable the emulation of a service
     *
     * @param identifier
     * @param mode
     * @throws NfcException
     */
    public void enableService(long identifier, AidMode mode) throws NfcException {

        if (NfcConnectivity.debugLogging)
            logDebug("enable AID called");

        // Only entries created by addService can be enabled.
        HceServiceEntry entry = findService(identifier, mode);
        if (entry == null) {
            throw new NfcException("Service not found");
        }

        boolean result = false;
        // Three outcomes: with no reader and with NFC on and HCE supported, the AID is registered
        // at once and a failure throws; with no reader but NFC off or HCE unsupported, the entry
        // is parked as not ready; with a reader connected, registration is deferred and the entry
        // is parked as busy.
        if (!isConnected()) {
            /* activate AID directly */
            if (isNfcEnabled() && isHceSupported()) {
                result = registerAid(entry);
                if (!result) {
                    throw new NfcException("Unable to enable service with identifier "
                            + entry.getId() + " and mode " + entry.getMode());

                }
            } else {
                /* we are in an pending activation state */
                entry.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
            }
        } else {
            /* we are in an pending activation state */
            entry.setState(ServiceState.ServiceStateEnabled_HCE_busy);
        }

        if (result) {
            entry.setState(ServiceState.ServiceStateEnabled);
        }

        // The recheck lets the state machine move to HceStateActive now that an entry may be
        // enabled, and run its activation passes.
        recheckStatesAndServices();

        // onServiceEnabled is sent here only for immediate registration; parked entries get it
        // from the activation passes when they are registered later.
        if (result && callback != null) {
            callback.onServiceEnabled(entry.getId(), entry.getMode());
        }
    }

    /**
     * Disable an emulated (or waiting to be emulated) service
     *
     * @param identifier
     * @param mode
     * @param immediate
     * @throws NfcException
     */
    public void disableService(long identifier, AidMode mode, boolean immediate)
            throws NfcException {

        if (NfcConnectivity.debugLogging)
            logDebug("disable AID called");


        HceServiceEntry entry = findService(identifier, mode);
        if (entry == null) {
            throw new NfcException("Service not found");
        }

        boolean result = false;
        // interested is decided from the state before this call changes it: when the entry is
        // still pending or waiting for a change, onServiceDisabled is not sent here.
        boolean interested = false;

        /* prevent sending stateChanged when service not yet processed */
        if (entry.isPendingDeactivation() || entry.isWaitingActivation() || entry.isPendingActivation()) {
            interested = true;
        }
        // With no reader the AID is removed at once and a failure throws, leaving the entry's
        // state unchanged; with a reader connected the entry is marked busy-disabled and its AID
        // stays registered for now.
        if (!isConnected()) {
            result = unregisterAid(entry);
            if (!result) {
                throw new NfcException("Unable to disable service with identifier "
                        + entry.getId() + " and mode " + entry.getMode());
            }
        } else {
            entry.setState(ServiceState.ServiceStateDisabled_HCE_busy);
        }

        if (result) {
            entry.setState(ServiceState.ServiceStateDisabled);
        }

        if ((!interested) && (callback != null)) {
            callback.onServiceDisabled(entry.getId(), entry.getMode());
        }


        // Unlike enableService, the recheck runs after the callback.
        recheckStatesAndServices();
    }

    /**
     * Remove the service from emulation entirely
     *
     * @param identifier
     * @param mode
     * @param silent
     * @throws NfcException
     */
    public void removeService(long identifier, AidMode mode, boolean silent) throws NfcException {

        if (NfcConnectivity.debugLogging)
            logDebug("Remove AID, silent:" + silent);

        HceServiceEntry entry = findService(identifier, mode);
        if (entry == null) {
            throw new NfcException("Service not found");
        }

        // A busy entry is left in the table and the call returns with no callback and no error.
        if (entry.isBusy()) {
            /* still in active state */

            if (NfcConnectivity.debugLogging)
                logDebug("service is in busy state..");

            return;
        }

        // Active entries are disabled first, with the silent flag passed as disableService's
        // immediate argument; a failure to unregister throws out of here before the entry is
        // removed.
        if (entry.isActive()) {
            disableService(entry.getId(), entry.getMode(), silent);
            // In silent mode the state is forced to ServiceStateDisabled even when a reader is
            // connected and disableService only marked it busy; otherwise the state machine is
            // rechecked once more.
            if (silent) {
                entry.setState(ServiceState.ServiceStateDisabled);
            } else {
                recheckStatesAndServices();
            }
        }

        // Removal happens whether the entry was disabled at once or only marked busy.
        services.remove(entry);
        if (!silent) {
            if (callback != null) {
                callback.onServiceRemoved(entry.getId(), entry.getMode());
            }
        }
    }

    /**
     * Remove all the services from emulation
     *
     * @param silent
     */
    public void removeAllServices(boolean silent) {

        if (NfcConnectivity.debugLogging)
            logDebug("Remove all AIDs -> silent:" + silent);


        // Nothing is removed when card emulation or the handler component is missing.
        if (this.cardEmulation == null)
            return;

        if (this.hceHandlerComponent == null)
            return;

        // Entries are copied first because removeService changes services, and iterating the list
        // directly would fail. Each (identifier, mode) pair is kept, so both modes of an id are
        // removed.
        List<HceServiceEntry> copy = new ArrayList<>(services);


        for (HceServiceEntry idEntry : copy) {

            try {
                removeService(idEntry.getId(), idEntry.getMode(), silent);
            } catch (NfcException e) {
                // services that cannot be removed are skipped
            }
        }
    }

    @Override
    public void onCommandReceived(long identifier, byte mode, String sessionId, byte[] data)
            throws RemoteException {
        if (debugLogging) {
            logDebug("--> Data in HCE Lib received:" + "\n" + NfcLog.toHexString(data));
        }

        // The raw mode byte maps 1 to MobileAppIdMode and every other value, including 0, to
        // ProjectIdMode.
        AidMode aidMode = AidMode.ProjectIdMode;
        if (mode == 1) {
            aidMode = AidMode.MobileAppIdMode;
        }

        // Commands for an unknown pair, or for an entry that is not exactly ServiceStateEnabled,
        // are answered with errorResponse through deliverResponse, which also reports
        // onResponseSent to the app.
        HceServiceEntry service = findService(identifier, aidMode);
        if (service == null) {
            if (NfcConnectivity.debugLogging)
                logDebug("Service not found");

            deliverResponse(identifier, aidMode, errorResponse);
            return;
        }

        if (service.getState() != ServiceState.ServiceStateEnabled) {
            if (NfcConnectivity.debugLogging)
                logDebug("Service has wrong state -> State:" + service.getState());

            deliverResponse(identifier, aidMode, errorResponse);
            return;
        }

        // UUID.fromString throws IllegalArgumentException for a malformed string. The session id
        // is stored only after the entry checks pass, so errorResponse replies carry the previous
        // session.
        this.sessionId = UUID.fromString(sessionId);

        if (callback != null) {
            // The response APDU comes back later through deliverResponse.
            callback.onCommandReceived(identifier, aidMode, data, this.sessionId);
            // Acknowledgement follows the command callback, after the app has been handed the
            // data.
            callback.onSessionAcknowledged(identifier, aidMode, this.sessionId);
        }
    }

    @Override
    public void onReaderConnected(long identifier, byte mode, byte[] uid)
            throws RemoteException {
        if (debugLogging) {
            logDebug("--> Connected to reader");
        }

        // Only the reader flag changes here; the recheck then moves HceStateActive to
        // HceStateConnected.
        setConnected(true);
        this.recheckStatesAndServices();
    }

    @Override
    public void onReaderDisconnected(int max) throws RemoteException {

        // The reader's maximum is stored before the recheck; in HceStateConnected the recheck
        // reports Disconnected, returns to Active and runs the activation and deactivation passes.
        this.maxApduLength = max;
        setConnected(false);
        this.recheckStatesAndServices();
    }

    @Override
    public void onHceShutdown() throws RemoteException {
        // Silent removal unregisters the AIDs of active entries without removal callbacks; then
        // the binding and the adapter receiver are released.
        removeAllServices(true);
        this.unbindAndUnregister();
    }

    /**
     * Each release is wrapped separately because the platform throws IllegalArgumentException when
     * a connection is not bound or a receiver is not registered, for example on a second shutdown;
     * one failure does not skip the other.
     */
    private void unbindAndUnregister() {

        if (this.context != null) {

            if (hceServiceConnection != null) {
                try {
                    context.unbindService(hceServiceConnection);
                } catch (Exception e) {
                    if (debugLogging) {
                        logDebug("Error while unbind service :" + e);
                    }
                }
            }

            if (adapterStateReceiver != null) {
                try {
                    context.unregisterReceiver(adapterStateReceiver);
                } catch (Exception e) {
                    if (debugLogging) {
                        logDebug("Error while unregister receiver :" + e);
                    }
                }
            }
        }
    }

    /**
     * Checks if the current system supports HCE
     *
     * @return true of false
     */
    private boolean checkHceAvailable() {
        try {
            // A simulated mode reported by NfcLog makes the check pass without looking at the
            // device.
            if (NfcLog.isHceSimulated()) {
                return true;
            }

            if (nfcAdapter == null)
                return false;

            // Requires the platform HCE feature, then the manifest checks and probe registration
            // in checkServiceRegistered; any exception along the way yields false.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                return false;
            }
            if (!checkServiceRegistered()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            if (NfcConnectivity.debugLogging) {
                logDebug(e.getLocalizedMessage());
            }
        }
        return false;
    }


    /**
     * Check if the mandatory services are registered in the android application
     *
     * @return
     */
    private boolean checkServiceRegistered() {
        if (packageManager == null)
            return false;

        boolean intentReceiveFound = false;
        boolean metaFound = false;
        try {
            // The handler service must exist, be protected by BIND_NFC_SERVICE and carry the host
            // APDU service meta-data key, and the app must contain an xml resource named
            // apduservice; getIdentifier returns 0 when it does not.
            ServiceInfo info = packageManager.getServiceInfo(hceHandlerComponent,
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (info.permission != null) {
                if (info.permission.equals(android.Manifest.permission.BIND_NFC_SERVICE)) {
                    for (String key : metaData.keySet()) {
                        if (key.equals(HostApduService.SERVICE_META_DATA)) {
                            int id = context.getResources().getIdentifier("apduservice",
                                    "xml", context.getPackageName());
                            if (id != 0) {
                                metaFound = true;
                            }
                            break;
                        }
                    }
                }
            }

            // Throws NameNotFoundException when the exchange service is not declared, which
            // returns false below; the returned info itself is not needed.
            packageManager.getServiceInfo(exchangeComponent, 0);
            if (metaFound) {
                intentReceiveFound = true;
            }

            if (!intentReceiveFound)
                return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        // Probe: the AID of a ProjectIdMode entry with identifier 0 is added to the handler's
        // current dynamic AIDs and the list is registered; the outcome of that attempt is the
        // method's result.
        List<String> aids = cardEmulation.getAidsForService(hceHandlerComponent, CardEmulation.CATEGORY_OTHER);
        if (aids == null) {
            aids = new ArrayList<>();
        }

        HceServiceEntry service = new HceServiceEntry(0, AidMode.ProjectIdMode);
        String aid = null;
        try {
            aid = service.getAid();
        } catch (AidNameException e) {
            if (NfcConnectivity.debugLogging)
                logDebug(e.getLocalizedMessage());
        }
        aids.add(aid);

        boolean result = cardEmulation.registerAidsForService(hceHandlerComponent, CardEmulation.CATEGORY_OTHER, aids);
        // On success the probe AID is taken out again and the earlier list restored, or all
        // dynamic AIDs cleared when there were none. Example: with [A] registered, [A, P] is
        // registered, then [A] again.
        if (result) {
            aids.remove(aid);
            if (aids.size() == 0) {
                cardEmulation.removeAidsForService(hceHandlerComponent, CardEmulation.CATEGORY_OTHER);
            } else {
                cardEmulation.registerAidsForService(hceHandlerComponent, CardEmulation.CATEGORY_OTHER, aids);
            }
        }
        return result;
    }

    /**
     * Find the service entry by identifier and mode
     *
     * @param identifier
     * @param mode
     * @return
     */
    private HceServiceEntry findService(long identifier, AidMode mode) {
        // Linear scan for the first entry matching both identifier and mode; null when there is
        // none, which callers turn into an exception or an error reply.
        for (HceServiceEntry entry : services) {
            if (entry.getId() == identifier && entry.getMode() == mode)
                return entry;
        }

        /* not found */
        return null;
    }

    /**
     * Query the NFC stack to check if the NFC device is enabled
     *
     * @return true if enabled
     */
    private synchronized boolean queryNfcEnabled() {
        // Reset to Off first, so a missing adapter and a disabled one both leave adapterState Off.
        this.adapterState = HceStates.NfcAdapterState.NfcAdapterStateOff;

        if (this.nfcAdapter == null) {
            if (NfcConnectivity.debugLogging)
                logDebug("No NFC Adapter found");

            return false;
        }
        boolean result = nfcAdapter.isEnabled();
        if (result)
            this.adapterState = HceStates.NfcAdapterState.NfcAdapterStateOn;

        return result;
    }

    /**
     * Initialize the statemachine
     */
    private synchronized void initialize() {
        // Setting initialized lets the HceStateInit case proceed on the recheck that follows.
        this.nfcEnabled = this.queryNfcEnabled();
        this.initialized = true;
        this.recheckStatesAndServices();
    }

    /**
     * Internal statemachine
     */
    private synchronized void recheckStatesAndServices() {
        // First phase: only HceStateInit is handled here, so a single call can move Init to
        // InitDone and then run the InitDone case in the second switch. Example: with HCE
        // supported and NFC on, start() leads to InitDone, the activation passes, and Active if
        // any entry became active.
        switch (this.hceState) {
            case HceStateInit:
                // Before initialize, or after NFC was found off, Init stays put until
                // onNfcStateChanged sets initialized again.
                if (!this.initialized) {
                    break;
                }
                // No case in either switch handles HceStateErrorNotSupported, so once set the
                // machine stays there.
                if (!this.hceSupported) {
                    this.hceState = HceStates.HceState.HceStateErrorNotSupported;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(HceStates.HceState.HceStateErrorNotSupported);
                    }
                    break;
                }
                // With NFC off the machine waits in Init with initialized cleared and reports the
                // adapter state instead of an HCE state.
                if (!this.nfcEnabled) {
                    this.initialized = false;
                    this.hceState = HceStates.HceState.HceStateInit;
                    if (this.callback != null) {
                        this.callback.onNfcAdapterStateChanged(this.adapterState);
                    }
                    break;
                } else {
                    this.hceState = HceStates.HceState.HceStateInitDone;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(HceStates.HceState.HceStateInitDone);
                    }
                }
                break;
        }

        if (NfcConnectivity.debugLogging)
            logDebug("recheckStatesAndServices: state: " + this.hceState);


        // Second phase acts on the state left by the first, running the activate-pending,
        // activate-waiting and deactivate passes in that order where NFC is on.
        switch (this.hceState) {
            case HceStateInitDone:
                if (NfcConnectivity.debugLogging) {
                    logDebug("------------------------");
                    logDebug("HCE Lib Init");
                    logDebug(" -> HCE HW enabled:" + nfcEnabled);
                    logDebug(" -> HCE supported:" + hceSupported);
                    logDebug(" -> HCE connected:" + this.connectedToReader);
                    logDebug("------------------------");
                }
                // Repeats the first phase's checks because InitDone can also be the stored state
                // from an earlier call in which no entry became active.
                if (!this.hceSupported) {
                    this.hceState = HceStates.HceState.HceStateErrorNotSupported;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(HceStates.HceState.HceStateErrorNotSupported);
                    }
                    break;
                }
                if (!this.nfcEnabled) {
                    this.initialized = false;
                    this.hceState = HceStates.HceState.HceStateInit;
                    if (this.callback != null) {
                        this.callback.onNfcAdapterStateChanged(this.adapterState);
                    }
                    break;
                }
                this.activatePendingServices();
                this.activateWaitingServices();
                this.deactivateServices();

                // activatePendingServices may already have switched to Active and reported it; the
                // guard keeps the callback from firing twice.
                if (this.hasActiveService()) {
                    if (this.hceState != HceStates.HceState.HceStateActive) {
                        this.hceState = HceStates.HceState.HceStateActive;
                        if (this.callback != null) {
                            this.callback.onHceStateChanged(HceStates.HceState.HceStateActive);
                        }
                    }
                }
                break;
            // Idle with NFC off does nothing; the state stays Idle.
            case HceStateIdle:
                if (this.nfcEnabled) {
                    this.activatePendingServices();
                    this.activateWaitingServices();
                    this.deactivateServices();
                    if (this.hasActiveService()) {
                        this.hceState = HceStates.HceState.HceStateActive;
                        if (this.callback != null) {
                            this.callback.onHceStateChanged(HceStates.HceState.HceStateActive);
                        }
                    }
                }
                break;
            // NotActive is a passing state: it becomes Idle, or Init when NFC is off, without a
            // callback.
            case HceStateNotActive:
                this.hceState = HceStates.HceState.HceStateIdle;
                if (!this.isNfcEnabled()) {
                    this.hceState = HceStates.HceState.HceStateInit;
                }
                break;
            case HceStateActive:

                // Connected is reported while the reader flag is set; if no entry is active it is
                // then overridden by NotActive in the same call.
                if (this.connectedToReader) {
                    this.hceState = HceStates.HceState.HceStateConnected;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(HceStates.HceState.HceStateConnected);
                    }
                }
                if (!this.hasActiveService()) {
                    this.hceState = HceStates.HceState.HceStateNotActive;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(HceStates.HceState.HceStateNotActive);
                    }
                }
                break;

            case HceStateConnected:

                // On disconnect the app sees Disconnected, the stored state returns to Active, and
                // the passes run so enables and disables parked as busy while the reader was
                // present can be applied.
                if (!this.connectedToReader) {
                    this.hceState = HceStates.HceState.HceStateDisconnected;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(HceStates.HceState.HceStateDisconnected);
                    }
                    this.hceState = HceStates.HceState.HceStateActive;
                    if (this.nfcEnabled) {
                        this.activatePendingServices();
                        this.activateWaitingServices();
                        this.deactivateServices();
                    }
                }

                if (!this.hasActiveService()) {
                    this.hceState = HceStates.HceState.HceStateNotActive;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(HceStates.HceState.HceStateNotActive);
                    }
                }
                break;

            // Reports Disconnected, then settles on Active, or Idle when no entry is active.
            case HceStateDisconnected:
                this.hceState = HceStates.HceState.HceStateDisconnected;
                if (this.callback != null) {
                    this.callback.onHceStateChanged(HceStates.HceState.HceStateDisconnected);
                }
                this.hceState = HceStates.HceState.HceStateActive;
                if (!this.hasActiveService()) {
                    this.hceState = HceStates.HceState.HceStateIdle;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(HceStates.HceState.HceStateIdle);
                    }
                }
                break;
        }

        // Any NotActive left by the cases above collapses to Idle, or to Init when NFC is off.
        // Example: the last entry is disabled while Active, the app is told NotActive, and the
        // stored state ends as Idle.
        if (this.hceState == HceStates.HceState.HceStateNotActive) {
            this.hceState = HceStates.HceState.HceStateIdle;
            if (!this.isNfcEnabled()) {
                this.hceState = HceStates.HceState.HceStateInit;
            }
        }
    }


    /**
     * Handle NFC adapter state changes and update the state machine and the services.
     */
    private synchronized void onNfcStateChanged() {
        if (NfcConnectivity.debugLogging)
            logDebug("Interface change detected..");

        /* get nfc status via sync call to avoid to receive callback with non matched state */
        this.nfcEnabled = this.queryNfcEnabled();

        // Turning off marks every active entry not ready and reports each as disabled; turning on
        // sets initialized so a machine waiting in Init can proceed.
        if (!this.nfcEnabled) {
            this.markServicesNotReady();
        } else {
            this.initialized = true;
        }

        // Either settled adapter state clears the reader flag before the recheck.
        if (this.adapterState != null) {
            switch (this.adapterState) {
                case NfcAdapterStateOff:
                    setConnected(false);
                    break;
                case NfcAdapterStateOn:
                    setConnected(false);
                    break;
            }
        }
        this.recheckStatesAndServices();

        // The adapter state goes to the app after the recheck, so HCE state callbacks for the same
        // change arrive first.
        if (this.callback != null) {
            this.callback.onNfcAdapterStateChanged(this.adapterState);
        }
    }


    /**
     * Get the boolean flag if a reader is connected
     *
     * @return
     */
    private synchronized boolean isConnected() {
        return this.connectedToReader;
    }

    /**
     * Set the connected flag
     *
     * @param value
     */
    private synchronized void setConnected(boolean value) {
        connectedToReader = value;
    }

    /**
     * Get the boolean flag if NFC is enabled
     *
     * @return
     */
    private synchronized boolean isNfcEnabled() {
        return this.nfcEnabled;
    }

    /**
     * Get the boolean flag if HCE is supported
     *
     * @return
     */
    public synchronized boolean isHceSupported() {
        return this.hceSupported;
    }

    /**
     * Check if at least one active service is available
     *
     * @return
     */
    private synchronized boolean hasActiveService() {
        // True as soon as one entry reports active; an empty table gives false.
        for (HceServiceEntry entry : services) {
            if (entry.isActive())
                return true;
        }
        return false;
    }

    /**
     * Loop over all pending services and register the AIDs
     */
    private void activatePendingServices() {

        HceServiceEntry entry;
        long identifier = 0;
        AidMode mode = AidMode.MobileAppIdMode;
        boolean found = false;
        // The outer loop is bounded by the list size captured at the start, and each pass handles
        // the last pending entry found. An entry that fails to register stays pending and is
        // skipped for the rest of this call, so the other pending entries are still reached. This
        // makes the worst case quadratic.
        int length = services.size();
        List<HceServiceEntry> failed = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            found = false;
            // The inner scan keeps the last matching entry, since later matches overwrite
            // identifier and mode. Example: pending A, B, C with B failing: pass one registers C,
            // pass two adds B to failed, pass three registers A.
            for (HceServiceEntry e : services) {
                if (e.isPendingActivation() && !failed.contains(e)) {
                    identifier = e.getId();
                    mode = e.getMode();
                    found = true;
                }
            }
            if (found) {
                entry = findService(identifier, mode);
                if (entry != null) {
                    if (this.registerAid(entry)) {
                        // The first successful registration moves the state to Active and reports
                        // it; later ones in the same call see Active and only report
                        // onServiceEnabled.
                        if (this.hceState != HceStates.HceState.HceStateActive) {
                            this.hceState = HceStates.HceState.HceStateActive;
                            if (this.callback != null) {
                                this.callback.onHceStateChanged(HceStates.HceState.HceStateActive);
                            }
                        }
                        entry.setState(ServiceState.ServiceStateEnabled);
                        if (this.callback != null) {
                            this.callback.onServiceEnabled(identifier, mode);
                        }
                    } else {
                        /* HCE not ready */
                        failed.add(entry);
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * Loop over all waiting services and register the AIDs
     */
    private void activateWaitingServices() {

        HceServiceEntry entry;
        long identifier = 0;
        AidMode mode = AidMode.MobileAppIdMode;
        boolean found = false;
        // Same pass as activatePendingServices for entries waiting for activation: each outer pass
        // handles one not yet failed entry, the last one found, and the size captured at the start
        // bounds the passes.
        int length = services.size();
        List<HceServiceEntry> failed = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            found = false;
            for (HceServiceEntry e : services) {
                if (e.isWaitingActivation() && !failed.contains(e)) {
                    identifier = e.getId();
                    mode = e.getMode();
                    found = true;
                }
            }
            if (found) {
                entry = findService(identifier, mode);
                if (entry != null) {
                    if (this.registerAid(entry)) {
                        if (this.hceState != HceStates.HceState.HceStateActive) {
                            this.hceState = HceStates.HceState.HceStateActive;
                            if (this.callback != null) {
                                this.callback.onHceStateChanged(HceStates.HceState.HceStateActive);
                            }
                        }
                        entry.setState(ServiceState.ServiceStateEnabled);
                        if (this.callback != null) {
                            this.callback.onServiceEnabled(identifier, mode);
                        }
                    } else {
                        /* HCE not ready */
                        failed.add(entry);
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * Loop over pending deactivated services and unregister the AIDs
     */
    private void deactivateServices() {

        HceServiceEntry entry;
        long identifier = 0;
        AidMode mode = AidMode.MobileAppIdMode;
        boolean found = false;
        // Same bounded pass for entries pending deactivation; a successful unregister marks the
        // entry Disabled without a callback, and failures stay pending for a later recheck.
        int length = services.size();
        List<HceServiceEntry> failed = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            found = false;
            for (HceServiceEntry e : services) {
                if (e.isPendingDeactivation() && !failed.contains(e)) {
                    identifier = e.getId();
                    mode = e.getMode();
                    found = true;
                }
            }
            if (found) {
                entry = findService(identifier, mode);
                if (entry != null) {
                    if (this.unregisterAid(entry)) {
                        entry.setState(ServiceState.ServiceStateDisabled);
                    } else {
                        /* HCE not ready */
                        failed.add(entry);
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * Mark all active services as not ready
     */
    private void markServicesNotReady() {
        HceServiceEntry e;
        long identifier = 0;
        AidMode mode = AidMode.MobileAppIdMode;
        boolean found = false;
        // No failed list is kept: each pass picks the last active entry, and the starting size
        // bounds the passes even if the new state still counts as active.
        int length = services.size();

        for (int i = 0; i < length; i++) {
            found = false;
            for (HceServiceEntry entry : services) {
                if (entry.isActive()) {
                    identifier = entry.getId();
                    mode = entry.getMode();
                    found = true;
                }
            }
            if (found) {
                e = findService(identifier, mode);
                if (e != null) {
                    e.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
                    if (this.callback != null) {
                        // Each entry marked not ready is reported to the app as disabled.
                        this.callback.onServiceDisabled(identifier, mode);
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * Register the AID to the NFC system
     *
     * @param service
     * @return
     */
    private boolean registerAid(HceServiceEntry service) {
        // registerAidsForService replaces the component's dynamic AID list for the category, so
        // the current list is read, extended and written back whole. Example: with [X] registered,
        // enabling Y registers [X, Y]; enabling X again registers [X] unchanged.
        List<String> aids = cardEmulation.getAidsForService(hceHandlerComponent, CardEmulation.CATEGORY_OTHER);
        if (aids == null) {
            aids = new ArrayList<>();
        }

        String aid;
        try {
            // An AID that cannot be built makes registration fail without touching the platform.
            aid = service.getAid();
        } catch (AidException e) {
            return false;
        }

        boolean result = false;

        if (!aids.contains(aid)) {
            aids.add(aid);
        }

        result = cardEmulation.registerAidsForService(hceHandlerComponent, CardEmulation.CATEGORY_OTHER, aids);
        return result;
    }

    /**
     * Unregister the AID from the NFC system
     *
     * @param service
     * @return
     */
    private boolean unregisterAid(HceServiceEntry service) {
        List<String> aids = cardEmulation.getAidsForService(hceHandlerComponent, CardEmulation.CATEGORY_OTHER);
        if (aids == null) {
            aids = new ArrayList<>();
        }

        String aid;
        try {
            aid = service.getAid();
        } catch (AidException e) {
            return false;
        }

        boolean result = false;

        // An AID not in the list leaves it unchanged, and the list is still written back.
        if (aids.contains(aid)) {
            aids.remove(aid);
        }

        if (NfcConnectivity.debugLogging)
            logDebug("disable AID on NFC");


        // An emptied list is cleared with removeAidsForService rather than registered empty.
        // Example: [X, Y] minus Y registers [X]; [Y] minus Y removes all.
        result = aids.isEmpty()
                ? cardEmulation.removeAidsForService(hceHandlerComponent, CardEmulation.CATEGORY_OTHER)
                : cardEmulation.registerAidsForService(hceHandlerComponent, CardEmulation.CATEGORY_OTHER, aids);
        return result;
    }

    public String getVersion() {
        return "2.0.3.0";
    }

    /**
     * Every log line goes through NfcLog under one tag.
     */
    private void logDebug(String message) {
        NfcLog.log("NfcConnectivity", message);
    }

    private void logError(Throwable tr) {
        NfcLog.log("NfcConnectivity", tr);
    }

    /**
     * Returns null instead of a binder for this callback object.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }

}
