package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 *
 * The driver interface towards the hosting application.
 * All BLE activities are driven from this class.
 *
 */
final class BleLibDriver implements ServiceListener {



    private BleLibModes.Mode modeHandlerMode;
    private Context context;
    private BluetoothManager bluetoothManager;
    private ConnectedDeviceHolder deviceManager;
    private AdapterMonitor adapterWrapper;
    private ArrayList<UUID> serviceUuids;
    private GattServerController gattServer;
    private BleLibStates.BleState state;
    private BleLibModes.Mode currentMode;
    private BleLibModes.Mode mode;
    private BleLibStates.AdapterState adapterState;
    private BleLibCallback callback;
    private boolean bleSupported;
    private static final LibLogger logger = LibLogger.getInstance();
    private BleLibModes.BleLibPowerLevel powerLevel;
    private ModeHandler modeHandler;

    /**
     * Receives the system broadcasts about Bluetooth adapter state changes.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {


        /**
         * receive broadcasted system messages
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only adapter state broadcasts are handled. processAdapterState returns false when
            // the state equals the last recorded one, so repeated broadcasts do not re-run the
            // state machine. A receiver has no caller to report to, so failures from applyState
            // are dropped here.
            if (intent == null ||
                    !intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                return;

            if (processAdapterState()) {
                try {
                    applyState();

                } catch (BleOperationException err) {
                }
            }
        }
    };

    /**
     * Creates a new driver.
     * The supplied application context must be valid.
     *
     * @param context application context interface
     * @param callback a callback object that is called when the app needs to be notified
     * @throws BleOperationException
     */
    public BleLibDriver(Context context, BleLibCallback callback) throws BleOperationException {

        this.context = context;

        if (this.context == null)
            throw new BleOperationException("Context not valid");

        serviceUuids = new ArrayList<UUID>(1);


        bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            throw new BleOperationException("No Bluetooth Support found");

        adapterWrapper = new AdapterMonitor(bluetoothManager);
        if (adapterWrapper == null)
            throw new BleOperationException("No Bluetooth Support found");

        deviceManager = new ConnectedDeviceHolder();
        if (deviceManager == null)
            throw new BleOperationException("Could not create device manager");


        gattServer = new GattServerController(this.context,
                bluetoothManager,
                adapterWrapper,
                deviceManager,
                this);
        if (gattServer == null)
            throw new BleOperationException("No Gatt Server found");

        this.context.registerReceiver(
                stateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        this.callback = callback;
        if (this.callback == null)
            throw new BleOperationException("Callback Object is not valid");

        // The driver starts in master mode. A mode requested through setMode replaces it only once
        // the adapter is on and canUseMode accepts it.
        currentMode = BleLibModes.Mode.BleLibModeMaster;
        powerLevel = BleLibModes.BleLibPowerLevel.BleLibPowerLevelHigh;
        state = BleLibStates.BleState.BleStateWaitForRadio;
        // Starting from Unknown means the first processAdapterState call records a change, unless
        // the adapter itself reports an unknown state.
        adapterState = BleLibStates.AdapterState.BleAdapterStateUnknown;
        bleSupported = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // Created last because it takes currentMode and powerLevel, which must already be set
        // above.
        modeHandler =  new ModeHandler(this, deviceManager, adapterWrapper, gattServer, currentMode, powerLevel);
    }

    /**
     * set the mode for this library.
     * If mode is BleLibModeSlave then the system will act as BLE Peripheral.
     * If mode is BleLibModeMaster then the system will act as BLE Central.
     * BLE functions cannot be used until the system mode is supported and active.
     *
     * @param mode the desired system mode
     * @throws BleOperationException
     */
    public void setMode(BleLibModes.Mode mode) throws BleOperationException {

        // The requested mode is kept apart from currentMode. processAdapterState adopts it only
        // when the adapter state differs from the last recorded one. Otherwise it waits for the
        // next adapter transition.
        this.mode = mode;

        boolean ready = processAdapterState();
        if (ready)
            applyState();
    }

    /**
     * stops the ble subsystem.
     * The next state the driver is trying to reach is BleStateReset.
     *
     * @throws BleOperationException
     */
    public void shutdown() throws BleOperationException {

        // Reset makes applyState clear services, stop and release the mode handler and close the
        // server. It then moves to BleStateWaitForRadio and reports that state to the callback.
        state = BleLibStates.BleState.BleStateReset;
        applyState();

        // Unregistering comes after the reset, so adapter broadcasts are handled until the
        // shutdown has been applied.
        context.unregisterReceiver(stateReceiver);
    }

    /**
     * sets the first and only service uuid, that will be used during
     * scan and advertisement.
     * The uuid must not be null.
     *
     * @param uuid the service uuid that will be used for scanning and advertisement
     * @throws BleOperationException
     */
    /** Resets the server and, with the adapter on, opens it again (services are added anew). */
    public void restart() {
        setStateQuietly(BleLibStates.BleState.BleStateReset);
        if (isAdapterOn()) {
            setStateQuietly(BleLibStates.BleState.BleStateBleAdapterReady);
        }
    }

    public void setServiceUuid(UUID uuid) throws BleOperationException {

        if (uuid == null)
            throw new BleOperationException("Scanning or Adv data must not be null");

        // Clearing first keeps at most one uuid. A second call replaces the first instead of
        // adding to it.
        serviceUuids.clear();
        serviceUuids.add(uuid);
    }

    /**
     * reports ble support state
     * @return true if ble is supported, false if not
     */
    public boolean isBleSupported() {
        // With compat support the package manager feature flag is ignored.
        if (QueueException.hasCompatSupport())
            // compat support always counts as BLE support
            return true;
        else
            return bleSupported;
    }

    /**
     * reports adapter state
     * @return true if the hardware is activated
     */
    public boolean isAdapterOn() {
        return (adapterWrapper.getAdapterState() == BleLibStates.AdapterState.BleAdapterStateOn);
    }

    /**
     * reports gatt server state
     * @return true if the gatt server has an enabled service
     */
    public boolean isGattServerActive() {
        return (gattServer.hasEnabledService());
    }

    /**
     * reports the active system mode
     * @return the systems current mode
     */
    public BleLibModes.Mode getMode() {
        // This is the mode in effect, not the one last passed to setMode. The two differ until the
        // requested mode has been accepted.
        return currentMode;
    }

    /**
     * configures a new maximum power level and changes the system accordingly.
     * @param powerLevel the maximum possible power level
     */
    public void setPowerLevel(BleLibModes.BleLibPowerLevel powerLevel) {
        modeHandler.setPowerLevel(powerLevel);
    }

    /**
     * reports the currently configured power level.
     * @return current power level
     */
    public BleLibModes.BleLibPowerLevel getPowerLevel() {
        return modeHandler.getPowerLevel();
    }

    /**
     * passes the requested TX power to the mode handler.
     * @param txPower the requested TX power
     */
    public void setTxPower(int txPower){
        modeHandler.setTxPower(txPower);
    }

    /**
     * returns the requested txPower
     */
    public int getTxPower(){
        return  modeHandler.getTxPower();
    }

    /**
     * adds a new service with the given uuid and the given characteristics to
     * the gatt server.
     * @param service the service uuid
     * @param chars the characteristic that must be part of the service
     * @param locInitPending an additional uuid handed to the service object
     * @throws DuplicateServiceException
     * @throws ServiceAddFailedException
     */
    public void startOperation(UUID service, ArrayList<GattCharacteristicWrapper> chars, UUID locInitPending)
            throws DuplicateServiceException, ServiceAddFailedException {

        BleDevice device = new BleDevice(service, chars, locInitPending);
        gattServer.addService(device);
    }

    /**
     * enables the given service
     * @param srvUuid the service uuid, that was given at addService
     * @throws BleOperationException
     */
    public void connect(UUID srvUuid) throws BleOperationException {
        gattServer.enableService(srvUuid);
    }

    /**
    *
    * disables the given service.
    * @throws BleOperationException
    */
    public void disconnect(UUID srvUuid) throws BleOperationException {
        gattServer.disableService(srvUuid);
    }

    /**
     * removes all services from the gatt server
     */
    public void stopScanning(){
        gattServer.removeAllServices();
    }

    /**
     * instant removal of a service from the lists.
     *
     * @param srvUuid the service uuid, that was given at addService
     * @throws BleOperationException
     */
    public void removeService(UUID srvUuid) throws BleOperationException {
        gattServer.removeService(srvUuid);
    }

    /**
     * returns the underlying services list
     *
     * @return the list of services of the gatt server
     */
    public List<BleDevice> getPendingRequests()
    {
        return gattServer.getServices();
    }

    /**
     * enables the services that are ready for enabling.
     *
     * @throws BleOperationException
     */
    public void closeServer() throws BleOperationException {

        gattServer.enableReadyServices();
    }

    /**
     * Writes a value to the server of the service that is indicated by serviceId
     *
     * @param serviceUuid the UUID that identifies the service on the remote
     * @param characteristicUuid the UUID that identifies the characteristic on the remote
     * @param value the value that will be written
     * @param len the length of the value
     * @return true if everything went fine and the write operation is queued
     * @throws BleOperationException
     */
    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value,  int len)
            throws BleOperationException
    {
        return gattServer.writeCharacteristic(serviceUuid, characteristicUuid, value, len);
    }


