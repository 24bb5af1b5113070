/*
 * Dispatches JSON requests from the plugin bridge by their "operation" field. Each answer is a
 * JSONObject carrying "sdkStatus". File operations read or change FileRegistry entries. Interface
 * operations go through DataAccess, and configuration goes through its SessionManager. A local map
 * remembers the configuration values that were set. Message operations queue data on the BLE or
 * HCE TransportSession from CommandSession.
 */
package com.telmerex.mobile.sdk.plugin.command;

import com.telmerex.mobile.sdk.api.transport.types.ProtocolKind;
import com.telmerex.mobile.sdk.api.transport.types.TransportType;
import com.telmerex.mobile.sdk.b.device.MessageMode;
import com.telmerex.mobile.sdk.core.plugin.model.ConfigKey;
import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.file.FileIdException;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.plugin.BinaryCodec;
import com.telmerex.mobile.sdk.plugin.CommandException;
import com.telmerex.mobile.sdk.session.CommandSession;
import com.telmerex.mobile.sdk.session.DataAccess;
import com.telmerex.mobile.sdk.session.SessionManager;
import com.telmerex.mobile.sdk.shared.plugin.state.FileStateInfo;
import com.telmerex.mobile.sdk.storage.file.FileObjectManager;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Answers the SDK requests of the plugin bridge (SDK_* operations) on the file registry, the transports and the message queues. */
public class CommandProcessor {
    /**
     * Held from construction; no request handled here reads it.
     */
    private final FileObjectManager repository;
    private final DataAccess dataAccess;
    private final FileRegistry fileRegistry;
    /**
     * Holds each value accepted by setConfig; getConfig falls back to it for keys that have no
     * live session getter, and afterRegistration drops the device id from it.
     */
    private final Map<String, String> config = new HashMap<>();

    public CommandProcessor(FileObjectManager repository, DataAccess dataAccess, FileRegistry fileRegistry) {
        this.repository = repository;
        this.dataAccess = dataAccess;
        this.fileRegistry = fileRegistry;
    }

    /** Answers an SDK request (caller "SDK", apiVersion 2); the answer carries "sdkStatus" {code, message}, code 0 = success. */
    public JSONObject process(JSONObject request) throws JSONException {
        // Both checks must pass: a missing caller or apiVersion reads as "" or 0 and is rejected
        // before any operation runs.
        if (!Caller.SDK.name().equals(request.optString("caller")) || request.optInt("apiVersion") != 2) {
            return status(ErrorCode.WRONG_PARAMETER, "caller or API version not valid");
        }
        String operation = request.optString("operation");
        try {
            switch (operation) {
                case "SDK_INVENTORY":
                    return inventory();
                case "SDK_GET_FILE_STATE":
                    // A malformed fileName throws FileIdException, which the catch below turns
                    // into WRONG_PARAMETER.
                    return getFileState(FileId.fromJson(request.getJSONObject("fileName")));
                case "SDK_SET_FILE_STATE":
                    return setFileState(request);
                case "SDK_ACTIVATE_INTERFACE":
                case "SDK_DEACTIVATE_INTERFACE":
                    // Both operations share one handler; the operation name alone chooses
                    // activation or deactivation.
                    return changeInterface(request, operation.equals("SDK_ACTIVATE_INTERFACE"));
                case "SDK_SET_CONFIG_PARAM":
                    return setConfig(request);
                case "SDK_GET_CONFIG_PARAM":
                    return getConfig(request.getString("key"));
                case "SDK_AFTER_REGISTRATION":
                    return afterRegistration();
                case "SDK_LC_MESSAGE":
                case "SDK_LC_SERVICE_TAG_PW":
                    // Both operations queue data; only SDK_LC_MESSAGE uses the message mode.
                    return enqueue(request, operation.equals("SDK_LC_MESSAGE"));
                case "SDK_INTERFACE_SUPPORTED":
                    // Reports which radio interfaces the session manager currently has available,
                    // BLE first and then HCE.
                    return ok().put("rfInterfaces", Capabilities.toJson(new Capabilities(
                            dataAccess.getSessionManager().isAvailable(TransportType.BLE), dataAccess.getSessionManager().isAvailable(TransportType.HCE))));
                default:
                    return status(ErrorCode.WRONG_PARAMETER, "unknown operation " + operation);
            }
        } catch (FileIdException | CommandException e) {
            return status(ErrorCode.WRONG_PARAMETER, e.getMessage());
        }
    }

    private static JSONObject status(ErrorCode code, String message) throws JSONException {
        // Only error answers carry "type" PLUGIN_ERROR; ok() has code and message only.
        return new JSONObject().put("sdkStatus", new JSONObject().put("code", code.getCode()).put("message", message).put("type", "PLUGIN_ERROR"));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("sdkStatus", new JSONObject().put("code", 0).put("message", "OK"));
    }

    /**
     * Lists file names in the registry's insertion order, without their flags.
     */
    private JSONObject inventory() throws JSONException, FileIdException {
        JSONArray files = new JSONArray();
        for (FileId id : fileRegistry.list()) {
            files.put(new JSONObject().put("fileName", FileId.toJson(id)));
        }
        return ok().put("files", files);
    }

