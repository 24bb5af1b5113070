/*
 * Holds the state of one command session on a single transport, BLE or HCE, together with six
 * byte-array message queues supplied by the caller. Plain and encrypted messages are routed by
 * transport and message mode, while the remaining two queues are chosen by transport alone.
 * setQueues must be called before reset, clearPending, pollHceMessage or a switch to the ready
 * state, because the constructor leaves the handler and all queues null. Equality rests only on
 * the transport type.
 */
package com.telmerex.mobile.sdk.plugin.command;

import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.b.device.MessageMode;
import com.telmerex.mobile.sdk.api.transport.types.ProtocolKind;
import com.telmerex.mobile.sdk.api.transport.types.TransportType;
import com.telmerex.mobile.sdk.session.CommandSession;
import com.telmerex.mobile.sdk.plugin.core.session.handler.LibHandler;

import java.util.Queue;
import java.util.UUID;

public class TransportSession {

    private UUID sessionId;
    private CommandSession.LibState state;
    private boolean pendingFlag;
    private boolean acknowledged;
    private boolean paired;
    private CommandSession.ConnectionLevel connectionLevel;
    private LibHandler handler;
    private TransportType transportType;
    private long timestamp;
    private ProtocolKind protocolKind;
    private FileId protocolKeyInfo;
    private int counter;
    private byte[] keyBytes;
    private long timeout;
    private Queue<byte[]> plainBleQueue;
    private Queue<byte[]> encryptedBleQueue;
    private Queue<byte[]> bleQueue;
    private Queue<byte[]> plainHceQueue;
    private Queue<byte[]> encryptedHceQueue;
    private Queue<byte[]> hceQueue;

    /**
     * The state field is set directly, since going through applyState would call resetState on the
     * still-null handler.
     */
    public TransportSession(TransportType transportType) {
        this.handler = null;
        this.plainBleQueue = null;
        this.encryptedBleQueue = null;
        this.bleQueue = null;
        this.plainHceQueue = null;
        this.encryptedHceQueue = null;
        this.hceQueue = null;

        this.transportType = transportType;
        this.sessionId = null;
        this.timestamp = 0;
        this.pendingFlag = false;
        this.paired = false;
        this.acknowledged = false;
        this.state = CommandSession.LibState.eLC_State_ready;
        this.protocolKeyInfo = null;
        this.counter = 0;
        this.keyBytes = null;
        this.timeout = 0;
        this.protocolKind = ProtocolKind.Unknown;
    }

    /**
     * Sets the lib handler and the queues.
     * @param handler valid handler
     * @param plainBleQueue plain ble queue
     * @param encryptedBleQueue encrypted ble queue
     * @param bleQueue filled ble queue
     * @param plainHceQueue plain hce queue
     * @param encryptedHceQueue encrypted hce queue
     * @param hceQueue filled hce queue
     */
    public void setQueues(LibHandler handler,Queue<byte[]> plainBleQueue,
                          Queue<byte[]> encryptedBleQueue,
                          Queue<byte[]> bleQueue,
                          Queue<byte[]> plainHceQueue,
                          Queue<byte[]> encryptedHceQueue,
                          Queue<byte[]> hceQueue) {

        // The queues are kept by reference, so the caller and this session share the same
        // contents.
        this.handler = handler;
        this.plainBleQueue = plainBleQueue;
        this.encryptedBleQueue = encryptedBleQueue;
        this.bleQueue = bleQueue;
        this.plainHceQueue = plainHceQueue;
        this.encryptedHceQueue = encryptedHceQueue;
        this.hceQueue = hceQueue;
    }

    /**
     * Resets the state and clears the queues.
     */
    public void reset() {
        // Going through setState makes the handler's resetState run before all six queues are
        // emptied.
        setState(CommandSession.LibState.eLC_State_ready);
        plainBleQueue.clear();
        encryptedBleQueue.clear();
        bleQueue.clear();
        plainHceQueue.clear();
        encryptedHceQueue.clear();
        hceQueue.clear();
    }

    /**
     * Throws away responses and pending responses of both transports.
     */
    public void clearPending() {
        // Only the two transport queues are emptied; plain and encrypted queues keep their
        // messages.
        bleQueue.clear();
        hceQueue.clear();
    }

    public void setState(CommandSession.LibState state) {
        applyState(state);
    }

    /**
     * An empty array, never null, is returned both when the transport and mode pair has no queue
     * and when its queue is empty.
     */
    public byte [] pollMessage(MessageMode messageType) {
        Queue<byte[]> queue = queueFor(getTransportType(), messageType);
        if (queue == null || queue.isEmpty())
            return new byte[]{};
        byte[] message = queue.remove();
        return message;
    }