    /**
     * applies an internal state change
     *
     * @param state the requested new state
     * @throws BleOperationException
     */
    protected void setState(BleLibStates.BleState state) throws BleOperationException {

        // Unlike setStateQuietly, failures of the transition reach the caller.
        this.state = state;
        applyState();
    }


    /**
     * reports the current internal state
     * @return the driver's current internal state
     */
    protected BleLibStates.BleState getState() throws BleOperationException {
        return state;
    }


    /**
     * quiet version of setState
     * @param state
     */
    protected void setStateQuietly(BleLibStates.BleState state) {

        // Failures are swallowed. The listener callbacks use this as the last fallback after a
        // failed applyState.
        try {
            this.state = state;
            applyState();

        } catch (BleOperationException err) {
        }
    }

    /**
     * sets the state machine to BleStateDisabled, but only if no service
     * is enabled anymore.
     *
     * @throws BleOperationException only if the state transition failed
     */
    private void handleAdapterDisabled() throws BleOperationException {

        // While any service is still enabled the state is left unchanged.
        if (!gattServer.hasEnabledService()) {
            state = BleLibStates.BleState.BleStateDisabled;
            applyState();
        }
    }

    /**
     * lets the gatt server handle its enabled services
     * @throws BleOperationException
     */
    private void startServer() throws BleOperationException {

        gattServer.onServiceEnabled();
    }


