/*
 * Adapts a BLE driver to the SDK's lib listener. It starts the driver with service UUIDs it builds
 * itself, and turns each handle and id mode into a service UUID for the add, remove, enable,
 * disable and write calls. It also turns driver callbacks back into handle, mode and listener
 * events. The UUIDs are built from the converted id plus role and mode digits, and are decoded
 * again from the top 32 bits and one nibble of the high half. initialize must run before the
 * service calls reach the driver, and onModeChanged rebuilds the UUIDs once the requested mode is
 * reported.
 */
package com.telmerex.mobile.sdk.ble;

import android.content.Context;
import android.os.Build;

import com.telmerex.mobile.sdk.internal.connection.lib.callback.LibListener;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.AidMode;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.LibCallbackState;
import com.telmerex.mobile.sdk.internal.connection.lib.callback.types.LibSource;
import com.telmerex.mobile.sdk.plugin.core.transport.ble.BleLib.ConnectionInfo;
import com.telmerex.mobile.sdk.ble.BleLibModes.Mode;
import com.telmerex.mobile.sdk.ble.BleLibStates.BleAccess;
import com.telmerex.mobile.sdk.ble.BleLibStates.BleState;
import com.telmerex.mobile.sdk.ble.BleLibStates.ServiceState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Interface to our BLE Lib.
 *
 */
public final class BleLibAdapter implements BleLibCallback {

    /**
     * Tag passed with every listener call made here, so the listener can tell events from this BLE
     * source apart.
     */
    private static final LibSource Source = LibSource.LibSourceBle;

    private final static LibLogger logger = LibLogger.getInstance();

    private final Context context;

    // Our driver for the BLE layer
    private BleLibDriver bleDriver;

    // State of the BLE layer
    private BleState bleState;
    // Current radio state
    private boolean radioEnabled = false;
    // Simple init flag...
    private boolean initialized = false;

    // Listener for lib events
    private LibListener listener;

    // predefined Sibling UUIDs
    private UUID projectUuid;
    /**
     * mobileAppUuid and projectUuid are the sibling UUIDs built for handle 0 in the two id modes;
     * initialize and onModeChanged rebuild them, and addService passes the one matching the mode
     * to the driver.
     */
    private UUID mobileAppUuid;
    /**
     * The two fixed UUIDs are given to the write-only and read-only characteristic wrappers in
     * addService; writeData passes the secondary one along with the data.
     */
    private final UUID primaryServiceUuid;
    private final UUID secondaryServiceUuid;

    // Parts for the service UUID generation
    private String timeMid = "0001";
    /**
     * The role strings fill the first two hex digits of the third UUID group and the suffixes fill
     * the last two, so that group is one of 1000, 1010, 1100 or 1110.
     */
    private String masterRole = "11";
    private String slaveRole = "10";
    private String projectIdSuffix = "00";
    private String mobileAppIdSuffix = "10";
    /**
     * Only a starting value; buildServiceUuid overwrites this field on each call, so it is shared
     * scratch state between calls.
     */
    private String timeHigh = slaveRole + projectIdSuffix;
    private String clockSeq = "8000";
    private String nodeId = "E83935499F35";

    /**
     * Mode passed to initialize; onModeChanged ignores any reported mode that differs from it.
     */
    private Mode requestedMode;

    /**
     * currentMode starts as master, which decides the role digits used by initialize until the
     * driver reports the requested mode.
     */
    public BleLibAdapter(Context context) {
        this.context = context;
        this.currentMode = Mode.BleLibModeMaster;
        primaryServiceUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
        secondaryServiceUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

        bleState = BleState.BleStateUnknown;
    }

