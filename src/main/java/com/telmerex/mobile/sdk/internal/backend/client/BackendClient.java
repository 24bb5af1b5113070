/*
 * Implements Backend over HTTPS: each request builds a JSON body and posts it through an
 * HttpClient, and a callback turns the RequestResult into DeviceRegistry calls. Each of the four
 * connection setters rebuilds the HttpClient once a URL is known, so setUrl must come before any
 * request, and init drops the client again. File, sync and device requests carry the stored token.
 * Sync is a two-step exchange: the LC commands in the answer run through the plugin, and their
 * answers are posted back before the sync result is reported.
 */
package com.telmerex.mobile.sdk.internal.backend.client;

import com.telmerex.mobile.sdk.backend.messages.registration.ConfirmationMethod;
import com.telmerex.mobile.sdk.b.device.DeviceInfo;
import com.telmerex.mobile.sdk.b.device.FileParameter;
import com.telmerex.mobile.sdk.b.device.file.PushTokenType;
import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.ErrorInfo;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.FileIdException;
import com.telmerex.mobile.sdk.file.SdkError;
import com.telmerex.mobile.sdk.https.HttpClient;
import com.telmerex.mobile.sdk.https.RequestResult;
import com.telmerex.mobile.sdk.internal.DeviceRegistry;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.internal.ErrorFactory;
import com.telmerex.mobile.sdk.internal.RegistryException;
import com.telmerex.mobile.sdk.internal.backend.Backend;
import com.telmerex.mobile.sdk.internal.backend.BackendException;
import com.telmerex.mobile.sdk.network.client.common.ClientException;
import com.telmerex.mobile.sdk.network.client.common.callback.ResponseCallback;
import com.telmerex.mobile.sdk.shared.backend.file.FileDefinitionRef;
import com.telmerex.mobile.sdk.shared.backend.file.FileDescriptor;
import com.telmerex.mobile.sdk.shared.backend.file.FileRecord;
import java.security.cert.Certificate;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The backend over HTTPS (JSON POSTs through HttpClient); answers are handed to the DeviceRegistry. */
public class BackendClient implements Backend {
    private DeviceRegistry registry;
    private String url;
    private String appKey;
    private String tenant;
    /**
     * Pinning starts on with no certificates; setPinning replaces both, and a null array becomes
     * an empty one.
     */
    private boolean pinning = true;
    private Certificate[] certificates = new Certificate[0];
    /**
     * Sent as "force" with each sync, and cleared only in applySync.
     */
    private boolean forceSync;
    /**
     * Stays null until a connection setter runs while a URL is set, and becomes null again after
     * init; post refuses to send while it is null.
     */
    private HttpClient http;

