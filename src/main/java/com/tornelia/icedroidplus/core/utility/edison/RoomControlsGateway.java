package com.tornelia.icedroidplus.core.utility.edison;

import android.net.Uri;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to the room's controls gateway: one socket.io client at a time. The room is subscribed with the
 * "subscribe" event, after which the gateway sends the room's "configUpdate" and its "update" events; commands go out
 * as "command" events.
 */
public class RoomControlsGateway {
    /**
     * Created lazily under the class lock.
     */
    private static RoomControlsGateway instance;

    private SocketIOClient client;
    // True from connect until disconnect: a connection completing after a disconnect is not taken up.
    private boolean connecting;
    // True while the gateway itself closes a client, so that its disconnect callback can tell that from a lost connection.
    private boolean reconnect;

    public static synchronized RoomControlsGateway getInstance() {
        if (instance == null) {
            instance = new RoomControlsGateway();
        }
        return instance;
    }

    /** Connects to url (the gateway's address); the client's version, push token and instance go in the handshake's query. */
    public synchronized void connect(String url, String clientVersion, String cloudMessagingToken, UUID instanceId, ConnectCallback callback) {
        // Set before the handshake, so a disconnect during it makes setConnectedIOClient refuse
        // the late client.
        this.connecting = true;
        // A null token is sent empty; a UUID's text needs no encoding.
        String query = "clientVersion=" + Uri.encode(clientVersion)
                + "&token=" + Uri.encode(cloudMessagingToken == null ? "" : cloudMessagingToken)
                + "&instanceId=" + instanceId;
        SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), new SocketIORequest(url, "", query), callback);
    }

    /** Takes up a connected client, closing the one it replaces; false (and the client closed) after a disconnect. */
    public synchronized boolean setConnectedIOClient(SocketIOClient socket) {
        if (socket == null) {
            return false;
        }
        // A client completing after a disconnect is closed so no connection is left open.
        if (!this.connecting) {
            close(socket);
            return false;
        }
        // The same client handed in again is kept, not closed.
        if (this.client != null && this.client != socket) {
            close(this.client);
        }
        this.client = socket;
        return true;
    }

    public void subscribe(String room) {
        emit("subscribe", room);
    }

    public void unsubscribe(String room) {
        emit("unsubscribe", room);
    }

    /** Asks the gateway to send the subscribed room's configuration again. */
    public void getConfiguration() {
        emit("getConfiguration", null);
    }

    /** Sends a command, a JSON object of roomID, viewID, controlID, commandType and value. */
    public void sendCommand(String json) {
        try {
            emit("command", new JSONObject(json));
        } catch (JSONException e) {
            // Malformed JSON surfaces as an unchecked exception carrying the text.
            throw new IllegalArgumentException(json, e);
        }
    }

    /** Closes the connection; anticipated: the client's disconnect callback sees isReconnect() true. */
    public synchronized void disconnect(boolean anticipated) {
        // Cleared first so a handshake in flight is refused.
        this.connecting = false;
        if (this.client != null) {
            SocketIOClient closing = this.client;
            this.client = null;
            // Only the anticipated path goes through close, so only then does the disconnect
            // callback see isReconnect() true.
            if (anticipated) {
                close(closing);
            } else {
                AsyncHttpClient.getDefaultInstance().getServer().post(closing::disconnect);
            }
        }
    }

    public synchronized boolean isConnected() {
        return this.client != null && this.client.isConnected();
    }

    public synchronized boolean isReconnect() {
        return this.reconnect;
    }

    // The socket.io connection is not thread-safe: it is closed on the thread of its AsyncServer.
    private void close(final SocketIOClient socket) {
        AsyncHttpClient.getDefaultInstance().getServer().post(new Runnable() {
            @Override
            public void run() {
                // The flag is true only during socket.disconnect(), for a callback running within
                // it; finally resets it even if disconnect throws. Other synchronized methods wait
                // meanwhile.
                synchronized (RoomControlsGateway.this) {
                    reconnect = true;
                    try {
                        socket.disconnect();
                    } finally {
                        reconnect = false;
                    }
                }
            }
        });
    }

    private void emit(String event, Object argument) {
        SocketIOClient socket;
        // The client is read under the lock but used outside it, so emitting never blocks connect
        // or disconnect.
        synchronized (this) {
            socket = this.client;
        }
        // Events are dropped when not connected.
        if (socket != null && socket.isConnected()) {
            JSONArray arguments = new JSONArray();
            // A null argument sends an empty list, as getConfiguration does.
            if (argument != null) {
                arguments.put(argument);
            }
            socket.emit(event, arguments);
        }
    }
}