    /**
     * Each call creates a new driver and rebuilds both sibling UUIDs with currentMode, not the
     * requested mode; the driver then gets the project UUID and the requested mode. A
     * BleOperationException leaves initialized false, while a BleLibException from UUID building
     * reaches the caller.
     */
    public void initialize(Mode mode) throws BleLibException {
        // check for android version
        requestedMode = mode; // store requested mode, onModeChanged only accepts this mode

        // reset BleState
        bleState = BleState.BleStateUnknown; // the state before a restart of the lib is unknown
        // Android's BLE APIs start at API level 18, so older devices stay uninitialized and the
        // service calls make no driver calls and return false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            initialized = false;
            return;
        }
        try {
            projectUuid = buildServiceUuid(0, AidMode.ProjectIdMode);
            mobileAppUuid = buildServiceUuid(0, AidMode.MobileAppIdMode);
            bleDriver = new BleLibDriver(context, this);
            bleDriver.setServiceUuid(projectUuid);
            bleDriver.setMode(requestedMode);
            initialized = true;
        }
        catch (BleOperationException e) {
            initialized = false;
        }
    }

    /**
     * Shuts the driver down and drops it; any failure, including a call with no driver, is wrapped
     * in BleLibException. initialized is not cleared, so isReady reports false here only because
     * the driver is null.
     */
    public void release() throws BleLibException {

        try {
            bleDriver.shutdown();
            bleDriver = null;
        } catch (Exception e) {
            throw new BleLibException("Error during Ble Lib release", e);
        }
    }

    /**
     * Ready needs a driver, an enabled adapter, BLE support and a finished initialize, all at
     * once.
     */
    public boolean isReady() {

        if (bleDriver == null) {
            return false;
        }

        return (bleDriver.isAdapterOn() && bleDriver.isBleSupported() && initialized);
    }

    /**
     * With no driver this reports slave mode, even though the constructor stored master in
     * currentMode.
     */
    public Mode getMode() {

        return bleDriver == null ? Mode.BleLibModeSlave : bleDriver.getMode();
    }

    /**
     * Sets the rssi.
     * RSSI value has to be between -128 and 127.
     */
    public void setRssi(int value) throws BleLibException {

        // Bounds are inclusive: -128 and 127 pass, while 128 throws. The value goes to the driver
        // as tx power; with no driver it is checked and then dropped.
        if ((value > 127) || (value < -128)) {
            throw new BleLibException("RSSI value out of range");
        }
        if (bleDriver != null) {
            bleDriver.setTxPower(value);
        }
    }

    public int getRssi() {

        // -70 is the value reported when no driver exists.
        return bleDriver == null ? -70 : bleDriver.getTxPower();
    }

    /**
     * Returns false with no driver or if either driver call throws. The rssi threshold becomes the
     * tx power and is set first, so a failure in setPowerLevel returns false with the new tx power
     * already applied.
     */
    public boolean setConnectionInfo(ConnectionInfo info) {

        boolean result = false;

        if (bleDriver != null) {

            try {

                bleDriver.setTxPower(info.getRssiThreshold());
                bleDriver.setPowerLevel(info.getPowerLevel());
                result = true;
            }
            catch (Exception r) {

            }
        }

        return result;
    }

    public ConnectionInfo getConnectionInfo() throws BleLibException {

        // Runtime exceptions, such as the one raised when no driver exists, pass through
        // unchanged; only checked exceptions are wrapped in BleLibException.
        try {
            return new ConnectionInfo(bleDriver.getTxPower(), bleDriver.getPowerLevel());
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new BleLibException(e);
        }
    }

    /**
     * false means there is no driver and the level was not applied.
     */
    public boolean setPowerLevel(BleLibModes.BleLibPowerLevel level) {
        if (bleDriver == null) {
            return false;
        }
        bleDriver.setPowerLevel(level);
        return true;
    }

    public BleLibModes.BleLibPowerLevel getPowerLevel() {
        // With no driver the high power level is reported.
        return bleDriver == null ? BleLibModes.BleLibPowerLevel.BleLibPowerLevelHigh : bleDriver.getPowerLevel();
    }

    public String getVersion() {
        return String.valueOf("2" + "." + "0" + "." + "3" + "." + "0");
    }

    /**
     * A null listener is refused and the previous one is kept; the return value tells whether the
     * listener was replaced.
     */
    public boolean setListener(LibListener listener) {
        boolean result = false;

        if (listener != null) {
            this.listener = listener;
            result = true;
        }
        return result;
    }

    /**
     * Synchronized like the service calls, so a restart does not interleave with adding, removing,
     * enabling or disabling a service.
     */
    public synchronized void restart() {
        if (bleDriver != null) {
            bleDriver.restart();
        }
    }

    /**
     * The UUID is built before the initialized check, so a bad mode throws even when nothing would
     * be added. The two characteristic wrappers differ only in their fixed UUID and access. The
     * return value is initialized, so false means no service was started.
     */
    public synchronized boolean addService(final long handle, final AidMode mode) throws BleLibException {
        try {
            UUID hceUuid = buildServiceUuid(handle, mode);
            if (initialized) {
                GattCharacteristicWrapper ch = new GattCharacteristicWrapper(
                        250,
                        primaryServiceUuid,
                        hceUuid,
                        BleAccess.BleAccessWriteOnly
                );
                GattCharacteristicWrapper ch2 = new GattCharacteristicWrapper(
                        250,
                        secondaryServiceUuid,
                        hceUuid,
                        BleAccess.BleAccessReadOnly
                );
                ArrayList<GattCharacteristicWrapper> chList = new ArrayList<GattCharacteristicWrapper>(2); // two chars
                chList.add(ch);
                chList.add(ch2);
                // Any other mode has already made buildServiceUuid throw, so only ProjectIdMode
                // reaches the default branch.
                switch(mode) {
                    case MobileAppIdMode:
                        bleDriver.startOperation(hceUuid, chList, mobileAppUuid);
                        break;
                    case ProjectIdMode:
                    default: // all other modes use the project UUID
                        bleDriver.startOperation(hceUuid, chList, projectUuid);
                        break;
                }
            }
        } catch (DuplicateServiceException e) {
            // DuplicateServiceException is reported as ServiceExistsException; other driver
            // failures become BleLibException.
            throw new ServiceExistsException("Service already exists", e);
        } catch (BleOperationException e) {
            throw new BleLibException("Failed to add service", e);
        } catch (ServiceAddFailedException e) {
            throw new BleLibException("Failed to add service", e);
        }

        return initialized;
    }

    /**
     * Unlike addService and enableService, the UUID is built only when initialized, so a bad mode
     * does not throw before initialize. Missing services map to QueueException and wrong-state
     * services to ServiceStateException, the same mapping used by enableService and
     * disableService.
     */
    public synchronized boolean removeService(final long handle, final AidMode mode) throws BleLibException {
        try {
            if(initialized) {
                UUID hceUuid = buildServiceUuid(handle, mode);
                bleDriver.removeService(hceUuid);
            }
        } catch (ServiceNotFoundException e) {
            throw new QueueException("Service not found", e);
        } catch (ServiceWrongStateException e) {
            throw new ServiceStateException("Service has wrong state", e);
        } catch (BleOperationException e) {
            throw new BleLibException("Error", e);
        }
        return initialized;
    }

    /**
     * Connects the driver to the service UUID; returns initialized, so false means no driver call
     * was made.
     */
    public synchronized boolean enableService(final long handle, final AidMode mode) throws BleLibException {

        UUID hceUuid = buildServiceUuid(handle, mode);
        try {
            if (initialized) {
                bleDriver.connect(hceUuid);
            }
        } catch (ServiceNotFoundException e) {
            throw new QueueException("Service not found", e);
        } catch (ServiceWrongStateException e) {
            throw new ServiceStateException("Service has wrong state", e);
        } catch (BleOperationException e) {
            throw new BleLibException("Error", e);
        }

        return initialized;
    }

    /**
     * Counterpart of enableService that disconnects the service UUID; here the UUID is built only
     * when initialized.
     */
    public synchronized boolean disableService(final long handle, final AidMode mode) throws BleLibException {
        try {
            if(initialized) {
                UUID hceUuid = buildServiceUuid(handle, mode);
                bleDriver.disconnect(hceUuid);
            }
        } catch (ServiceNotFoundException e) {
            throw new QueueException("Service not found", e);
        } catch (ServiceWrongStateException e) {
            throw new ServiceStateException("Service has wrong state", e);
        } catch (BleOperationException e) {
            throw new BleLibException("Error", e);
        }
        return initialized;
    }

    /**
     * Not synchronized, unlike the service calls. Sends the data to the characteristic under the
     * secondary fixed UUID of the service built from handle and mode, and returns the driver's
     * result. Every exception, runtime ones included, becomes BleLibException, and false comes
     * back when not initialized.
     */
    public boolean writeData(final long handle, final AidMode mode, final byte[] data, final int size) throws BleLibException {
        UUID hceUuid = buildServiceUuid(handle, mode);
        try {
            if (initialized) {
                return bleDriver.writeCharacteristic(hceUuid, secondaryServiceUuid, data, size);
            }
        } catch (Exception e) {
            throw new BleLibException("Failed to set Data", e);
        }
        return false;
    }

    /**
     * Joins the hex groups: the converted id, timeMid, the role plus mode digits, clockSeq and
     * nodeId. In slave mode with MobileAppIdMode the third group is 10 followed by 10, giving
     * 1010; in master mode with ProjectIdMode it is 1100. The role comes from currentMode, so the
     * same handle gives different UUIDs before and after onModeChanged.
     */
    private UUID buildServiceUuid(long hceServiceId, AidMode mode) throws BleLibException {
        // The role part depends on the current mode
        String uuidString = null;
        try {
            String portStr = ServiceIdConverter.format(ServiceIdConverter.convert(hceServiceId));

            // timeHigh is reset to the role before the suffix is appended, so a value left by an
            // earlier call cannot carry into this one.
            if (currentMode == Mode.BleLibModeMaster){
                timeHigh = masterRole;
            } else if (currentMode == Mode.BleLibModeSlave) {
                timeHigh = slaveRole;
            } else {
                throw new BleLibException("Wrong Mode");
            }

            switch(mode) {
                case MobileAppIdMode:
                    timeHigh = timeHigh + mobileAppIdSuffix;
                    break;
                case ProjectIdMode:
                    timeHigh = timeHigh + projectIdSuffix;
                    break;
                default:
                    throw new BleLibException("Wrong Mode");
            }

            uuidString = portStr + "-" + timeMid + "-" + timeHigh + "-" + clockSeq + "-" + nodeId;
            return UUID.fromString(uuidString);
        }
        catch (Exception ex) {
            // Every failure, including the Wrong Mode exceptions thrown above and a malformed
            // string in UUID.fromString, is wrapped again in BleLibException.
            throw new BleLibException(ex);
        }
    }

    /**
     * Returns the top 32 bits unsigned, which is the first group that buildServiceUuid filled from
     * the converted service id; the callbacks hand this to the listener as the handle.
     */
    private long getUuidHighBits(UUID uuid){
        long lsb = uuid.getMostSignificantBits();
        return lsb >>> 32; // we make it an unsigned right shift by 32
    }

    /**
     * Reads bits 4 to 7 of the high half, which is the third hex digit of the third group, set by
     * the mode suffix. For 1110, 0x1110 shifted right by 4 is 0x111, and masking with 15 gives 1,
     * so MobileAppIdMode; 1100 gives 0, so ProjectIdMode.
     */
    private AidMode getModeFromUuid(UUID uuid) {

        long lsb = uuid.getMostSignificantBits();
        lsb >>= 4;
        int mode = (int) (lsb & 15);

        if (mode == 1) {
            return AidMode.MobileAppIdMode;
        }

        return AidMode.ProjectIdMode;
    }

    /**
     * Events are dropped while no listener is set.
     */
    private void notifyListener(LibCallbackState state) {

        if (listener != null) {
            listener.onStateChanged(Source, state);
        }
    }

    /* BleLibCallback implementation */

    @Override
    public void onStateChanged(BleState newState) {
        // The new state is stored before dispatch, for every state including unlisted ones.
        this.bleState = newState;

        switch (newState) {
            case BleStateReset:
            case BleStateBleAdapterReady:
                break;
            // Init done is reported first and then the server is closed; if closing fails, a
            // general error follows the init event.
            case BleStateInitDone:
                notifyListener(LibCallbackState.LibStateInitDone);

                try {
                    bleDriver.closeServer();
                }
                catch (BleOperationException e) {

                    notifyListener(LibCallbackState.LibStateErrorGeneral);
                }
                break;
            case BleStateIdle:
            case BleStateConnecting:
            case BleStateConnected:
            case BleStateDisconnecting:
            case BleStateDisconnected:
                break;
            // radioEnabled makes the notifications edge-triggered: repeated waiting or disabled
            // states report LibStateDisabled only once after the radio was reported enabled.
            case BleStateWaitForRadio:
                if (radioEnabled) {
                    notifyListener(LibCallbackState.LibStateDisabled);
                    radioEnabled = false;
                }
                break;
            case BleStateDisabled:
                if (radioEnabled) {
                    notifyListener(LibCallbackState.LibStateDisabled);
                    radioEnabled = false;
                }
                    break;
            case BleStateScanning:
                // Scanning is treated like advertising
            case BleStateAdvertising:
                // Advertising or scanning reports LibStateEnabled only when the last report was
                // disabled or none was made, since radioEnabled starts false.
                if (!radioEnabled) {
                    notifyListener(LibCallbackState.LibStateEnabled);
                    radioEnabled = true;
                }
                    break;
            case BleStateErrorNotActivated:
                    notifyListener(LibCallbackState.LibStateErrorNotActivated);
                    break;
            case BleStateErrorNotSupported:
                    notifyListener(LibCallbackState.LibStateErrorNotSupported );
                    break;
            // A missing GATT server is reported as a general error.
            case BleStateErrorGattServerNotFound:
            case BleStateErrorGeneral:
                    notifyListener(LibCallbackState.LibStateErrorGeneral);
                    break;
            // States not listed above still notify as a general error.
            default:
                    // unknown state
                notifyListener(LibCallbackState.LibStateErrorGeneral);
                break;
        }
    }

    @Override
    public void onRequestFinished(BleDevice connectedDevice) {
        // A connected device becomes onCardDetected with the handle and mode decoded from its
        // service UUID.
        if (listener != null) {
            AidMode cMode = getModeFromUuid(connectedDevice.getServiceUuid());
            listener.onCardDetected(Source, getUuidHighBits(connectedDevice.getServiceUuid()), cMode);
        }
    }

    @Override
    public void onRequestDone(BleDevice disconnectedDevice) {
        // The disconnect counterpart, reported as onCardLost.
        if (listener != null){
            AidMode cMode = getModeFromUuid(disconnectedDevice.getServiceUuid());
            listener.onCardLost(Source, getUuidHighBits(disconnectedDevice.getServiceUuid()), cMode);
        }
    }

    @Override
    public boolean onCharacteristicRead(BleDevice device, GattCharacteristicWrapper characteristic, UUID UniqueID, int id) {
        // The listener's answer goes back to the driver; without a listener the read returns
        // false.
        if (listener != null) {
            return listener.onRequest(Source, getUuidHighBits(device.getServiceUuid()), getModeFromUuid(device.getServiceUuid()), UniqueID);
        }
        return false;
    }

    @Override
    public void onCharacteristicWritten(BleDevice device, GattCharacteristicWrapper characteristic, UUID UniqueID, int id) {
        // The characteristic's value is handed on as the response.
        if (listener != null) {
            listener.onResponse(Source, getUuidHighBits(device.getServiceUuid()), getModeFromUuid(device.getServiceUuid()), characteristic.getValue(), UniqueID);
        }
    }

    @Override
    public void onCharacteristicChanged(BleDevice device, GattCharacteristicWrapper characteristic, UUID UniqueID, int id) {
        // A changed characteristic is reported as a failed response carrying the characteristic's
        // value.
        if (listener != null) {
            listener.onResponseFailed(Source, getUuidHighBits(device.getServiceUuid()), getModeFromUuid(device.getServiceUuid()), characteristic.getValue(), UniqueID);
        }
    }

    /**
     * Role read by buildServiceUuid; set to master in the constructor and changed only by
     * onModeChanged.
     */
    private Mode currentMode;

    @Override
    public void onModeChanged(Mode newMode) {
        if (newMode != requestedMode) {
            // only the requested mode is accepted
            return;
        }
        // currentMode must change before the UUIDs are rebuilt, since buildServiceUuid reads it.
        currentMode = newMode;

        try {
            projectUuid = buildServiceUuid(0, AidMode.ProjectIdMode);
            mobileAppUuid = buildServiceUuid(0, AidMode.MobileAppIdMode);
            // Also Update the project ID in the driver ...
            bleDriver.setServiceUuid(projectUuid);

            // Each pending device moves to the new role. Its handle and mode are read from the old
            // UUID first, an enabled device is disconnected under that old UUID, and then its
            // service and sibling UUIDs are replaced. For example, a slave device with third group
            // 1000 becomes 1100 after a switch to master.
            List<BleDevice> bleDevices = bleDriver.getPendingRequests();

            // Regenerate the service UUIDs of all devices
            for (BleDevice device : bleDevices) {

                final long hceId = getUuidHighBits(device.getServiceUuid());
                final AidMode mode = getModeFromUuid(device.getServiceUuid());

                final boolean enabled = device.getState() == ServiceState.ServiceStateEnabled;
                if (enabled) {
                    bleDriver.disconnect(device.getServiceUuid());
                }
                device.setServiceUuid(buildServiceUuid(hceId, mode));

                switch(mode) {
                    case MobileAppIdMode:
                        device.setSiblingUuid(mobileAppUuid);
                        break;
                    case ProjectIdMode:
                    default: // all other modes use the project UUID
                        device.setSiblingUuid(projectUuid);
                        break;
                }
            }

        } catch (BleLibException e) {
            // A failure stops the loop, so later devices keep their old UUIDs, and it is reported
            // only as a general error.
            notifyListener(LibCallbackState.LibStateErrorGeneral);
        } catch (BleOperationException e) {
            notifyListener(LibCallbackState.LibStateErrorGeneral);
        }
    }
}
