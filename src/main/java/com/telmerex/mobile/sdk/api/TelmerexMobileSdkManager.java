/*
 * Declares the whole public surface of the SDK: startup and version, connection and BLE settings,
 * device registration, synchronisation, credential files and their defaults, radio interfaces,
 * messages and passwords, push handling, and listener registration. Calls that query or change
 * settings and files declare TelmerexMobileSdkException. The registration, synchronisation and
 * file add or remove requests return nothing and declare no checked exception; the listener types
 * offer status-carrying callbacks under matching names, such as onRegistrationResult and
 * onAddFileFailed.
 */
package com.telmerex.mobile.sdk.api;

import android.content.Intent;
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
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkPushType;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileParameter;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.RfInterface;

import java.util.List;

/** The public entry of the SDK: get it with TelmerexMobileSdkImpl.getInstance(Context), then call start(...). */
public interface TelmerexMobileSdkManager {
    boolean isStarted() throws TelmerexMobileSdkException;

    void start(long environmentId, String endpoint, String keyId, String key) throws TelmerexMobileSdkException;

    /**
     * The only getter here without a throws clause.
     */
    String getVersion();

    boolean isRegisteredToBackend() throws TelmerexMobileSdkException;

    void setLcProjectAddressingMode(boolean useLegacyFileId) throws TelmerexMobileSdkException;

    boolean getLcProjectAddressingMode() throws TelmerexMobileSdkException;

    /**
     * Pinning is switched by two calls with no arguments rather than by a boolean setter;
     * isCertificatePinningEnabled is the query.
     */
    void disableCertificatePinning() throws TelmerexMobileSdkException;

    void enableCertificatePinning() throws TelmerexMobileSdkException;

    boolean isCertificatePinningEnabled() throws TelmerexMobileSdkException;

    int getBleRssiConnectionThreshold() throws TelmerexMobileSdkException;

    void setBleRssiConnectionThreshold(int threshold) throws TelmerexMobileSdkException;

    BleRole getCurrentBleRole() throws TelmerexMobileSdkException;

    BleOutputPower getBleOutputPower() throws TelmerexMobileSdkException;

    void setBleOutputPower(BleOutputPower outputPower) throws TelmerexMobileSdkException;

    /**
     * Two overloads; the second also takes a push token and its type. setPushToken takes the same
     * pair on its own and, unlike this call, declares TelmerexMobileSdkException.
     */
    void initiateRegistration(String email, List<RfInterface> initialInterfaces, LcConfirmationMethod confirmationMethod);

    void initiateRegistration(String email, List<RfInterface> initialInterfaces, LcConfirmationMethod confirmationMethod, String pushToken, TelmerexMobileSdkPushType pushType);

    /**
     * Takes the confirmation code as a String and, like unregister, returns nothing and declares
     * no exception; TelmerexMobileSdkRegistrationEventListener has onRegistrationResult with a
     * status.
     */
    void register(String confirmationCode);

    void unregister();

    /**
     * Returns nothing; TelmerexMobileSdkSynchronizeEventListener has started, finished and failed
     * callbacks, the last two with a status.
     */
    void synchronizeWithBackend();

    /**
     * Two overloads, the second with a list of TelmerexNeonFileParameter, and neither returns a
     * value; TelmerexNeonFileEventListener has onAddFileFailed and onRemoveFileFailed with a
     * status.
     */
    void requestAddFile(TelmerexNeonFile lcFile);

    void requestAddFile(TelmerexNeonFile lcFile, List<TelmerexNeonFileParameter> parameters);

    void requestRemoveFile(TelmerexNeonFile lcFile);

    List<TelmerexNeonFile> getAllFiles() throws TelmerexMobileSdkException;

    /**
     * Like getAllFiles, but limited to one TelmerexNeonFileState.
     */
    List<TelmerexNeonFile> getAllFilesWithState(TelmerexNeonFileState neonStateFilter) throws TelmerexMobileSdkException;

    void activateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException;

    void deactivateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException;

    /**
     * The boolean set chooses between setting and clearing the default for the given mode;
     * isDefault checks one mode at a time.
     */
    void setDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode defaultMode, boolean set) throws TelmerexMobileSdkException;

    boolean isDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode defaultMode) throws TelmerexMobileSdkException;

    /**
     * Three separate checks per interface (supported, hardware enabled, active), followed by
     * activate and deactivate.
     */
    boolean isRfInterfaceSupported(RfInterface rfInterface) throws TelmerexMobileSdkException;

    boolean isRfInterfaceHardwareEnabled(RfInterface rfInterface) throws TelmerexMobileSdkException;

    boolean isRfInterfaceActive(RfInterface rfInterface) throws TelmerexMobileSdkException;

    void activateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException;

    void deactivateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException;

    /**
     * Both sends name the RfInterface to use;
     * TelmerexMobileSdkPasswordEventListener.onPasswordSent receives a password and an interface.
     */
    void sendLcMessage(byte[] message, LcMessageMode mode, RfInterface rfInterface) throws TelmerexMobileSdkException;

    void sendPassword(byte[] password, RfInterface rfInterface) throws TelmerexMobileSdkException;

    void setPushToken(String token, TelmerexMobileSdkPushType pushType) throws TelmerexMobileSdkException;

    void handlePushMessage(Intent pushContent) throws TelmerexMobileSdkException;

    /**
     * Each of the six register methods declares TelmerexMobileSdkException, while no unregister
     * method declares one.
     */
    void registerForFileEvents(TelmerexNeonFileEventListener listener) throws TelmerexMobileSdkException;

    void unregisterForFileEvents(TelmerexNeonFileEventListener listener);

    void registerForReaderEvents(TelmerexReaderEventListener listener) throws TelmerexMobileSdkException;

    void unregisterForReaderEvents(TelmerexReaderEventListener listener);

    void registerForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener) throws TelmerexMobileSdkException;

    void unregisterForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener);

    void registerForSdkEvents(TelmerexMobileSdkEventListener listener) throws TelmerexMobileSdkException;

    void unregisterForSdkEvents(TelmerexMobileSdkEventListener listener);

    void registerForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener) throws TelmerexMobileSdkException;

    void unregisterForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener);

    void registerForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) throws TelmerexMobileSdkException;

    void unregisterForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener);

    /**
     * Takes the common base type, so a listener of any of the six kinds can be passed.
     */
    void unregisterAnyEvents(TelmerexMobileSdkBaseEventListener listener);
}
