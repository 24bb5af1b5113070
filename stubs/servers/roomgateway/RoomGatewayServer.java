/*
 * Serves only socket.io 0.9's xhr-polling transport. Unlike a socket.io 0.9 server, it never sends
 * heartbeat packets and never ends a session that stops polling, although the handshake announces
 * 60-second heartbeat and close timeouts. A session goes only on a disconnect packet or on
 * restart().
 */
package roomgateway;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

/**
 * Stand-in for the in-room controls gateway: a socket.io 0.9 server on 127.0.0.1 (the StubServer base) with the
 * handshake (POST /socket.io/1/) and the xhr-polling transport, which androidasync's SocketIOClient speaks. The rooms,
 * their controls and the controls' state come from the data file room-gateway.json. "subscribe" sends the room's
 * configuration ("configUpdate") and the state of its controls ("update"); each "command" is applied to the state
 * and the resulting "update" goes to every subscriber of the room. Thermostats report their status to the room's
 * subscribers every two seconds, as a room thermostat reports regularly.
 */
public class RoomGatewayServer {
    private static final String FRAME = "\ufffd";
    private static final String NOOP = "8::";
    // Queued to a session that the gateway ends: its poll is then dropped like one of an unknown session.
    private static final String ENDED = "";

    private final StubServer server;
    private final JSONObject rooms;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService reports = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "room-gateway-reports");
        thread.setDaemon(true);
        return thread;
    });

    private static class Session {
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        final Set<String> rooms = ConcurrentHashMap.newKeySet();
    }

    public RoomGatewayServer(int port) throws Exception {
        rooms = new JSONObject(StubServer.resource("roomgateway/room-gateway.json")).getJSONObject("rooms");
        server = new StubServer(port).handle("/socket.io/1/", this::serve);
        reports.scheduleWithFixedDelay(this::reportThermostats, 2, 2, TimeUnit.SECONDS);
    }

    /** https://localhost:port/ (127.0.0.1): androidasync checks the certificate's DNS names only, not its IP address. */
    public String baseUrl() {
        return server.baseUrl().replace("127.0.0.1", "localhost");
    }

    /** The state of one control of a room (a switch's Boolean, a thermostat's status). */
    public Object state(String room, String control) throws JSONException {
        JSONObject data = rooms.getJSONObject(room);
        synchronized (data) {
            return data.getJSONObject("state").get(control);
        }
    }

    /** Ends every session, as a gateway restart does: the clients' polls are dropped and they see the connection end. */
    public void restart() {
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            it.next().out.add(ENDED);
            it.remove();
        }
    }

    public void stop() {
        reports.shutdownNow();
        restart();
        server.stop();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            exchange(ex);
        } catch (JSONException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void exchange(HttpExchange ex) throws IOException, JSONException, InterruptedException {
        String[] path = ex.getRequestURI().getPath().split("/");
        if (path.length <= 3) {
            String id = UUID.randomUUID().toString().replace("-", "");
            Session session = new Session();
            session.out.add("1::");
            sessions.put(id, session);
            StubServer.send(ex, 200, "text/plain", id + ":60:60:xhr-polling");
            return;
        }
        Session session = path.length == 5 && "xhr-polling".equals(path[3]) ? sessions.get(path[4]) : null;
        if (session == null) {
            drop(ex);
        } else if ("POST".equals(ex.getRequestMethod())) {
            for (String packet : unframe(StubServer.body(ex))) {
                receive(path[4], session, packet);
            }
            StubServer.send(ex, 200, "text/plain", NOOP);
        } else {
            List<String> packets = new ArrayList<>();
            String first = session.out.poll(20, TimeUnit.SECONDS);
            if (ENDED.equals(first)) {
                drop(ex);
                return;
            }
            packets.add(first == null ? NOOP : first);
            session.out.drainTo(packets);
            StringBuilder body = new StringBuilder(packets.size() == 1 ? packets.get(0) : "");
            for (int i = 0; packets.size() > 1 && i < packets.size(); i++) {
                body.append(FRAME).append(packets.get(i).length()).append(FRAME).append(packets.get(i));
            }
            StubServer.send(ex, 200, "text/plain; charset=UTF-8", body.toString());
        }
    }

    // The connection ends in the middle of the answer, as when the gateway goes away: the client's request fails.
    private static void drop(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(200, 1);
    }

    private static List<String> unframe(String body) {
        List<String> packets = new ArrayList<>();
        if (!body.startsWith(FRAME)) {
            packets.add(body);
            return packets;
        }
        String[] parts = body.split(FRAME);
        for (int i = 2; i < parts.length; i += 2) {
            packets.add(parts[i]);
        }
        return packets;
    }

    // A packet is type:id:endpoint:data; only disconnect (0) and events (5) need an answer here.
    private void receive(String id, Session session, String packet) throws JSONException {
        // The packet's endpoint is ignored, every event is answered on the default endpoint, and a
        // connect packet for a namespace gets no reply. A socket.io 0.9 server routes packets by
        // endpoint and acknowledges each namespace connect.
        String[] parts = packet.split(":", 4);
        if (parts[0].equals("0")) {
            sessions.remove(id);
            return;
        }
        if (!parts[0].equals("5") || parts.length < 4) {
            return;
        }
        JSONObject event = new JSONObject(parts[3]);
        JSONArray args = event.optJSONArray("args");
        switch (event.getString("name")) {
            case "subscribe":
                String room = args.getString(0);
                if (!rooms.has(room)) {
                    session.out.add("7:::unknown room " + room);
                    return;
                }
                session.rooms.add(room);
                sendRoom(session, room);
                break;
            case "getConfiguration":
                for (String subscribed : session.rooms) {
                    sendRoom(session, subscribed);
                }
                break;
            case "unsubscribe":
                session.rooms.remove(args.getString(0));
                break;
            case "command":
                apply(args.getJSONObject(0));
                break;
            default:
                break;
        }
    }

    private void sendRoom(Session session, String room) throws JSONException {
        JSONObject data = rooms.getJSONObject(room);
        synchronized (data) {
            JSONObject configuration = new JSONObject().put("roomNumber", room).put("views", data.getJSONArray("views"));
            session.out.add(event("configUpdate", configuration));
            for (Iterator<String> it = data.getJSONObject("state").keys(); it.hasNext(); ) {
                session.out.add(event("update", update(data, room, it.next())));
            }
        }
    }

    // Switches take "state" ("1" on, "0" off), buttons set the switches listed for them, thermostats take "setPoint".
    private void apply(JSONObject command) throws JSONException {
        String room = command.getString("roomID");
        JSONObject data = rooms.optJSONObject(room);
        if (data == null) {
            return;
        }
        String control = command.getString("controlID");
        List<String> changed = new ArrayList<>();
        synchronized (data) {
            JSONObject state = data.getJSONObject("state");
            switch (command.getString("commandType")) {
                case "state":
                    state.put(control, "1".equals(command.getString("value")));
                    changed.add(control);
                    break;
                case "button":
                    JSONObject sets = data.getJSONObject("buttons").optJSONObject(control);
                    for (Iterator<String> it = sets == null ? new ArrayList<String>().iterator() : sets.keys(); it.hasNext(); ) {
                        String target = it.next();
                        state.put(target, sets.getBoolean(target));
                        changed.add(target);
                    }
                    break;
                case "setPoint":
                    state.getJSONObject(control).put("setPoint", Integer.parseInt(command.getString("value")));
                    changed.add(control);
                    break;
                default:
                    return;
            }
            broadcast(data, room, changed);
        }
    }

    private void reportThermostats() {
        try {
            for (Iterator<String> rs = rooms.keys(); rs.hasNext(); ) {
                String room = rs.next();
                JSONObject data = rooms.getJSONObject(room);
                synchronized (data) {
                    JSONObject state = data.getJSONObject("state");
                    List<String> thermostats = new ArrayList<>();
                    for (Iterator<String> it = state.keys(); it.hasNext(); ) {
                        String control = it.next();
                        if (state.get(control) instanceof JSONObject) {
                            thermostats.add(control);
                        }
                    }
                    broadcast(data, room, thermostats);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void broadcast(JSONObject data, String room, List<String> controls) throws JSONException {
        for (String control : controls) {
            String update = event("update", update(data, room, control));
            for (Session session : sessions.values()) {
                if (session.rooms.contains(room)) {
                    session.out.add(update);
                }
            }
        }
    }

    // The update event of one control: its switch state, or its thermostat status.
    private static JSONObject update(JSONObject data, String room, String control) throws JSONException {
        JSONObject update = new JSONObject().put("roomID", room).put("viewID", viewOf(data, control)).put("controlID", control);
        Object value = data.getJSONObject("state").get(control);
        if (value instanceof JSONObject) {
            JSONObject status = (JSONObject) value;
            update.put("commandType", "status");
            for (Iterator<String> it = status.keys(); it.hasNext(); ) {
                String key = it.next();
                update.put(key, status.get(key));
            }
        } else {
            update.put("commandType", "state").put("value", value);
        }
        return update;
    }

    private static int viewOf(JSONObject data, String control) throws JSONException {
        JSONArray views = data.getJSONArray("views");
        for (int i = 0; i < views.length(); i++) {
            JSONArray controls = views.getJSONObject(i).getJSONArray("controls");
            for (int j = 0; j < controls.length(); j++) {
                if (control.equals(controls.getJSONObject(j).getString("id"))) {
                    return views.getJSONObject(i).getInt("id");
                }
            }
        }
        return -1;
    }

    private static String event(String name, JSONObject argument) throws JSONException {
        return "5:::" + new JSONObject().put("name", name).put("args", new JSONArray().put(argument));
    }
}
