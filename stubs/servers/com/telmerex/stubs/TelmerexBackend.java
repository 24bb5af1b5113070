package com.telmerex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.StubServer;

/**
 * Stand-in for the backend of the telmerex mobile SDK (com.telmerex.mobile.sdk), serving the environments and
 * credential-file definitions of telmerex-backend.json over HTTPS on 127.0.0.1. It checks the Basic credentials
 * of the app (keyId:key of an environment), registers devices with a confirmation code that it "sends" to the
 * e-mail address (kept in {@link #sentCode}), stores device information, and on each sync moves requested files
 * along: a requested file is deployed with an LC_DEPLOY command carrying freshly made keys and data, a file whose
 * removal was requested is deleted with LC_DELETE. The plugin's answers to those commands are kept per device.
 */
public class TelmerexBackend {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A credential file of a device. */
    public static final class DeviceFile {
        public final long projectId;
        public final String definition;
        public final byte[] fileId;
        public String status;

        DeviceFile(long projectId, String definition, byte[] fileId, String status) {
            this.projectId = projectId;
            this.definition = definition;
            this.fileId = fileId;
            this.status = status;
        }
    }

    /** A registered device, known by the token of its registration. */
    public static final class Device {
        public final long environment;
        public final String email;
        public final String deviceId;
        public JSONObject info = new JSONObject();
        public final List<DeviceFile> files = new ArrayList<>();
        public final List<JSONObject> commandResults = new ArrayList<>();

        Device(long environment, String email, String deviceId) {
            this.environment = environment;
            this.email = email;
            this.deviceId = deviceId;
        }
    }

    private static final class Pending {
        final long environment;
        final String email;
        final String code;

        Pending(long environment, String email, String code) {
            this.environment = environment;
            this.email = email;
            this.code = code;
        }
    }

    private final StubServer server;
    private final JSONObject data;
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    /** Devices by registration token. */
    public final Map<String, Device> devices = new LinkedHashMap<>();
    /** The last confirmation code sent to each e-mail address. */
    public final Map<String, String> sentCode = new LinkedHashMap<>();

    public TelmerexBackend() throws Exception {
        data = new JSONObject(StubServer.resource("com/telmerex/stubs/telmerex-backend.json"));
        server = new StubServer(0);
        for (String path : new String[] {"/register", "/register/confirm", "/device", "/sync", "/sync/results", "/files/add", "/files/remove"}) {
            server.handle(path, exchange -> {
                try {
                    answer(exchange, path);
                } catch (Exception e) {
                    throw new java.io.IOException(e);
                }
            });
        }
    }

    /** The endpoint to give the SDK's start(...), without a trailing slash. */
    public String url() {
        String base = server.baseUrl();
        return base.substring(0, base.length() - 1);
    }

    public void stop() {
        server.stop();
    }

