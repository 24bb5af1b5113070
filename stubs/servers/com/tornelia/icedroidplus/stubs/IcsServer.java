/*
 * Stand-in for the property's hotel server ("ICS"): https on 127.0.0.1 (a free port, on StubServer), serving the
 * sample hotel of sample-hotel.json. One handler per path; each area registers its own with
 * route(path, handler). JSON answers of the ".asmx/" services come in the server's {"d": ...}
 * wrapper; a handler that returns a String answers that text as XML.
 */
package com.tornelia.icedroidplus.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import printeron.PrinterOnServer;
import stub.StubServer;

public class IcsServer implements AutoCloseable {

    /** One received call: its path (without the leading "/") and body. */
    public static class Request {
        public final String path;
        public final String body;

        Request(String path, String body) {
            this.path = path;
            this.body = body;
        }

        /** The body as a JSON object (empty when there is no JSON body). */
        public JsonObject json() {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    public interface Handler {
        /** A JsonElement (JSON answer), a String (XML answer), a byte[] (audio) or null (404). */
        Object handle(Request request) throws Exception;
    }

    /** The sample hotel; handlers read it and store what the app submits in it. */
    public final JsonObject data;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** The cloud print service's stand-in, on the shared port-443 server that the directions stand-in starts. */
    public final PrinterOnServer printService;
    private final StubServer server;

    /** Starts serving at once. */
    public IcsServer() throws Exception {
        data = JsonParser.parseString(StubServer.resource("com/tornelia/icedroidplus/stubs/sample-hotel.json")).getAsJsonObject();
        server = new StubServer(0).handle("/", this::serve);
        StartEndpoints.register(this);
        MenuEndpoints.register(this);
        StoreEndpoints.register(this);
        roomgateway.RoomControlsEndpoints.register(this);
        RequestEndpoints.register(this);
        DashboardEndpoints.register(this);
        CardEndpoints.register(this);
        MapEndpoints.register(this);
        printService = new PrinterOnServer();
        MobileKeyEndpoints.register(this);
    }

    /** The server's address, ending in "/": the icsUrl of the settings. */
    public String url() {
        return server.baseUrl();
    }

    public String settingsUrl() {
        return url() + "settings.json";
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    @Override
    public void close() {
        server.stop();
        DirectionsServer.stop();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String body = StubServer.body(ex);
        Handler handler = routes.get(path);
        Object answer;
        int status = 200;
        try {
            answer = handler == null ? null : handler.handle(new Request(path, body));
            if (answer == null) {
                status = 404;
                answer = "Not found: " + path;
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e.getMessage());
        }
        if (answer instanceof byte[]) {
            // a media answer (the radio stream)
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(status, ((byte[]) answer).length);
            ex.getResponseBody().write((byte[]) answer);
            ex.close();
            return;
        }
        String type = "text/xml; charset=utf-8";
        if (answer instanceof JsonElement) {
            type = "application/json; charset=utf-8";
            if (path.contains(".asmx/")) {
                JsonObject wrapper = new JsonObject();
                wrapper.add("d", (JsonElement) answer);
                answer = wrapper;
            }
        }
        StubServer.send(ex, status, type, answer instanceof JsonElement ? new Gson().toJson((JsonElement) answer) : (String) answer);
    }

    /** The first element of the array whose member has the value, ignoring case, or null. */
    public static JsonObject find(JsonArray array, String member, String value) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(member) && value != null && o.get(member).getAsString().equalsIgnoreCase(value)) {
                return o;
            }
        }
        return null;
    }
}