    /**
     * checks if the given mode is supported by the system
     *
     * @param mode the mode to check
     * @return true if it is supported, false if not
     */
    private boolean canUseMode(BleLibModes.Mode mode){

        // Adapter and BLE support are checked before the mode, so no mode is usable with the
        // adapter off.
        if (!isAdapterOn())
            // you can't use any mode without activation
            return false;

        if (!isBleSupported())
            // nothing will work
            return false;

        switch (mode){
            case BleLibModeMaster:
                // Master is always possible
                return true;

            case BleLibModeSlave:
                if (Build.VERSION.SDK_INT < 21)
                    // this is supported on API Level 21 or better only
                    return false;

                if (!adapterWrapper.isMultipleAdvertisingSupported())
                    // slave mode needs multiple advertisement support
                    return false;

                return true;

            default:
                break;
        }
        // Modes not listed above are never usable.
        return false;
    }

    /**
     * maps a changed adapter state to the driver state and enables the requested mode
     * @return true if the adapter state changed
     */
    private boolean processAdapterState()
    {
        boolean retVal = false;
        BleLibStates.AdapterState newState = adapterWrapper.getAdapterState();
        // An unchanged adapter state triggers nothing, and the caller skips applyState.
        if (newState == adapterState)
            return false;

        adapterState = newState;

        //after checking for BLE Support and adapter state:
        // Enable requested mode
        if( !isBleSupported() ) {
            // The adapter state has already been recorded, so a later call with the same adapter
            // state returns false and the error state stays.
            state = BleLibStates.BleState.BleStateErrorNotSupported;
            return true;
        }
        switch (newState)
        {
            case BleAdapterStateTurningOn:
                state = BleLibStates.BleState.BleStateWaitForRadio;
                retVal = true;
                break;
            case BleAdapterStateOn:
                // The handler and the gatt server are switched before the app is told, so the
                // callback sees the new mode already in place.
                if( this.mode != null && currentMode != this.mode && canUseMode(this.mode))
                {
                    currentMode = this.mode;
                    modeHandler.setMode(currentMode);
                    gattServer.setBleMode(currentMode);
                    if (callback != null) {
                        callback.onModeChanged(currentMode);
                    }
                }
                state = BleLibStates.BleState.BleStateBleAdapterReady;
                retVal = true;
                break;
            case BleAdapterStateTurningOff:
                state = BleLibStates.BleState.BleStateTurningOff;
                retVal = true;
                break;
            case BleAdapterStateOff:
                // An Off that did not follow BleStateTurningOff is handled as a forced shutdown.
                // After an orderly TurningOff it ends in BleStateErrorNotActivated.
                if (state != BleLibStates.BleState.BleStateTurningOff) {
                    state = BleLibStates.BleState.BleStateTurningOffForced;
                    retVal = true;
                } else if (state == BleLibStates.BleState.BleStateTurningOffForced) {
                    retVal = true;
                } else {
                    state = BleLibStates.BleState.BleStateErrorNotActivated;
                    retVal = true;
                }
                break;
            default:
                // Unknown adapter states still re-run applyState with the driver state unchanged.
                retVal = true;
                break;
        }

        return retVal;
    }