    private synchronized void answer(HttpExchange exchange, String path) throws Exception {
        if (!exchange.getRequestURI().getPath().equals(path)) {
            reply(exchange, 404, error(404, "no such endpoint", false));
            return;
        }
        JSONObject env = environment(exchange.getRequestHeaders().getFirst("Authorization"));
        if (env == null) {
            reply(exchange, 401, error(401, "app credentials not valid", false));
            return;
        }
        JSONObject in = new JSONObject(StubServer.body(exchange));
        if (path.equals("/register")) {
            register(exchange, env, in);
            return;
        }
        if (path.equals("/register/confirm")) {
            confirm(exchange, in);
            return;
        }
        Device device = devices.get(in.optString("token"));
        if (device == null || device.environment != env.getLong("id")) {
            reply(exchange, 404, error(404, "device not registered", true));
            return;
        }
        switch (path) {
            case "/device":
                device.info = in.getJSONObject("device");
                reply(exchange, 200, new JSONObject());
                break;
            case "/sync":
                reply(exchange, 200, sync(env, device));
                break;
            case "/sync/results":
                JSONArray results = in.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    device.commandResults.add(new JSONObject(new String(Base64.getDecoder().decode(results.getString(i)), StandardCharsets.UTF_8)));
                }
                reply(exchange, 200, new JSONObject());
                break;
            case "/files/add":
                addFile(exchange, env, device, in);
                break;
            default:
                removeFile(exchange, device, in);
                break;
        }
    }

    private JSONObject environment(String authorization) throws JSONException {
        JSONArray envs = data.getJSONArray("environments");
        for (int i = 0; i < envs.length(); i++) {
            JSONObject env = envs.getJSONObject(i);
            String expected = "Basic " + Base64.getEncoder().encodeToString((env.getString("keyId") + ":" + env.getString("key")).getBytes(StandardCharsets.UTF_8));
            if (expected.equals(authorization)) {
                return env;
            }
        }
        return null;
    }

    private void register(HttpExchange exchange, JSONObject env, JSONObject in) throws Exception {
        if (in.getLong("environmentId") != env.getLong("id")) {
            reply(exchange, 403, error(403, "environment does not match the app credentials", true));
            return;
        }
        String email = in.getString("email");
        if (!email.contains("@")) {
            reply(exchange, 400, error(400, "e-mail address not valid", true));
            return;
        }
        String token = hex(16);
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        pending.put(token, new Pending(env.getLong("id"), email, code));
        sentCode.put(email, code);
        reply(exchange, 200, new JSONObject().put("token", token));
    }

    private void confirm(HttpExchange exchange, JSONObject in) throws Exception {
        String token = in.getString("token");
        Pending p = pending.get(token);
        if (p == null) {
            reply(exchange, 404, error(404, "no pending registration", true));
            return;
        }
        if (!p.code.equals(in.optString("code"))) {
            reply(exchange, 403, error(403, "wrong confirmation code", false));
            return;
        }
        pending.remove(token);
        Device device = new Device(p.environment, p.email, hex(8));
        devices.put(token, device);
        reply(exchange, 200, new JSONObject().put("deviceId", device.deviceId));
    }

    private void addFile(HttpExchange exchange, JSONObject env, Device device, JSONObject in) throws Exception {
        long projectId = in.getLong("projectId");
        String name = in.getString("name");
        if (definition(env, projectId, name) == null) {
            reply(exchange, 404, error(404, "unknown file definition " + name, false));
            return;
        }
        for (DeviceFile f : device.files) {
            if (f.projectId == projectId && f.definition.equals(name)) {
                reply(exchange, 409, error(409, "file already requested", false));
                return;
            }
        }
        byte[] fileId = new byte[12];
        RANDOM.nextBytes(fileId);
        DeviceFile file = new DeviceFile(projectId, name, fileId, "deployInProgress");
        device.files.add(file);
        reply(exchange, 200, new JSONObject().put("file", record(env, file)));
    }

    private void removeFile(HttpExchange exchange, Device device, JSONObject in) throws Exception {
        DeviceFile file = find(device, in.getJSONObject("fileId"));
        if (file == null || !file.status.equals("deployed")) {
            reply(exchange, 404, error(404, "no deployed file of that id", false));
            return;
        }
        file.status = "removeInProgress";
        reply(exchange, 200, new JSONObject().put("file", record(null, file)));
    }

    /** Moves the device's files along and lists the records and LC commands of this sync. */
    private JSONObject sync(JSONObject env, Device device) throws Exception {
        JSONArray records = new JSONArray();
        JSONArray commands = new JSONArray();
        for (DeviceFile file : new ArrayList<>(device.files)) {
            if (file.status.equals("deployInProgress")) {
                commands.put(encode(deployCommand(definition(env, file.projectId, file.definition), file)));
                file.status = "deployed";
            } else if (file.status.equals("removeInProgress")) {
                commands.put(encode(new JSONObject().put("operation", "LC_DELETE").put("caller", "LC").put("apiVersion", 2).put("fileName", fileName(file))));
                file.status = "removed";
                device.files.remove(file);
            }
            records.put(record(env, file));
        }
        JSONArray projects = env.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONArray defs = project(projects.getLong(i)).getJSONArray("definitions");
            for (int j = 0; j < defs.length(); j++) {
                JSONObject def = defs.getJSONObject(j);
                boolean held = false;
                for (DeviceFile f : device.files) {
                    held |= f.projectId == projects.getLong(i) && f.definition.equals(def.getString("name"));
                }
                JSONObject descriptor = new JSONObject().put("status", held ? "removed" : "available").put("metadataVersion", 1)
                        .put("definition", new JSONObject().put("projectId", projects.getLong(i)).put("name", def.getString("name")));
                records.put(new JSONObject().put("descriptor", descriptor).put("properties", properties(def)).put("protocol", "PL1"));
            }
        }
        return new JSONObject().put("files", records).put("commands", commands);
    }

    /** LC_DEPLOY of a new file: fresh keys and key hashes, data of the definition's size (16-byte pages). */
    private JSONObject deployCommand(JSONObject def, DeviceFile file) throws JSONException {
        byte[] content = new byte[16 * def.getInt("dataPages")];
        RANDOM.nextBytes(content);
        JSONObject cmd = new JSONObject().put("operation", "LC_DEPLOY").put("caller", "LC").put("apiVersion", 2)
                .put("fileName", fileName(file)).put("fileSize", content.length).put("fileType", def.getInt("fileType"))
                .put("rfInterfaces", def.getJSONObject("rfInterfaces")).put("keyDeriveInfo", hex(4)).put("data", toHex(content));
        for (String key : new String[] {"keyK2ROHash", "keyK2RWHash", "keyK2WOHash", "keyK2EHash", "keyRO", "keyRW", "keyWO"}) {
            cmd.put(key, hex(16));
        }
        return cmd;
    }

    private JSONObject record(JSONObject env, DeviceFile file) throws JSONException {
        JSONObject descriptor = new JSONObject().put("status", file.status).put("metadataVersion", 1).put("fileId", fileName(file));
        JSONObject def = env == null ? null : definition(env, file.projectId, file.definition);
        JSONObject record = new JSONObject().put("descriptor", descriptor).put("protocol", "PL1");
        if (def != null) {
            record.put("properties", properties(def));
        }
        return record;
    }

    private static JSONArray properties(JSONObject def) throws JSONException {
        return new JSONArray()
                .put(new JSONObject().put("name", "displayName").put("stringValue", def.getString("displayName")))
                .put(new JSONObject().put("name", "description").put("stringValue", def.getString("description")));
    }

    private JSONObject project(long projectId) throws JSONException {
        JSONArray projects = data.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getJSONObject(i).getLong("projectId") == projectId) {
                return projects.getJSONObject(i);
            }
        }
        return new JSONObject().put("definitions", new JSONArray());
    }

    private JSONObject definition(JSONObject env, long projectId, String name) throws JSONException {
        JSONArray projects = env.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getLong(i) != projectId) {
                continue;
            }
            JSONArray defs = project(projectId).getJSONArray("definitions");
            for (int j = 0; j < defs.length(); j++) {
                if (defs.getJSONObject(j).getString("name").equals(name)) {
                    return defs.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private static DeviceFile find(Device device, JSONObject fileName) throws JSONException {
        for (DeviceFile f : device.files) {
            if (f.projectId == fileName.getLong("projectId") && Base64.getEncoder().encodeToString(f.fileId).equals(fileName.getString("fileId"))) {
                return f;
            }
        }
        return null;
    }

    private static JSONObject fileName(DeviceFile file) throws JSONException {
        return new JSONObject().put("projectId", file.projectId).put("fileId", Base64.getEncoder().encodeToString(file.fileId));
    }

    /** An LC command as the SDK's plugin takes it: Base64 of its UTF-8 JSON. */
    private static String encode(JSONObject command) {
        return Base64.getEncoder().encodeToString(command.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject error(int code, String message, boolean isFinal) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("final", isFinal);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws Exception {
        StubServer.send(exchange, status, "application/json", body.toString());
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