    @Override
    public void setRegistry(DeviceRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void init() {
        // Discards the built client; because the URL is kept, the next connection setter rebuilds
        // it, and until then requests fail with NOT_STARTED.
        http = null;
    }

    @Override
    public void setTenant(String tenant) throws BackendException {
        this.tenant = tenant;
        rebuild();
    }

    @Override
    public void setPinning(boolean pinning, Certificate[] certificates) throws BackendException {
        this.pinning = pinning;
        this.certificates = certificates != null ? certificates : new Certificate[0];
        rebuild();
    }

    @Override
    public void setUrl(String url) throws BackendException {
        this.url = url;
        rebuild();
    }

    @Override
    public void setAppKey(String appKey) throws BackendException {
        this.appKey = appKey;
        rebuild();
    }

    @Override
    public String getUrl() {
        return url;
    }

    /** The HTTPS client: Basic auth with the app key and tenant (start's keyId and key), pinned to the certificates when pinning is on. */
    private void rebuild() throws BackendException {
        // Without a URL nothing is built yet, so the setters may come in any order; each later
        // setter replaces the client, and the last one built is used.
        if (url == null) {
            return;
        }
        try {
            http = new HttpClient(url, appKey, tenant, pinning, certificates);
        } catch (ClientException e) {
            // A ClientException from construction becomes GENERAL_ERROR, and the previous client,
            // if any, stays in place.
            throw new BackendException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "HTTPS client not built", e), e);
        }
    }

    private void post(String path, JSONObject body, ResponseCallback callback) throws BackendException {
        if (http == null) {
            // This failure is raised directly to the caller, unlike request failures, which reach
            // the registry through the callback.
            throw new BackendException(ErrorFactory.create(ErrorCode.NOT_STARTED, "no backend URL"));
        }
        http.sendRequest(path, body, callback);
    }

    /** The error of a failed request: the backend's {code, message, final} answer, or a connection error. */
    static SdkError errorOf(RequestResult<JSONObject> result) {
        JSONObject data = result.getData();
        // No status, no body, or a body without "code" means there is no usable backend answer, so
        // the failure is reported as a connection error with GENERAL_ERROR code 1 and either the
        // client error text or a message such as "HTTP 503".
        if (result.getStatusCode() == 0 || data == null || !data.has("code")) {
            String message = result.getError() != null ? result.getError().getMessage() : "HTTP " + result.getStatusCode();
            return new SdkError(SdkError.ErrorType.BACKEND_CONNECTION_ERROR, new ErrorInfo(ErrorCode.GENERAL_ERROR.getCode(), message));
        }
        // A body such as {"code":17,"message":"unknown device","final":true} gives
        // BACKEND_REMOTE_ERROR 17 marked final; without "final" the error is not final, and a
        // missing message becomes an empty string.
        return SdkError.remote(data.optInt("code"), data.optString("message"), data.optBoolean("final"));
    }

    private JSONObject withToken() throws JSONException {
        String token = null;
        try {
            token = registry.getStoredData();
        } catch (RegistryException ignore) {
            // no stored token: the request goes without one
        }
        // A missing token is sent as JSON null, because putting a Java null would drop the "token"
        // key entirely.
        return new JSONObject().put("token", token == null ? JSONObject.NULL : token);
    }

    private static BackendException wrap(Exception e) {
        // A failure while building a request is reported as GENERAL_ERROR "request not built",
        // with the cause text appended.
        return new BackendException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "request not built", e), e);
    }

    @Override
    public void register(long clientId, String registrationId, PushTokenType pushType, String registrationToken, Capabilities interfaces,
                         ConfirmationMethod confirmationMethod) throws BackendException {
        try {
            // registrationToken is sent as "email" and registrationId as "pushToken"; a missing
            // push type is sent as UNKNOWN, and interfaces and confirmationMethod must not be
            // null.
            JSONObject body = new JSONObject()
                    .put("environmentId", clientId)
                    .put("email", registrationToken)
                    .put("pushToken", registrationId == null ? JSONObject.NULL : registrationId)
                    .put("pushType", pushType == null ? PushTokenType.UNKNOWN.name() : pushType.name())
                    .put("interfaces", Capabilities.toJson(interfaces))
                    .put("confirmation", confirmationMethod.name());
            post("/register", body, result -> {
                if (result.isSuccess()) {
                    // A missing token in the answer is handed on as an empty string.
                    registry.onRegistrationPending(SdkError.success(), result.getData().optString("token"));
                } else {
                    registry.onRegistrationRejected(errorOf(result));
                }
            });
        } catch (JSONException e) {
            throw wrap(e);
        }
    }

    @Override
    public void confirmRegistration(String code) throws BackendException {
        try {
            // If the registry has no pending token, its RegistryException becomes a
            // BackendException.
            JSONObject body = new JSONObject().put("token", registry.getPendingToken()).put("code", code);
            post("/register/confirm", body, result -> {
                if (!result.isSuccess()) {
                    // A rejected confirmation is reported only through notifyResult, and
                    // finishRegistration is not called.
                    registry.notifyResult(errorOf(result));
                    return;
                }
                try {
                    registry.finishRegistration(SdkError.success(), result.getData().optString("deviceId"));
                } catch (RegistryException ignore) {
                    // finishRegistration already reported the failure to the listeners
                }
            });
        } catch (JSONException | RegistryException e) {
            throw wrap(e);
        }
    }

    @Override
    public void setForceSync(boolean forceSync) {
        this.forceSync = forceSync;
    }

    /**
     * Sends the device's file descriptors; the answer brings the backend's file records, applied one by one,
     * and the LC commands that deploy or delete credential files, run by the plugin. The plugin's answers go
     * back to the backend before the sync is reported done.
     */
    @Override
    public void sync() throws BackendException {
        try {
            JSONArray files = new JSONArray();
            // Reading descriptors can fail with RegistryException, which keeps the registry's own
            // SdkError, or with FileIdException when a descriptor cannot be converted.
            for (FileDescriptor d : registry.getFileInfos()) {
                files.put(FileDescriptor.toJson(d));
            }
            // The body for a device with no token and no files is
            // {"token":null,"force":false,"files":[]}.
            JSONObject body = withToken().put("force", forceSync).put("files", files);
            post("/sync", body, result -> {
                if (!result.isSuccess()) {
                    SdkError error = errorOf(result);
                    // Both handlers receive the same error, in this order.
                    registry.handleSyncError(error);
                    registry.handleSyncResult(error);
                    return;
                }
                applySync(result.getData());
            });
        } catch (RegistryException e) {
            throw new BackendException(e.getError(), e);
        } catch (JSONException | FileIdException e) {
            throw wrap(e);
        }
    }

    private void applySync(JSONObject answer) {
        try {
            JSONArray commands = answer.optJSONArray("commands");
            JSONArray results = new JSONArray();
            // Commands run one at a time in the answer's order, and each plugin answer is stored
            // at the same index, so results match commands by position.
            for (int i = 0; commands != null && i < commands.length(); i++) {
                results.put(registry.sendToPlugin(commands.getString(i)));
            }
            JSONArray records = answer.optJSONArray("files");
            for (int i = 0; records != null && i < records.length(); i++) {
                try {
                    // A record the registry rejects is skipped, but a record that cannot be parsed
                    // throws out to the outer catch and abandons the rest of the sync.
                    registry.updateFileFromServer(FileRecord.fromJson(records.getJSONObject(i)));
                } catch (RegistryException e) {
                    // one bad record does not stop the others; the controller keeps the error
                }
            }
            // The flag is cleared after commands and records are processed, whatever happened to
            // individual records, and before the results are posted, so a failed results post does
            // not force the next sync.
            forceSync = false;
            // With no commands there is nothing to report back, so the sync ends here as a
            // success.
            if (results.length() == 0) {
                registry.handleSyncResult(SdkError.success());
                return;
            }
            // The sync's final outcome is the outcome of this second request.
            post("/sync/results", withToken().put("results", results),
                    r -> registry.handleSyncResult(r.isSuccess() ? SdkError.success() : errorOf(r)));
        } catch (Exception e) {
            // Any other failure, such as a malformed answer or a missing URL when posting results,
            // ends the sync with GENERAL_ERROR.
            registry.handleSyncResult(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "sync answer not applied", e));
        }
    }

    @Override
    public void activateFile(FileDefinitionRef definition) throws BackendException {
        activateFile(definition, null);
    }

    @Override
    public void activateFile(FileDefinitionRef definition, List<FileParameter> parameters) throws BackendException {
        try {
            JSONObject params = new JSONObject();
            // Null parameters give an empty object; a repeated key keeps its last value, because
            // JSONObject.put overwrites.
            if (parameters != null) {
                for (FileParameter p : parameters) {
                    params.put(p.getKey(), p.getValue());
                }
            }
            JSONObject body = withToken().put("projectId", definition.getProjectId()).put("name", definition.getName()).put("parameters", params);
            post("/files/add", body, fileAnswer(false));
        } catch (JSONException e) {
            throw wrap(e);
        }
    }

    @Override
    public void deactivateFile(FileId fileId) throws BackendException {
        try {
            post("/files/remove", withToken().put("fileId", FileId.toJson(fileId)), fileAnswer(true));
        } catch (JSONException | FileIdException e) {
            throw wrap(e);
        }
    }

    /** The backend answers a file request with the file's new record. */
    private ResponseCallback fileAnswer(boolean removal) {
        // On success, the record under "file" goes to the registry and nothing more is reported
        // here; any failure is turned into a single SdkError.
        return result -> {
            SdkError error = null;
            if (!result.isSuccess()) {
                error = errorOf(result);
            } else {
                try {
                    registry.updateFileFromServer(FileRecord.fromJson(result.getData().getJSONObject("file")));
                } catch (RegistryException e) {
                    error = e.getError();
                } catch (Exception e) {
                    // A missing "file" key or a record that cannot be read becomes FILE_INVALID.
                    error = ErrorFactory.create(ErrorCode.FILE_INVALID, "file answer not read", e);
                }
            }
            if (error != null) {
                // Failed removals are reported through notifyFailure, and failed additions through
                // notifyError.
                if (removal) {
                    registry.notifyFailure(error);
                } else {
                    registry.notifyError(error);
                }
            }
        };
    }

    @Override
    public void sendDeviceInfo(DeviceInfo device) throws BackendException {
        try {
            JSONObject info = new JSONObject();
            // A null value here leaves its key out of the body, since JSONObject.put with null
            // removes the key, unlike the token, which is sent as JSON null.
            info.put("vendor", device.getVendor()).put("model", device.getModel()).put("osVersion", device.getOsVersion())
                    .put("sdkVersion", device.getSdkVersion()).put("pushToken", device.getPushToken())
                    .put("pushType", device.getPushType() == null ? null : device.getPushType().name());
            if (device.getInterfaces() != null) {
                info.put("interfaces", Capabilities.toJson(device.getInterfaces()));
            }
            post("/device", withToken().put("device", info), result ->
                    registry.onDeviceInfoSyncComplete(result.isSuccess() ? SdkError.success() : errorOf(result)));
        } catch (JSONException e) {
            throw wrap(e);
        }
    }
}