    /**
     * At 5000 queued messages the add is refused with LC_MESSAGE_QUEUE_FULL; a pair with no queue
     * drops the message without error.
     */
    public void enqueueMessage(MessageMode messageType, final byte[] message) throws TransportException {
        Queue<byte[]> queue = queueFor(getTransportType(), messageType);
        if (queue != null) {
            if (queue.size() >= 5000)
                throw new TransportException(ErrorCode.LC_MESSAGE_QUEUE_FULL,"Queue full..current queue size: " + queue.size());

            queue.add(message);
        }
    }

    /**
     * The queue follows the session's transport: bleQueue for BLE, hceQueue for HCE. Unlike
     * pollMessage, there is no null check on the queue here.
     */
    public byte[] pollHceMessage() {

        Queue<byte[]> queue = queueForTransport(getTransportType());
        if (queue.isEmpty())
            return new byte[] {};
        return queue.remove();
    }


    /**
     * Same 5000 limit as enqueueMessage, but reported as LC_SERVICE0_QUEUE_FULL.
     */
    public void enqueueHceMessage(final byte[] message) throws TransportException {
        Queue<byte[]> queue = queueForTransport(getTransportType());
        if (queue != null) {
            if (queue.size() >= 5000)
                throw new TransportException(ErrorCode.LC_SERVICE0_QUEUE_FULL,"Queue full..current queue size: " + queue.size());

            queue.add(message);
        }
    }


    public LibHandler getHandler() {
        return handler;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public void setSessionId(UUID sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Read-and-clear: a second call returns false until setPendingFlag sets the flag again.
     */
    public boolean takePendingFlag() {
        boolean temp = pendingFlag;
        pendingFlag = false;
        return temp;
    }

    public void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public CommandSession.LibState getState() {
        return state;
    }

    /**
     * Entering the ready state also resets the handler, which must already be set; other states
     * are only stored.
     */
    public void applyState(CommandSession.LibState state) {
        if (state == CommandSession.LibState.eLC_State_ready) {
            handler.resetState();
        }
        this.state = state;
    }

    public FileId getProtocolKeyInfo() {
        return protocolKeyInfo;
    }

    public void setProtocolKeyInfo(FileId protocolKeyInfo) {
        this.protocolKeyInfo = protocolKeyInfo;
    }

    public CommandSession.ConnectionLevel getConnectionLevel() {
        return connectionLevel;
    }

    public void setConnectionLevel(CommandSession.ConnectionLevel connectionLevel) {
        this.connectionLevel = connectionLevel;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * Each call replaces the key with a new four-byte array in argument order.
     */
    public void setKey(byte b1, byte b2, byte b3, byte b4) {
        keyBytes = new byte[4];
        keyBytes[0] = b1;
        keyBytes[1] = b2;
        keyBytes[2] = b3;
        keyBytes[3] = b4;

    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public ProtocolKind getProtocolKind() {
        return protocolKind;
    }

    public void setProtocolKind(ProtocolKind protocolKind) {
        this.protocolKind = protocolKind;
    }

    /**
     * Only PLAIN and ENCRYPTED_MACED_FILE_KEYS map to queues, and only for BLE and HCE; every
     * other combination yields null.
     */
    private Queue<byte[]> queueFor(TransportType type, MessageMode messageType) {

        Queue<byte[]> queue = null;

        if (type == TransportType.BLE) {

            if (messageType == MessageMode.PLAIN)
                queue = plainBleQueue;
            else if (messageType == MessageMode.ENCRYPTED_MACED_FILE_KEYS)
                queue = encryptedBleQueue;
        }
        else if (type == TransportType.HCE) {

            if (messageType == MessageMode.PLAIN)
                queue = plainHceQueue;
            else if (messageType == MessageMode.ENCRYPTED_MACED_FILE_KEYS)
                queue = encryptedHceQueue;
        }
        return queue;
    }

    /**
     * Transports other than BLE and HCE get null.
     */
    private Queue<byte[]> queueForTransport(TransportType type) {

        Queue<byte[]> queue = null;

        if (type == TransportType.BLE)
            queue = bleQueue;
        else if (type == TransportType.HCE)
            queue = hceQueue;

        return queue;
    }

    /**
     * Only transportType is compared, so two sessions on the same transport are equal whatever
     * their state, id or queues.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final TransportSession that = (TransportSession) o;

        if (transportType != that.transportType)
            return false;

        return true;
    }

    /**
     * Built from transportType alone, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {

        return 31 * (transportType.hashCode());
    }
}
