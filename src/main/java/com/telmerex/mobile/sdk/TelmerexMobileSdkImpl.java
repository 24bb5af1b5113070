/*
 * Exposes the SDK's public manager interface as a process-wide singleton that forwards calls to
 * one DeviceRegistry backend, an SdkController created and initialized in the constructor. Public
 * enums and file objects are translated into internal types by private mappers before delegation.
 * Backend RegistryExceptions are wrapped into TelmerexMobileSdkException carrying a status built
 * by StatusMapper. Most operations first demand that the backend reports itself initialized, and a
 * few also demand backend registration. The registration, synchronization and file add/remove
 * requests declare no exception; they report precondition and conversion failures to a backend
 * callback and return early.
 */
package com.telmerex.mobile.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.BleRole;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkPushType;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileParameter;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.backend.messages.registration.ConfirmationMethod;
import com.telmerex.mobile.sdk.internal.DeviceRegistry;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.internal.ErrorFactory;
import com.telmerex.mobile.sdk.internal.RegistryException;
import com.telmerex.mobile.sdk.internal.SdkController;
import com.telmerex.mobile.sdk.b.device.FileDefaultMode;
import com.telmerex.mobile.sdk.b.device.FileParameter;
import com.telmerex.mobile.sdk.b.device.InternalRfInterface;
import com.telmerex.mobile.sdk.b.device.MessageMode;
import com.telmerex.mobile.sdk.b.device.file.FileDefinitionId;
import com.telmerex.mobile.sdk.b.device.file.FileIdKey;
import com.telmerex.mobile.sdk.b.device.file.FileState;
import com.telmerex.mobile.sdk.b.device.file.PushTokenType;
import com.telmerex.mobile.sdk.b.device.file.SdkFile;
import com.telmerex.mobile.sdk.mapping.NeonFileConverter;
import com.telmerex.mobile.sdk.mapping.StatusMapper;

import java.util.ArrayList;
import java.util.List;

public class TelmerexMobileSdkImpl implements TelmerexMobileSdkManager {

    /**
     * Monitor for the double-checked creation in getInstance; only that method locks on it.
     */
    private static final Object instanceLock = new Object();

    /**
     * Context the instance was built with: the application context, or the passed Service when no
     * application context is available. Written only inside the lock, before manager is published.
     */
    private static Context appContext;
    /**
     * Volatile so that a thread whose unlocked first check in getInstance reads a non-null value
     * sees a fully constructed instance. It is assigned only after the constructor returns
     * successfully.
     */
    private static volatile TelmerexMobileSdkManager manager;

    /**
     * Backend that the public methods delegate to; set once in the constructor.
     */
    private DeviceRegistry core;

    private TelmerexMobileSdkImpl(Context context) throws TelmerexMobileSdkException {
        // The controller is given its context before initialize runs. A RegistryException from
        // initialize becomes a GENERAL_ERROR status, so the constructor throws and getInstance
        // leaves manager null, letting a later call retry.
        this.core = new SdkController();
        this.core.setContext(context);
        try {
            this.core.initialize();
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    /**
     * Double-checked lazy singleton. The first check avoids locking once an instance exists, and
     * the second check inside the lock stops two threads that both saw null from building two
     * instances. Once an instance exists, the context argument is ignored on later calls, even
     * when null.
     */
    public static TelmerexMobileSdkManager getInstance(Context context) throws TelmerexMobileSdkException {
        TelmerexMobileSdkManager result = manager;
        if (result == null) {
            synchronized (instanceLock) {
                result = manager;
                if (result == null) {
                    if (context == null) {
                        SdkError error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
                        TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, error);
                        throw new TelmerexMobileSdkException(status);
                    }
                    // The application context is what gets stored and passed on, so an Activity
                    // handed in here is not the context the singleton keeps.
                    appContext = context.getApplicationContext();
                    // Only a Service is accepted as a substitute when no application context is
                    // available; any other context type falls through to the error below.
                    if (appContext == null && (context instanceof Service)) {
                        appContext = context;
                    }
                    if (appContext == null) {
                        SdkError error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
                        TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, error);
                        throw new TelmerexMobileSdkException(status);
                    }
                    // The chained assignment publishes the instance to the volatile field and
                    // returns it in one step; if the constructor throws, neither is assigned.
                    result = manager = new TelmerexMobileSdkImpl(appContext);
                }
            }
        }
        return result;
    }