    /**
     * all state changes that are triggered from the state machine all done here
     *
     * @throws BleOperationException
     */
    private void applyState() throws BleOperationException {

        // Unknown is the "no follow-up state" marker. Cases that leave it in place keep the state
        // they set themselves, or the current one. Each call advances at most one step:
        // BleAdapterReady only reaches BleStateInitDone here, and BleStateIdle needs a further
        // applyState call.
        BleLibStates.BleState newState = BleLibStates.BleState.BleStateUnknown;
        try {

            switch (state) {
                case BleStateReset:
                    // Cleanup errors are ignored so that a reset always ends in
                    // BleStateWaitForRadio. The finally block closes the server even when an
                    // earlier step throws.
                    try {
                        gattServer.clearServices();
                        modeHandler.stop();
                        modeHandler.release();
                        gattServer.close();

                    }
                    catch (BleException err) {
                    }
                    finally {
                        gattServer.close();
                    }
                    newState = BleLibStates.BleState.BleStateWaitForRadio;
                    break;

                case BleStateBleAdapterReady:
                    // open the gatt server
                    gattServer.open();
                    newState = BleLibStates.BleState.BleStateInitDone;
                    break;

                case BleStateInitDone:
                    // Initialisation done, switch to idle
                    newState = BleLibStates.BleState.BleStateIdle;
                    break;

                // Here, unlike the forced case, failures propagate. The state stays
                // BleStateTurningOff, which processAdapterState relies on when the adapter reports
                // Off.
                case BleStateTurningOff:
                    gattServer.disableEnabledServices();
                    modeHandler.stop();
                    modeHandler.release();
                    gattServer.close();
                    break;

                case BleStateTurningOffForced:
                    try {
                        gattServer.disableEnabledServices();
                        modeHandler.stop();
                    }
                    catch (BleException err) {
                    }
                    finally {
                        gattServer.close();
                    }
                    // Set directly rather than through newState. The callback therefore reports
                    // BleStateErrorNotActivated, never BleStateTurningOffForced.
                    state = BleLibStates.BleState.BleStateErrorNotActivated;
                    break;

                case BleStateDisabled:
                    modeHandler.disable();
                    break;

                case BleStateConnected:
                    modeHandler.enable();
                    gattServer.clearCachedLookups();
                    break;

                default:
                   break;
            }

            if (newState != BleLibStates.BleState.BleStateUnknown)
                state = newState;

            // The callback sees the state before the Disconnected-to-Idle rewrite below. The app
            // therefore receives Disconnected, and no separate Idle notification follows.
            if (callback != null)
                callback.onStateChanged(state);

            if (state == BleLibStates.BleState.BleStateDisconnected)
                state = BleLibStates.BleState.BleStateIdle;

            // Scanning, advertising and idle all let the gatt server process its enabled services.
            if (state == BleLibStates.BleState.BleStateScanning ||
                state == BleLibStates.BleState.BleStateAdvertising ||
                state == BleLibStates.BleState.BleStateIdle) {

                startServer();
            }

            if (state == BleLibStates.BleState.BleStateIdle &&
                    isGattServerActive()) {
                // If the mode handler does not accept the service uuids, the server is prompted
                // once more.
                if (!(modeHandler.applyServiceUuids(serviceUuids))) {
                    startServer();
                }
            }

        } catch (BleException err) {
            // All failure types reach the caller as BleOperationException.
            throw new BleOperationException(err);
        } catch (ServiceNotFoundException err) {
            throw new BleOperationException(err);
        } catch (ServiceWrongStateException err) {
            throw new BleOperationException(err);
        }
    }