    private JSONObject getFileState(FileId fileId) throws JSONException {
        FileRegistry.Entry e = fileRegistry.find(fileId);
        if (e == null) {
            return status(ErrorCode.FILE_NOT_FOUND, "file not found " + fileId);
        }
        // Copies the entry's four flags into a FileStateInfo for the answer.
        return ok().put("fileStateInfo", FileStateInfo.toJson(new FileStateInfo(e.present, e.active, e.isDefault, e.projectDefault)));
    }

    private JSONObject setFileState(JSONObject request) throws JSONException, FileIdException {
        FileRegistry.Entry e = fileRegistry.find(FileId.fromJson(request.getJSONObject("fileName")));
        if (e == null) {
            return status(ErrorCode.FILE_NOT_FOUND, "file not found");
        }
        // The three flags are written one by one, so a missing later flag throws JSONException
        // after the earlier ones have changed.
        e.active = request.getBoolean("fileIsActive");
        e.isDefault = request.getBoolean("fileIsDefault");
        e.projectDefault = request.getBoolean("fileIsProjectDefault");
        return ok();
    }

    private JSONObject changeInterface(JSONObject request, boolean activate) throws JSONException {
        // An interface name other than "ble" or "hce" is passed on as UNKNOWN, and DataAccess
        // decides the outcome.
        TransportType transport = transport(request.getString("rfInterface"));
        // addressingMode 1 selects MobileAppIdMode; any other number, such as 0, selects
        // ProjectIdMode.
        ProtocolKind protocol = request.getInt("addressingMode") == 1 ? ProtocolKind.MobileAppIdMode : ProtocolKind.ProjectIdMode;
        long id = request.getLong("identifier");
        boolean done = activate ? dataAccess.activate(id, protocol, transport) : dataAccess.deactivate(id, protocol, transport);
        return done ? ok() : status(ErrorCode.GENERAL_ERROR, (activate ? "activation" : "deactivation") + " failed on " + transport);
    }

    private JSONObject setConfig(JSONObject request) throws JSONException {
        SessionManager sessions = dataAccess.getSessionManager();
        // Keys are applied in ConfigKey order and only if present. The first failure returns at
        // once, leaving any earlier keys applied and stored.
        for (ConfigKey key : ConfigKey.values()) {
            if (!request.has(key.getKey())) {
                continue;
            }
            String value = request.getString(key.getKey());
            boolean done = true;
            if (key == ConfigKey.POWER_LEVEL) {
                done = sessions.setPowerLevel(value);
            } else if (key == ConfigKey.RSSI) {
                // The RSSI value must be a decimal integer; text such as "abc" throws
                // NumberFormatException out of process.
                done = sessions.setChannel(Integer.parseInt(value));
            } else if (key == ConfigKey.BLE_ROLE) {
                done = sessions.setRole(value);
            }
            if (!done) {
                return status(ErrorCode.WRONG_PARAMETER, key.getKey() + " not set to " + value);
            }
            // Keys with no session setter, such as DEVICE_ID, are stored here and always count as
            // done.
            config.put(key.getKey(), value);
        }
        return ok();
    }

    private JSONObject getConfig(String key) throws JSONException {
        SessionManager sessions = dataAccess.getSessionManager();
        String value;
        if (ConfigKey.BLE_ROLE.getKey().equals(key)) {
            value = sessions.getRole();
        } else if (ConfigKey.POWER_LEVEL.getKey().equals(key)) {
            value = sessions.getPowerLevel();
        } else if (ConfigKey.RSSI.getKey().equals(key)) {
            // RSSI is read back as the session manager's transmit power, as a decimal string.
            value = Integer.toString(sessions.getTransmitPower());
        } else {
            value = config.get(key);
        }
        // A key with no stored value, or a null live value, answers WRONG_PARAMETER.
        return value == null ? status(ErrorCode.WRONG_PARAMETER, "no value for " + key) : ok().put("value", value);
    }

    /** A new registration starts clean: the device id and the queued messages of the last one are dropped. */
    private JSONObject afterRegistration() throws JSONException {
        // Only DEVICE_ID leaves the map; other stored configuration survives.
        config.remove(ConfigKey.DEVICE_ID.getKey());
        for (TransportType type : new TransportType[] {TransportType.BLE, TransportType.HCE}) {
            TransportSession session = CommandSession.session(type);
            // A transport with no session is skipped.
            if (session != null) {
                session.reset();
            }
        }
        return ok();
    }

    private JSONObject enqueue(JSONObject request, boolean message) throws JSONException, CommandException {
        TransportSession session = CommandSession.session(transport(request.getString("rfInterface")));
        // Missing or empty "data" decodes to an empty array; invalid Base64 ends as
        // WRONG_PARAMETER.
        byte[] data = BinaryCodec.decode(request.getString("data"));
        try {
            if (message) {
                // Mode 1 queues the message as ENCRYPTED_MACED_FILE_KEYS; any other mode queues it
                // as PLAIN.
                session.enqueueMessage(request.getInt("mode") == 1 ? MessageMode.ENCRYPTED_MACED_FILE_KEYS : MessageMode.PLAIN, data);
            } else {
                session.enqueueHceMessage(data);
            }
        } catch (TransportException e) {
            // The transport's own error code and message reach the caller unchanged.
            return status(e.getCode(), e.getMessage());
        }
        return ok();
    }

    private static TransportType transport(String rfInterface) {
        // Matching is exact and lowercase, so "BLE" maps to UNKNOWN.
        return "ble".equals(rfInterface) ? TransportType.BLE : "hce".equals(rfInterface) ? TransportType.HCE : TransportType.UNKNOWN;
    }
}