    @Override
    public boolean isStarted() throws TelmerexMobileSdkException {
        // Reads the same initialized flag that requireStarted checks, and needs no prior start,
        // unlike most methods here.
        return this.core.isInitialized();
    }

    @Override
    public void start(long environmentId, String endpoint, String keyId, String key) throws TelmerexMobileSdkException {
        try {
            // NullPointerException is caught alongside RegistryException, so an NPE raised inside
            // register surfaces as a GENERAL_ERROR status instead of an unchecked exception.
            this.core.register(environmentId, endpoint, keyId, key);
        } catch (NullPointerException | RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public String getVersion() {
        // No started check, so the version can be read before start.
        return this.core.getSdkVersion();
    }

    @Override
    public boolean isRegisteredToBackend() throws TelmerexMobileSdkException {
        // The started check throws its own exception first. After that, backend RegistryExceptions
        // are mapped to a GENERAL_ERROR status, and a false result means the backend reports no
        // registration.
        this.requireStarted();
        try {
            return this.core.isRegistered();
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void setLcProjectAddressingMode(boolean useLegacyFileId) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            // The flag is passed unchanged to core.setInterfaceState.
            this.core.setInterfaceState(useLegacyFileId);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public boolean getLcProjectAddressingMode() throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            // The getter answers from core.isAnyInterfaceActive, not from a value stored by the
            // setter in this class.
            return this.core.isAnyInterfaceActive();
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void disableCertificatePinning() throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            // Both pinning switches need a started SDK and map backend failures to GENERAL_ERROR.
            this.core.disableCertificatePinning();
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void enableCertificatePinning() throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            this.core.enableCertificatePinning();
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public boolean isCertificatePinningEnabled() throws TelmerexMobileSdkException {
        this.requireStarted();
        return this.core.isCertificatePinning();
    }

    @Override
    public int getBleRssiConnectionThreshold() throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            return this.core.getRssiThreshold();
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void setBleRssiConnectionThreshold(int threshold) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            // No bounds are applied to the threshold here; the value goes to core.setRssiThreshold
            // as given.
            this.core.setRssiThreshold(threshold);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public BleRole getCurrentBleRole() throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            return this.core.getBleRole();
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public BleOutputPower getBleOutputPower() throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            return this.core.getBleOutputPower();
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void setBleOutputPower(BleOutputPower outputPower) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            this.core.setBleOutputPower(outputPower);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void initiateRegistration(String email,
                                     List<RfInterface> initialInterfaces,
                                     LcConfirmationMethod confirmationMethod) {
        // The short overload passes a null token and a null push type, and toInternalPushType
        // turns the null type into PushTokenType.UNKNOWN.
        this.initiateRegistration(email, initialInterfaces, confirmationMethod, null, null);
    }


    @Override
    public void initiateRegistration(String email,
                                     List<RfInterface> initialInterfaces,
                                     LcConfirmationMethod confirmationMethod,
                                     String pushToken,
                                     TelmerexMobileSdkPushType pushType) {
        // This method declares no checked exception, so a not-started SDK is reported through
        // core.onRegistrationRejected with NOT_STARTED, and registration never begins.
        try {
            this.requireStarted();
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.NOT_STARTED, "sdk not started");
            this.core.onRegistrationRejected(error);
            return;
        }
        ConfirmationMethod internalConfirmation = null;
        // The public confirmation methods map one-to-one to internal ones; any other enum constant
        // falls back to NONE rather than failing.
        switch (confirmationMethod) {
            case EMAIL:
                internalConfirmation = ConfirmationMethod.EMAIL;
                break;
            case SMS:
                internalConfirmation = ConfirmationMethod.SMS;
                break;
            case NONE:
                internalConfirmation = ConfirmationMethod.NONE;
                break;
            default:
                internalConfirmation = ConfirmationMethod.NONE;
                break;
        }
        // Only BLE and NFC_HCE entries set capability flags. Duplicates are harmless, and an empty
        // list yields a Capabilities with both flags false. Example: [BLE, BLE] gives ble true and
        // nfc false.
        boolean bleSupported = false;
        boolean nfcSupported = false;
        for (RfInterface rfInterface : initialInterfaces) {
            if (rfInterface == RfInterface.BLE) {
                bleSupported = true;
            }
            if (rfInterface == RfInterface.NFC_HCE) {
                nfcSupported = true;
            }
        }
        Capabilities capabilities = new Capabilities(bleSupported, nfcSupported);
        PushTokenType tokenType = null;
        // An unsupported push type rejects the registration through the callback with
        // GENERAL_ERROR, even though toInternalPushType itself reported WRONG_PARAMETER.
        try {
            tokenType = this.toInternalPushType(pushType);
        } catch (RegistryException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unknown Push Token type");
            this.core.onRegistrationRejected(error);
            return;
        }
        // The token may be null here, paired with the UNKNOWN type.
        this.core.startRegistration(email, pushToken, tokenType, capabilities, internalConfirmation);
    }

    @Override
    public void register(String confirmationCode) {
        try {
            // A not-started failure during confirmation goes through core.notifyResult. Otherwise
            // the code is handed to confirmRegistration without any check here.
            this.requireStarted();
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.NOT_STARTED, "sdk not started");
            this.core.notifyResult(error);
            return;
        }
        this.core.confirmRegistration(confirmationCode);
    }

    @Override
    public void unregister() {
        try {
            // A not-started SDK is reported through the sync error path, and otherwise
            // core.requestSync runs. No registration check is made here, unlike
            // synchronizeWithBackend.
            this.requireStarted();
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.NOT_STARTED, "sdk not started");
            this.core.handleSyncError(error);
            return;
        }
        this.core.requestSync();
    }

    @Override
    public void synchronizeWithBackend() {
        try {
            this.requireStarted();
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.NOT_STARTED, "sdk not started");
            this.core.handleSyncError(error);
            return;
        }

        // Requires registration
        try {
            // requireRegistered also fails when isRegistered throws, so a backend failure at this
            // step is reported as SDK_NOT_REGISTERED too. Only when both checks pass does
            // core.startConnection run.
            this.requireRegistered();
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.SDK_NOT_REGISTERED, "sdk not registered");
            this.core.handleSyncError(error);
            return;
        }
        this.core.startConnection();
    }

    @Override
    public void requestAddFile(TelmerexNeonFile lcFile) {
        try {
            // Add-file requests report both failures through core.notifyError: NOT_STARTED before
            // any lookup, and a message-less GENERAL_ERROR when the public file cannot be
            // resolved.
            this.requireStarted();
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.NOT_STARTED, "sdk not started");
            this.core.notifyError(error);
            return;
        }
        SdkFile sdkFile = null;
        try {
            // The conversion failure's specific status, for example FILE_INVALID, is dropped; only
            // a generic error reaches the callback.
            sdkFile = this.toInternalFile(lcFile);
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.GENERAL_ERROR);
            this.core.notifyError(error);
            return;
        }
        this.core.requestFileActivation(sdkFile);
    }

    @Override
    public void requestAddFile(TelmerexNeonFile lcFile, List<TelmerexNeonFileParameter> parameters) {
        try {
            this.requireStarted();
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.NOT_STARTED, "sdk not started");
            this.core.notifyError(error);
            return;
        }
        SdkFile sdkFile = null;
        try {
            sdkFile = this.toInternalFile(lcFile);
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.GENERAL_ERROR);
            this.core.notifyError(error);
            return;
        }
        // A null parameter list stays null and is forwarded as such. A non-null list is copied in
        // order, each entry's key and value into a FileParameter, so an empty list becomes an
        // empty ArrayList, distinct from null.
        ArrayList<FileParameter> internalParams = null;
        if (parameters != null) {
            internalParams = new ArrayList<>(parameters.size());
            for (TelmerexNeonFileParameter param : parameters) {
                internalParams.add(new FileParameter(param.getKey(), param.getValue()));
            }
        }
        this.core.requestFileActivation(sdkFile, internalParams);
    }

    @Override
    public void requestRemoveFile(TelmerexNeonFile lcFile) {
        try {
            this.requireStarted();
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.NOT_STARTED, "sdk not started");
            // Removal uses core.notifyFailure as its error callback instead of notifyError.
            this.core.notifyFailure(error);
            return;
        }
        SdkFile sdkFile = null;
        try {
            sdkFile = this.toInternalFile(lcFile);
        } catch (TelmerexMobileSdkException exception) {
            SdkError error = ErrorFactory.create(ErrorCode.GENERAL_ERROR);
            this.core.notifyFailure(error);
            return;
        }
        this.core.requestFileRemoval(sdkFile);
    }

    @Override
    public List<TelmerexNeonFile> getAllFiles() throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            // Each backend file is converted through NeonFileConverter, keeping the backend's
            // order; an empty backend list gives an empty result.
            List<SdkFile> sdkFiles = this.core.getFiles();
            List<TelmerexNeonFile> result = new ArrayList<>(sdkFiles.size());
            for (SdkFile file : sdkFiles) {
                result.add(NeonFileConverter.convert(file));
            }
            return result;
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public List<TelmerexNeonFile> getAllFilesWithState(TelmerexNeonFileState neonStateFilter) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            List<SdkFile> internalFilelist = this.core.getFiles();
            // The filter is converted once, then compared by identity against each file's state.
            // Example: REJECTED keeps only files in FileState.rejected, and a filter mapping to
            // FileState.unknown keeps only files whose state is unknown.
            FileState internalFilterState = this.toInternalFileState(neonStateFilter);
            List<TelmerexNeonFile> result = new ArrayList<>(internalFilelist.size());
            for (SdkFile file : internalFilelist) {
                if (file.getState() != internalFilterState) {
                    continue;
                }
                result.add(NeonFileConverter.convert(file));
            }
            return result;
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void activateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            // A TelmerexMobileSdkException from toInternalFile passes through uncaught, so an
            // unresolvable file yields its GENERAL_ERROR status. Only RegistryExceptions from
            // core.activateFile are mapped to ACTIVATE_FILE_FAILED.
            SdkFile internalFile = this.toInternalFile(file);
            this.core.activateFile(internalFile);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.ACTIVATE_FILE_FAILED, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void deactivateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            SdkFile internalFile = this.toInternalFile(file);
            // This public path always passes false as the second argument. Lookup failures keep
            // GENERAL_ERROR, as in activateFile.
            this.core.deactivateFile(internalFile, false);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.DEACTIVATE_FILE_FAILED, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void setDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode defaultMode, boolean set) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            // The default mode is converted before the file lookup, so an unknown mode fails with
            // a RegistryException mapped to GENERAL_ERROR before the registry is consulted for the
            // file.
            FileDefaultMode internalFileDefaultMode = this.toInternalDefaultMode(defaultMode);
            SdkFile internalFile = this.toInternalFile(file);
            this.core.setFileDefaultMode(internalFile, internalFileDefaultMode, set);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public boolean isDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode defaultMode) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            FileDefaultMode internalFileDefaultMode = this.toInternalDefaultMode(defaultMode);
            SdkFile internalFile = this.toInternalFile(file);
            return this.core.isFileDefaultMode(internalFile, internalFileDefaultMode);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public boolean isRfInterfaceSupported(RfInterface rfInterface) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            // The backend's capabilities decide support. Any RfInterface other than BLE or NFC_HCE
            // leaves the switch and returns false after the try block rather than throwing.
            Capabilities supportedInterfaces = this.core.getPluginInterfaces();
            switch (rfInterface) {
                case BLE:
                    return supportedInterfaces.isBleSupported();
                case NFC_HCE:
                    return supportedInterfaces.isNfcHceSupported();
            }
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
        return false;
    }

    @Override
    public boolean isRfInterfaceHardwareEnabled(RfInterface rfInterface) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            // The hardware-enabled and active queries share the same conversion, so an unsupported
            // interface fails with a RegistryException mapped to GENERAL_ERROR.
            InternalRfInterface internalInterface = this.toInternalRfInterface(rfInterface);
            return this.core.isInterfaceEnabled(internalInterface);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public boolean isRfInterfaceActive(RfInterface rfInterface) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            InternalRfInterface internalInterface = this.toInternalRfInterface(rfInterface);
            return this.core.isInterfaceActivated(internalInterface);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void activateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException {
        this.requireStarted();
        // Changing an interface's activation needs registration as well as a started SDK. Both
        // checks throw before conversion; only conversion and backend failures map to
        // ACTIVATE_RF_INTERFACE_FAILED, and to DEACTIVATE_RF_INTERFACE_FAILED in the method below.
        this.requireRegistered();
        try {
            InternalRfInterface internalInterface = this.toInternalRfInterface(rfInterface);
            this.core.activateInterface(internalInterface);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.ACTIVATE_RF_INTERFACE_FAILED, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void deactivateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException {
        this.requireStarted();
        this.requireRegistered();
        try {
            InternalRfInterface internalInterface = this.toInternalRfInterface(rfInterface);
            this.core.deactivateInterface(internalInterface);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.DEACTIVATE_RF_INTERFACE_FAILED, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void sendLcMessage(byte[] message, LcMessageMode mode, RfInterface rfInterface) throws TelmerexMobileSdkException {
        this.requireStarted();
        MessageMode internalMessageMode;
        // The mode is validated before the message itself, so an unsupported mode is reported even
        // when the message is also invalid. Every check here yields LC_MESSAGE_SEND_FAILED with
        // WRONG_PARAMETER.
        switch (mode) {
            case PLAIN:
                internalMessageMode = MessageMode.PLAIN;
                break;
            case ENCRYPTED_MACED_FILE_KEYS:
                internalMessageMode = MessageMode.ENCRYPTED_MACED_FILE_KEYS;
                break;
            default:
                SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message mode is not supported");
                TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, error);
                throw new TelmerexMobileSdkException(status);
        }
        if (message == null) {
            SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be null");
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, error);
            throw new TelmerexMobileSdkException(status);
        } else if (message.length > 200) {
            SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "LC message must not be greater than 200 bytes");
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, error);
            throw new TelmerexMobileSdkException(status);
        }
        try {
            // The interface is converted only after the message checks; a conversion failure and a
            // backend failure both map to LC_MESSAGE_SEND_FAILED.
            InternalRfInterface internalInterface = this.toInternalRfInterface(rfInterface);
            this.core.sendMessage(message, internalMessageMode, internalInterface);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void sendPassword(byte[] password, RfInterface rfInterface) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            InternalRfInterface internalInterface = this.toInternalRfInterface(rfInterface);
            // Unlike sendLcMessage, the password bytes are forwarded without any null or length
            // check in this class.
            this.core.sendServiceTagPassword(password, internalInterface);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.PASSWORD_SEND_FAILED, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void setPushToken(String token, TelmerexMobileSdkPushType pushType) throws TelmerexMobileSdkException {
        this.requireStarted();
        try {
            // The push type is converted first, so an unsupported type fails before the token
            // reaches the backend. A null type becomes UNKNOWN and the token is still sent.
            PushTokenType internalPushType = this.toInternalPushType(pushType);
            this.core.updateDeviceSettings(token, internalPushType);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void handlePushMessage(Intent pushContent) throws TelmerexMobileSdkException {
        // The started check comes first, so an unstarted SDK throws even for a null intent. After
        // it, every non-matching input returns silently.
        this.requireStarted();
        if (pushContent == null) {
            return;
        }
        // Only an intent whose collapse_key extra is exactly "synchDevice" (case-sensitive) starts
        // a backend connection. A missing extra, a value that getStringExtra returns as null, or
        // any other key is ignored.
        if (!pushContent.hasExtra("collapse_key")) {
            return;
        }
        String collapseKey = pushContent.getStringExtra("collapse_key");
        if (collapseKey == null) {
            return;
        }
        if (!collapseKey.equals("synchDevice")) {
            return;
        }
        this.core.startConnection();
    }

    @Override
    public void registerForFileEvents(TelmerexNeonFileEventListener listener) throws TelmerexMobileSdkException {
        // Listener registration needs no started SDK. A null listener makes requireValidListener
        // throw a RegistryException, which is mapped to a GENERAL_ERROR status like a backend
        // failure.
        try {
            this.requireValidListener(listener);
            this.core.addNeonFileEventListener(listener);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void unregisterForFileEvents(TelmerexNeonFileEventListener listener) {
        // Unregistering a null listener is a silent no-op rather than an error, unlike
        // registration; the same holds for the other typed unregister methods.
        if (listener == null) {
            return;
        }
        this.core.removeNeonFileEventListener(listener);
    }

    @Override
    public void registerForReaderEvents(TelmerexReaderEventListener listener) throws TelmerexMobileSdkException {
        try {
            this.requireValidListener(listener);
            this.core.addReaderEventListener(listener);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void unregisterForReaderEvents(TelmerexReaderEventListener listener) {
        if (listener == null) {
            return;
        }
        this.core.removeReaderEventListener(listener);
    }

    @Override
    public void registerForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener) throws TelmerexMobileSdkException {
        try {
            this.requireValidListener(listener);
            this.core.addRegistrationEventListener(listener);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void unregisterForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener) {
        if (listener == null) {
            return;
        }
        this.core.removeRegistrationEventListener(listener);
    }

    @Override
    public void registerForSdkEvents(TelmerexMobileSdkEventListener listener) throws TelmerexMobileSdkException {
        try {
            this.requireValidListener(listener);
            this.core.addSdkEventListener(listener);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void unregisterForSdkEvents(TelmerexMobileSdkEventListener listener) {
        if (listener == null) {
            return;
        }
        this.core.removeSdkEventListener(listener);
    }

    @Override
    public void registerForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener) throws TelmerexMobileSdkException {
        try {
            this.requireValidListener(listener);
            this.core.addSynchronizeEventListener(listener);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void unregisterForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener) {
        if (listener == null) {
            return;
        }
        this.core.removeSynchronizeEventListener(listener);
    }

    @Override
    public void registerForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) throws TelmerexMobileSdkException {
        try {
            this.requireValidListener(listener);
            this.core.addPasswordEventListener(listener);
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    @Override
    public void unregisterForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) {
        if (listener == null) {
            return;
        }
        this.core.removePasswordEventListener(listener);
    }

    @Override
    public void unregisterAnyEvents(TelmerexMobileSdkBaseEventListener listener) {
        if (listener == null) {
            return;
        }
        // Takes any listener through its base type and hands it to core.removeBaseEventListener;
        // null is ignored as in the typed variants.
        this.core.removeBaseEventListener(listener);
    }

    /**
     * Guard shared by most public methods. NOT_STARTED is the internal code, but the public status
     * is GENERAL_ERROR, and the message tells the caller to call start.
     */
    private void requireStarted() throws TelmerexMobileSdkException {
        boolean initialized = this.core.isInitialized();
        if (!initialized) {
            SdkError error = ErrorFactory.create(ErrorCode.NOT_STARTED, "SDK is not started. Call start(...) at least once.");
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, error);
            throw new TelmerexMobileSdkException(status);
        }
    }

    /**
     * A false answer and a RegistryException from isRegistered both produce the same
     * SDK_NOT_REGISTERED-based status. The exception thrown inside the try is not a
     * RegistryException, so the catch below does not intercept it.
     */
    private void requireRegistered() throws TelmerexMobileSdkException {
        SdkError error = ErrorFactory.create(ErrorCode.SDK_NOT_REGISTERED, "SDK is not registered.");
        try {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, error);
            boolean registered = this.core.isRegistered();
            if (!registered) {
                throw new TelmerexMobileSdkException(status);
            }
        } catch (RegistryException exception) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, error);
            throw new TelmerexMobileSdkException(status);
        }
    }

    /**
     * Resolves a public file to the backend's record. A file id wins over a definition name when
     * both are present, and each key pairs the value with the file's LC project id. A file with
     * neither yields FILE_INVALID inside a GENERAL_ERROR status.
     */
    private SdkFile toInternalFile(TelmerexNeonFile lcFile) throws TelmerexMobileSdkException {
        try {
            SdkFile sdkFile = null;
            if (lcFile.hasFileId()) {
                FileIdKey fileId = new FileIdKey(lcFile.getLcProjectId(), lcFile.getFileId());
                sdkFile = this.core.getFileByIdKey(fileId);
            } else if (lcFile.hasFileDefinitionName()) {
                FileDefinitionId lcDefName = new FileDefinitionId(lcFile.getLcProjectId(),
                        lcFile.getFileDefinitionName());
                sdkFile = this.core.getFileByDefinitionId(lcDefName);
            } else {
                SdkError error = ErrorFactory.create(ErrorCode.FILE_INVALID, "File not valid");
                TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, error);
                throw new TelmerexMobileSdkException(status);
            }
            return sdkFile;
        } catch (RegistryException e) {
            TelmerexMobileSdkStatus status = StatusMapper.toStatus(TelmerexMobileSdkError.GENERAL_ERROR, e);
            throw new TelmerexMobileSdkException(status);
        }
    }

    /**
     * One-to-one mapping onto lowercase internal constants; any unlisted public state maps to
     * FileState.unknown instead of failing.
     */
    private FileState toInternalFileState(TelmerexNeonFileState neonFileState) {
        switch (neonFileState) {
            case AVAILABLE:
                return FileState.available;
            case DEPLOY_IN_PROGRESS:
                return FileState.deploy_in_progress;
            case DEPLOYED:
                return FileState.deployed;
            case REMOVE_IN_PROGRESS:
                return FileState.remove_in_progress;
            case REMOVED:
                return FileState.removed;
            case REQUEST_ADD:
                return FileState.request_add;
            case REQUEST_REMOVE:
                return FileState.request_remove;
            case REJECTED:
                return FileState.rejected;
            default:
                return FileState.unknown;
        }
    }

    /**
     * NFC_HCE maps to InternalRfInterface.HCE. Other constants throw a WRONG_PARAMETER
     * RegistryException, which each caller turns into its own public error code.
     */
    private InternalRfInterface toInternalRfInterface(RfInterface rfInterface) throws RegistryException {
        switch (rfInterface) {
            case BLE:
                return InternalRfInterface.BLE;
            case NFC_HCE:
                return InternalRfInterface.HCE;
            default:
                SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "RF interface not supported");
                throw new RegistryException(error, "RF interface not supported");
        }
    }

    /**
     * MOBILE_APP_DEFAULT becomes GLOBAL_DEFAULT and LC_PROJECT_DEFAULT becomes PROJECT_DEFAULT;
     * anything else throws WRONG_PARAMETER.
     */
    private FileDefaultMode toInternalDefaultMode(TelmerexNeonFileDefaultMode mode) throws RegistryException {
        switch (mode) {
            case MOBILE_APP_DEFAULT:
                return FileDefaultMode.GLOBAL_DEFAULT;
            case LC_PROJECT_DEFAULT:
                return FileDefaultMode.PROJECT_DEFAULT;
            default:
                SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unknown File Default mode");
                throw new RegistryException(error, "Unknown File Default mode");
        }
    }

    /**
     * A null type is tolerated and becomes UNKNOWN, which lets callers omit a push type. GCM is
     * the only non-null type accepted.
     */
    private PushTokenType toInternalPushType(TelmerexMobileSdkPushType type) throws RegistryException {
        if (type == null) {
            return PushTokenType.UNKNOWN;
        }
        switch (type) {
            case GCM:
                return PushTokenType.GCM;
            default:
                SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unknown Push Type");
                throw new RegistryException(error, "Unknown Push Type");
        }
    }

    /**
     * Throws RegistryException rather than the public exception, so the register methods' shared
     * catch maps it the same way as a backend failure.
     */
    private void requireValidListener(TelmerexMobileSdkBaseEventListener listener) throws RegistryException {
        if (listener == null) {
            SdkError error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Listener is not valid");
            throw new RegistryException(error, "Listener is not valid");
        }
    }
}