    // methods of ServiceListener

    /**
     * callback will be called by the gattServer to signalize that Connection State has changed
     *
     * @param state signalizes in which connection state we are
     */
    @Override
    public void onConnectionStateChanged(BleLibStates.ConnectionState state) {


        // Other connection states leave the driver state unchanged, but applyState still runs.
        switch (state) {
            case BleConnectionStateConnected:
                this.state = BleLibStates.BleState.BleStateConnected;
                break;

            case BleConnectionStateDisconnected:
                this.state = BleLibStates.BleState.BleStateDisconnected;
                break;

            default:
                break;
        }

        try {
            applyState();
        }
        catch(BleOperationException err) {
            // If this fallback fails too, the error is dropped.
            setStateQuietly(BleLibStates.BleState.BleStateErrorGeneral); // last chance
        }
    }

    @Override
    public void onServiceAdded(BleDevice device) {
        try {
            // Same handling as in the idle branch of applyState: a queued request is passed to the
            // mode handler's uuid handling or the server.
            if (!modeHandler.applyServiceUuids(serviceUuids)) {
                startServer();
            }
        }
        catch(BleOperationException err) {
            setStateQuietly(BleLibStates.BleState.BleStateErrorGeneral); // last chance
        }
    }

    @Override
    public void onServiceEnabled(BleDevice device) {

        if (callback != null)
            callback.onRequestFinished(device);
    }

    @Override
    public void onServiceRemoved(BleDevice device) {

        // The app is notified before the reset check, so it hears about finished requests even
        // during shutdown.
        if (callback != null)
            callback.onRequestDone(device);

        // Moving to BleStateDisabled here would replace BleStateReset before the reset is applied.
        if (state == BleLibStates.BleState.BleStateReset)
            // a reset is in progress --> do nothing in this case
            return;

        try {
            handleAdapterDisabled();
        }
        catch(BleOperationException err) {
            setStateQuietly(BleLibStates.BleState.BleStateErrorGeneral); // last chance
        }
    }

    @Override
    public boolean onReadRequested(BleDevice device, GattCharacteristicWrapper characteristic, UUID value, int what) {

        // Without a callback, reads are answered with false.
        if (callback != null)
            return callback.onCharacteristicRead(device, characteristic, value, what);
        else
            return false;
    }

    @Override
    public void onWriteCompleted(BleDevice device, GattCharacteristicWrapper characteristic, UUID value, int what) {

        if (callback != null)
            callback.onCharacteristicWritten(device, characteristic, value, what);

    }

    @Override
    public void onReadCompleted(BleDevice device, GattCharacteristicWrapper characteristic, UUID value, int what) {

        if (callback != null)
            callback.onCharacteristicChanged(device, characteristic, value, what);

    }
}
