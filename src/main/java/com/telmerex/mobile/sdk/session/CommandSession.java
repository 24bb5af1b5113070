package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.api.transport.types.ProtocolKind;
import com.telmerex.mobile.sdk.api.transport.types.TransportType;
import com.telmerex.mobile.sdk.b.device.MessageMode;
import com.telmerex.mobile.sdk.common.plugin.api.PluginCallback;
import com.telmerex.mobile.sdk.plugin.command.FileRegistry;
import com.telmerex.mobile.sdk.plugin.command.TransportSession;
import com.telmerex.mobile.sdk.plugin.core.session.handler.LibHandler;
import com.telmerex.mobile.sdk.storage.file.FileObjectManager;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/** The exchange with readers over BLE and HCE: owns the transport sessions with their LC message and password queues, and answers the TLV requests of readers. */
public class CommandSession implements LibHandler {

    /** State of a transport session. */
    public enum LibState { eLC_State_ready, eLC_State_busy }

    /** How far a reader got: connected to a service, or known by its session id. */
    public enum ConnectionLevel { NONE, CONNECTED, SESSION }

    /** Reader request tags (TLV) and their answer tags (request | 0x80). */
    public static final int TAG_GET_MESSAGE = 0x01;
    public static final int TAG_GET_PASSWORD = 0x02;
    public static final int TAG_MESSAGE = 0x04;
    public static final int TAG_ERROR = 0x7F;

    /**
     * Static, so it is shared by every instance and guarded by its own lock because session() is
     * static. A second init replaces the sessions.
     */
    private static final Map<TransportType, TransportSession> SESSIONS = new EnumMap<>(TransportType.class);

    private final SessionManager sessionManager;
    private final FileObjectManager repository;
    private final PluginCallback callback;
    private final FileRegistry fileRegistry;
    /**
     * Holds one waiting answer per transport. A new request before the answer is fetched
     * overwrites it.
     */
    private final Map<TransportType, byte[]> pendingAnswers = new EnumMap<>(TransportType.class);

    public CommandSession(SessionManager sessionManager, FileObjectManager repository, PluginCallback callback, FileRegistry fileRegistry) {
        this.sessionManager = sessionManager;
        this.repository = repository;
        this.callback = callback;
        this.fileRegistry = fileRegistry;
    }

    /** One transport session (with its message queues) per transport. */
    public void init() {
        synchronized (SESSIONS) {
            // Only BLE and HCE get sessions, so session() returns null for any other transport.
            for (TransportType type : new TransportType[] {TransportType.BLE, TransportType.HCE}) {
                TransportSession session = new TransportSession(type);
                // Each session gets six new empty queues, so init discards anything queued before.
                session.setQueues(this, new ArrayDeque<byte[]>(), new ArrayDeque<byte[]>(), new ArrayDeque<byte[]>(),
                        new ArrayDeque<byte[]>(), new ArrayDeque<byte[]>(), new ArrayDeque<byte[]>());
                SESSIONS.put(type, session);
            }
        }
    }

    /** The session of a transport (null before init). */
    public static TransportSession session(TransportType type) {
        synchronized (SESSIONS) {
            return SESSIONS.get(type);
        }
    }

    @Override
    public synchronized void resetState() {
        // Drops undelivered answers and leaves the session states as they are.
        pendingAnswers.clear();
    }

    /**
     * A reader sent data: a TLV request. GET_MESSAGE (value: mode 0 plain / 1 encrypted) takes the next
     * queued LC message, GET_PASSWORD the next service-tag password, MESSAGE hands the reader's message to
     * the SDK. The answer (tag | 0x80) waits until the reader asks for it (onRequest).
     */
    public synchronized void onResponse(long id, ProtocolKind protocol, TransportType transport, UUID endPoint, byte[] data) {
        TransportSession session = session(transport);
        byte[] answer;
        try {
            TlvStream stream = new TlvStream();
            stream.load(data);
            // The first byte of data picks the tag to look up; empty data looks up -1.
            TlvElement request = stream.findElement(data.length > 0 ? data[0] & 0xff : -1);
            session.setSessionId(endPoint);
            // The session stays busy until the answer is fetched in onRequest or delivery fails. A
            // parse failure before this line leaves the state and session id unchanged.
            session.setState(LibState.eLC_State_busy);
            switch (request.getTag()) {
                case TAG_GET_MESSAGE: {
                    // Only a first value byte of 1 selects encrypted. An empty value or any other
                    // byte means plain.
                    MessageMode mode = request.getValue().length > 0 && request.getValue()[0] == 1 ? MessageMode.ENCRYPTED_MACED_FILE_KEYS : MessageMode.PLAIN;
                    byte[] message = session.pollMessage(mode);
                    answer = TlvStream.encode(TAG_GET_MESSAGE | 0x80, message);
                    // The listener hears only of a message that was actually taken; an empty
                    // result still gets an answer with an empty value.
                    if (message.length > 0) {
                        callback.onMessageDelivered(mode, transport);
                    }
                    break;
                }
                case TAG_GET_PASSWORD: {
                    byte[] password = session.pollHceMessage();
                    answer = TlvStream.encode(TAG_GET_PASSWORD | 0x80, password);
                    if (password.length > 0) {
                        callback.onPasswordSent(password, transport);
                    }
                    break;
                }
                case TAG_MESSAGE:
                    // Incoming messages are always reported as plain, and the answer is an empty
                    // acknowledgement.
                    callback.onMessageReceived(request.getValue(), MessageMode.PLAIN, transport);
                    answer = TlvStream.encode(TAG_MESSAGE | 0x80, new byte[0]);
                    break;
                default:
                    // An unknown tag is answered with TAG_ERROR carrying its low byte, so tag 0x05
                    // gives the value {0x05}.
                    answer = TlvStream.encode(TAG_ERROR, new byte[] {(byte) request.getTag()});
                    break;
            }
        } catch (TlvException e) {
            // A malformed TLV gets TAG_ERROR with an empty value.
            answer = TlvStream.encode(TAG_ERROR, new byte[0]);
        }
        // Stored, not sent: the reader has to fetch it through onRequest.
        pendingAnswers.put(transport, answer);
    }

    /** A reader asks for the answer; true when one was waiting and is delivered. */
    public synchronized boolean onRequest(long id, ProtocolKind protocol, TransportType transport, UUID endPoint) {
        // Removed rather than read, so each answer is delivered at most once.
        byte[] answer = pendingAnswers.remove(transport);
        if (answer == null) {
            return false;
        }
        TransportSession session = session(transport);
        if (session != null) {
            session.setState(LibState.eLC_State_ready);
        }
        sessionManager.deliver(transport, id, protocol, endPoint, answer);
        return true;
    }

    /** An answer could not be delivered: the session is back to ready, the reader has to ask again. */
    public synchronized void onResponseFailed(long id, ProtocolKind protocol, TransportType transport, UUID endPoint, byte[] data) {
        // Nothing is queued again, because onRequest already removed the answer; the reader has to
        // send its request again.
        TransportSession session = session(transport);
        if (session != null) {
            session.setState(LibState.eLC_State_ready);
        }
    }
}
