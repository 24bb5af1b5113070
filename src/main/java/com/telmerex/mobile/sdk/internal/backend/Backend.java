/*
 * Declares the backend operations: connection setters, registration and its confirmation, file
 * synchronisation, file activation and removal, and device-information upload. In BackendClient,
 * each request method returns once the request is handed off, and the outcome arrives later as a
 * DeviceRegistry call, so setRegistry must come first. Bad configuration and requests that cannot
 * be built surface as BackendException.
 */
package com.telmerex.mobile.sdk.internal.backend;

import com.telmerex.mobile.sdk.backend.messages.registration.ConfirmationMethod;
import com.telmerex.mobile.sdk.b.device.DeviceInfo;
import com.telmerex.mobile.sdk.b.device.FileParameter;
import com.telmerex.mobile.sdk.b.device.file.PushTokenType;
import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.internal.DeviceRegistry;
import com.telmerex.mobile.sdk.shared.backend.file.FileDefinitionRef;
import java.security.cert.Certificate;
import java.util.List;

/** The SDK backend: registration, device information, file requests and synchronisation. Results come back through the DeviceRegistry. */
public interface Backend {
    void setRegistry(DeviceRegistry registry) throws BackendException;

    void init() throws BackendException;

    void setTenant(String tenant) throws BackendException;

    void setPinning(boolean pinning, Certificate[] certificates) throws BackendException;

    void setUrl(String url) throws BackendException;

    void setAppKey(String appKey) throws BackendException;

    String getUrl();

    void register(long clientId, String registrationId, PushTokenType pushType, String registrationToken, Capabilities interfaces,
                  ConfirmationMethod confirmationMethod) throws BackendException;

    void confirmRegistration(String code) throws BackendException;

    void sync() throws BackendException;

    /**
     * The flag goes out with the next sync request, and BackendClient clears it once that sync's
     * answer has been applied.
     */
    void setForceSync(boolean forceSync) throws BackendException;

    void activateFile(FileDefinitionRef definition) throws BackendException;

    /**
     * Parameters are sent as key/value pairs; the one-argument form sends none.
     */
    void activateFile(FileDefinitionRef definition, List<FileParameter> parameters) throws BackendException;

    void deactivateFile(FileId fileId) throws BackendException;

    void sendDeviceInfo(DeviceInfo deviceInfo) throws BackendException;
}
