/*
 * Turns ISO 7816-4 command packets given to processPacket into calls on a ChannelLayer, and wraps
 * the channel's replies in responses that end with two status bytes. A state machine tracks each
 * exchange. A simple command goes straight to processing. Chained MULTI_REQ packets collect data
 * in a buffer until a closing simple command arrives. A reply longer than the requested Le is sent
 * in chunks marked 61XX, and each later packet gets the next chunk. A ProtocolException or
 * StateMachineException cleans up the channel, returns the layer to SELECTED and answers 6F00.
 */
package com.oblevex.justinmobile.obscured;

public class Iso7816Layer implements PacketLayer {
    /**
     * Cast to byte this is -1, so widening it into the int expectedLength gives -1, the same "no
     * length yet" value that resetState writes.
     */
    private static final byte INVALID_BYTE = (byte) 0xff;

    /**
     * Upper bound on how many reply bytes go out per packet; any Le of 196 or more is clamped to
     * this value.
     */
    private static final int MAX_LE = 196;
    private static final byte ZERO_BYTE = (byte) 0x00;

    /**
     * Masks a signed byte to its unsigned value 0..255, so an Lc or Le byte of 0xC8 reads as 200,
     * not -56.
     */
    private static final int BYTE_MASK = 0xff;

    /**
     * Lower layer that handles the assembled request data and produces the raw reply.
     */
    public ChannelLayer channelLayer;

    private AppLogger log = LoggerFactory.getLogger(Iso7816Layer.class);

    private static final byte MULTI_REQ_CLA = (byte) 0x10;
    private static final byte MULTI_REQ_INS = (byte) 0xC2;
    private static final byte GET_RESP_INS = (byte) 0xC0;

    /**
     * Reply bytes not yet sent; set in PROCESS when the reply exceeds expectedLength, and used up
     * chunk by chunk in MULTI_SEND.
     */
    private byte[] pendingResponse;
    /**
     * Chunk size for replies, taken from the Le byte of the request that started processing; later
     * packets in MULTI_SEND do not change it.
     */
    private int expectedLength = INVALID_BYTE;

    /**
     * Data collected from MULTI_REQ packets, in arrival order, until the closing simple command.
     */
    private byte[] multiRequestBuffer;
    /**
     * Full request data handed to channelLayer.process when the state is PROCESS.
     */
    private byte[] requestData;

    /**
     * SELECTED is idle; MULTI_RECV collects chained data; PROCESS calls the channel; MULTI_SEND
     * releases leftover reply chunks.
     */
    private enum State implements StateType {
        SELECTED, MULTI_RECV, PROCESS, MULTI_SEND,
    }

    private enum Event implements EventType {
        onDisconnected, onSelect, onMultiReq, onSimpleReq, onMultiRsp, onSimpleRsp,
    }

    /**
     * Result of classifyCommand, found from the CLA and INS bytes and the packet length.
     */
    private enum CommandType {
        GET_RESP, SIMPLE_REQ, MULTI_REQ,
    }

    private class ProtocolStateMachine extends DisconnectContext {
    }

    /**
     * Holds the current State; processPacket reads it to choose a branch, and trigger moves it
     * along the transitions set up in buildStateMachine.
     */
    private ProtocolStateMachine stateMachine;

    /**
     * buildStateMachine must run before resetState, because resetState calls setState on
     * stateMachine and would fail on a null field.
     */
    public Iso7816Layer(LayerSettings.Builder settings) {
        log.debug("Initializing ISO-7816-4 layer");

        buildStateMachine();
        channelLayer = new ChannelLayer(settings);
        resetState();

        log.debug("ISO-7816-4 layer initialized");
    }

    private void buildStateMachine() {
        // Each nested transit lists the events accepted in the state just entered. SELECTED goes
        // to MULTI_RECV or PROCESS. MULTI_RECV goes to PROCESS. PROCESS goes back to SELECTED, or
        // to MULTI_SEND if the reply is split. MULTI_SEND goes back to SELECTED on the last chunk.
        // onDisconnected returns MULTI_RECV, PROCESS and MULTI_SEND to SELECTED. An event with no
        // transition from the current state surfaces as the StateMachineException caught in
        // processPacket.
        StateMachineBuilder smBuilder = StateMachineBuilder
                .from(State.SELECTED)
                .transit(
                        StateMachineBuilder
                                .on(Event.onMultiReq)
                                .to(State.MULTI_RECV)
                                .transit(
                                        StateMachineBuilder
                                                .on(Event.onSimpleReq)
                                                .to(State.PROCESS)
                                                .transit(),
                                        StateMachineBuilder
                                                .on(Event.onDisconnected)
                                                .to(State.SELECTED)
                                                .transit()
                                ),
                        StateMachineBuilder
                                .on(Event.onSimpleReq)
                                .to(State.PROCESS)
                                .transit(
                                        StateMachineBuilder
                                                .on(Event.onSimpleRsp)
                                                .to(State.SELECTED)
                                                .transit(),
                                        StateMachineBuilder
                                                .on(Event.onMultiRsp)
                                                .to(State.MULTI_SEND)
                                                .transit(
                                                        StateMachineBuilder
                                                                .on(Event.onSimpleRsp)
                                                                .to(State.SELECTED)
                                                                .transit(),
                                                        StateMachineBuilder
                                                                .on(Event.onDisconnected)
                                                                .to(State.SELECTED)
                                                                .transit()
                                                ),
                                        StateMachineBuilder
                                                .on(Event.onDisconnected)
                                                .to(State.SELECTED)
                                                .transit()
                                )
                )
                .executor(new DefaultStateHandler());

        stateMachine = new ProtocolStateMachine();
        smBuilder.start(stateMachine);
    }

    /**
     * Handles one incoming packet and returns its response. When a simple request moves the
     * machine to PROCESS, retry runs the loop again with the same packet, so the channel is called
     * and its reply returned within this single call. The response starts as 6F00 and keeps that
     * value only if no branch replaces it.
     */
    @Override
    public byte[] processPacket(byte[] packet) {
        byte[] response = errorStatus();
        boolean retry = true;

        while (retry) {
            retry = false;

            // The state is read again on each pass, so the second pass after onSimpleReq takes the
            // PROCESS branch.
            State state = (State) stateMachine.getState();

            try {
                // Runs in every state, so even the packets that pull reply chunks in MULTI_SEND
                // must be well formed; an invalid one throws here and ends up in the
                // ProtocolException handler.
                final CommandType commandType = classifyCommand(packet);
                int length;

                switch (state) {
                    case SELECTED:
                        log.debug("ISO-7816-4 layer (SELECTED), treating data: " + HexUtil.toHex(packet));
                        switch (commandType) {
                            case SIMPLE_REQ:
                                log.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ");
                                // Le is the last byte. For example, 0xC8 reads as 200 and is
                                // clamped to 196, while 0x00 reads as 0 and is rejected.
                                length = (int) packet[packet.length - 1] & BYTE_MASK;
                                if (length < 1) {
                                    throw new ProtocolException("Invalid Le size!");
                                } else if (length >= MAX_LE) {
                                    length = MAX_LE;
                                }
                                expectedLength = length;
                                // classifyCommand has already checked that the length is Lc + 6,
                                // so this copies exactly the Lc data bytes and leaves out Le.
                                requestData = extractData(packet);

                                stateMachine.trigger(Event.onSimpleReq);
                                // The state is now PROCESS, so the next pass sends requestData to
                                // the channel.
                                retry = true;
                                break;

                            case MULTI_REQ:
                                log.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ");
                                length = ((int) packet[4]) & BYTE_MASK;
                                if (length < 1) {
                                    throw new ProtocolException("Invalid Lc size!");
                                }

                                // Save received data into buffer
                                multiRequestBuffer = new byte[length];
                                // The data starts after the four header bytes and Lc.
                                // classifyCommand guarantees the packet is exactly Lc + 5 bytes
                                // long, so there is no Le byte.
                                System.arraycopy(packet, 5, multiRequestBuffer, 0, length);
                                // Each chained part is acknowledged with 9000 while the layer
                                // waits for more.
                                response = successStatus();

                                stateMachine.trigger(Event.onMultiReq);
                                break;

                            case GET_RESP:
                                log.debug("ISO-7816-4 layer (SELECTED), got GET_RESP");
                                // A GET RESPONSE has nothing to answer while idle, so it resets
                                // the layer through the ProtocolException handler.
                                throw new ProtocolException("Invalid command!");
                        }
                        break;

                    case MULTI_RECV:
                        log.debug("ISO-7816-4 layer (MULTI_RECV), treating data: " + HexUtil.toHex(packet));
                        switch (commandType) {
                            case MULTI_REQ:
                                log.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ");
                                // Further chained parts are appended by copying into a new array
                                // sized for old plus new data.
                                length = ((int) packet[4]) & BYTE_MASK;
                                if (length < 1) {
                                    throw new ProtocolException("Invalid Lc size!");
                                }

                                // Save received data into buffer
                                byte[] aux = new byte[multiRequestBuffer.length + length];
                                System.arraycopy(multiRequestBuffer, 0, aux, 0, multiRequestBuffer.length);
                                System.arraycopy(packet, 5, aux, multiRequestBuffer.length, length);
                                multiRequestBuffer = aux;

                                response = successStatus();
                                break;

                            case SIMPLE_REQ:
                                log.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE");
                                // A simple command closes the chain. Its own Lc data goes after
                                // the buffered data, and its Le sets the reply chunk size.
                                length = ((int) packet[4]) & BYTE_MASK;
                                if (length < 1) {
                                    throw new ProtocolException("Invalid Lc size!");
                                }
                                int resultLength = (int) packet[packet.length - 1] & BYTE_MASK;
                                if (resultLength < 1) {
                                    throw new ProtocolException("Invalid Le size!");
                                } else if (resultLength >= MAX_LE) {
                                    resultLength = MAX_LE;
                                }

                                expectedLength = resultLength;

                                // The final request is the buffered data followed by this packet's
                                // data. For example, 200 buffered bytes plus an Lc of 10 gives 210
                                // bytes of request data.
                                final byte[] apdu = new byte[multiRequestBuffer.length + length];
                                System.arraycopy(multiRequestBuffer, 0, apdu, 0, multiRequestBuffer.length);
                                System.arraycopy(packet, 5, apdu, multiRequestBuffer.length, length);
                                requestData = apdu;
                                multiRequestBuffer = null; // Reset buffer

                                // Same path as a direct simple request: the loop runs again and
                                // the PROCESS branch handles the request.
                                stateMachine.trigger(Event.onSimpleReq);
                                retry = true;
                                break;
                            case GET_RESP:
                                log.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP");
                                throw new ProtocolException("Invalid command!");
                        }
                        break;

                    case PROCESS:
                        log.debug("ISO-7816-4 layer (PROCESS), treating data: " + HexUtil.toHex(packet));
                        // The packet itself is not used here; on this pass it is the request
                        // packet already classified on the first pass.
                        final byte[] rawResp = channelLayer.process(requestData);

                        // For example, with expectedLength 196 and a 500-byte reply, the first 196
                        // bytes go out now, 304 bytes stay pending, and the status is 61 FF
                        // because 304 is capped at 255.
                        if (rawResp.length > expectedLength) {
                            final byte[] subArray = new byte[expectedLength];
                            System.arraycopy(rawResp, 0, subArray, 0, subArray.length);
                            pendingResponse = new byte[rawResp.length - expectedLength];
                            System.arraycopy(rawResp, expectedLength, pendingResponse, 0, rawResp.length - expectedLength);
                            response = appendMoreDataStatus(subArray, rawResp.length - expectedLength);
                            stateMachine.trigger(Event.onMultiRsp);
                        } else {
                            // A reply that fits in one chunk, including an empty one, goes out
                            // whole with 9000 and the layer returns to SELECTED.
                            response = appendSuccessStatus(rawResp);
                            stateMachine.trigger(Event.onSimpleRsp);
                        }

                        log.debug("ISO-7816-4 layer (PROCESS), responding data: " + HexUtil.toHex(response));
                        break;

                    case MULTI_SEND:
                        log.debug("ISO-7816-4 layer (MULTI_SEND), treating data: " + HexUtil.toHex(packet));
                        // Continuing the example, 304 pending bytes give 196 bytes plus 61 6C (108
                        // left). The next packet then gets the last 108 bytes with 9000, and the
                        // layer returns to SELECTED.
                        if (pendingResponse.length > expectedLength) {
                            final byte[] subArray = new byte[expectedLength];
                            System.arraycopy(pendingResponse, 0, subArray, 0, subArray.length);
                            final byte[] newPending = new byte[pendingResponse.length - expectedLength];
                            System.arraycopy(pendingResponse, expectedLength, newPending, 0, pendingResponse.length - expectedLength);
                            response = appendMoreDataStatus(subArray, pendingResponse.length - expectedLength);
                            pendingResponse = newPending;
                        } else {
                            response = appendSuccessStatus(pendingResponse);
                            stateMachine.trigger(Event.onSimpleRsp);
                        }

                        log.debug("ISO-7816-4 layer (MULTI_SEND), responding data: " + HexUtil.toHex(response));
                        break;
                }

            } catch (StateMachineException seriousStateMachineException) {
                // Both handlers clean up the channel, clear all buffers and return to SELECTED, so
                // the next packet starts a new exchange; the caller gets 6F00.
                log.error("ISO-7816-4 layer, event logic violation: " + seriousStateMachineException.getLocalizedMessage());
                channelLayer.cleanUp();
                resetState();
                response = errorStatus();
            } catch (ProtocolException runtimeProtocolException) {
                log.error("ISO-7816-4 layer, runtime exception: " + runtimeProtocolException.getLocalizedMessage());
                channelLayer.cleanUp();
                resetState();
                response = errorStatus();
            }
        }

        return response;
    }

    /**
     * Only the state is reset here. Unlike resetState, the buffers keep their contents until the
     * next request overwrites them.
     */
    @Override
    public void cleanUp() {
        log.info("ISO-7816-4 layer, performing full-stack cleanUp");
        channelLayer.cleanUp();

        stateMachine.setState(State.SELECTED);
    }

    @Override
    public void start() {
        channelLayer.start();
    }

    @Override
    public void setTimeout(int millis) {
        channelLayer.setTimeout(millis);
    }

    /**
     * Puts the machine back to idle and drops any partial chained request or unsent reply.
     */
    private void resetState() {
        stateMachine.setState(State.SELECTED);
        multiRequestBuffer = null;
        pendingResponse = null;
        expectedLength = -1;
    }

    /**
     * Checks the header and length and sorts the packet into one of three shapes. CLA 00 with INS
     * C0 is a GET RESPONSE: P1 and P2 must be zero and the fifth byte nonzero. Any other CLA 00
     * packet must be a simple command of exactly Lc + 6 bytes. CLA 10 with INS C2 and zero P1 and
     * P2 must be exactly Lc + 5 bytes, since it has no Le. Every other packet throws
     * ProtocolException.
     */
    private CommandType classifyCommand(byte[] packet) {
        // Length check
        if (packet.length < 5) {
            throw new ProtocolException("Invalid ISO-7816-4 packet length");
        }
        // Class byte zero check
        if (packet[0] == ZERO_BYTE) {
            // Check for GET_RESPONSE command
            if (packet[1] == GET_RESP_INS) {
                if (packet[2] != ZERO_BYTE) {
                    throw new ProtocolException("Invalid ISO-7816-4 GET_REST P1 byte");
                }
                if (packet[3] != ZERO_BYTE) {
                    throw new ProtocolException("Invalid ISO-7816-4 GET_REST P2 byte");
                }
                if (((int) packet[4] & BYTE_MASK) < 1) {
                    throw new ProtocolException("Invalid ISO-7816-4 GET_REST Le byte");
                }
                return CommandType.GET_RESP;
            } else {
                // Not GET_RESPONSE, therefore, it's a normal simple command
                int length = ((int) packet[4]) & BYTE_MASK;
                // An Lc of 0 is rejected, so every simple command carries at least one data byte.
                if (length < 1) {
                    throw new ProtocolException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte");
                }
                // Please note the "+ 6" (4 bytes for header, 1 for Lc
                // and 1 for Le)
                if (packet.length == length + 6) {
                    // For example, an Lc of 3 requires a 9-byte packet; an 8- or 10-byte packet is
                    // rejected as unknown.
                    return CommandType.SIMPLE_REQ;
                } else {
                    throw new ProtocolException("Unknown ISO-7816-4 command");
                }
            }
        } else if (packet[0] == MULTI_REQ_CLA) {
            // MULTI_REQ class byte
            if (packet[1] != MULTI_REQ_INS) {
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ INS byte");
            }
            if (packet[2] != ZERO_BYTE) {
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ P1 byte");
            }
            if (packet[3] != ZERO_BYTE) {
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ P2 byte");
            }
            int length = (int) (packet[4]) & BYTE_MASK;
            if (length < 1) {
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ Lc byte");
            }
            // A chained part has no Le byte, so an Lc of 3 requires exactly 8 bytes.
            if (packet.length != length + 5) {
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ packet length");
            }
            return CommandType.MULTI_REQ;
        } else {
            throw new ProtocolException("Invalid ISO-7816-4 packet");
        }
    }

    /**
     * Returns a new array holding the data followed by 90 00, the ISO 7816-4 status for normal
     * completion.
     */
    private byte[] appendSuccessStatus(byte[] data) {
        byte[] status = new byte[] { (byte) 0x90, (byte) 0x00 };

        byte[] aux = new byte[data.length + status.length];
        System.arraycopy(data, 0, aux, 0, data.length);
        System.arraycopy(status, 0, aux, data.length, status.length);

        return aux;
    }

    /**
     * Adds 61 XX, where XX is the number of reply bytes still pending. Counts above 255 are
     * reported as FF, because one byte cannot hold them.
     */
    private byte[] appendMoreDataStatus(byte[] data, int remainingData) {
        byte[] status = new byte[] { (byte) 0x61, (byte) (remainingData > BYTE_MASK ? 0xff : remainingData) };

        byte[] aux = new byte[data.length + status.length];
        System.arraycopy(data, 0, aux, 0, data.length);
        System.arraycopy(status, 0, aux, data.length, status.length);

        return aux;
    }

    /**
     * Bare 90 00, sent to acknowledge a chained part that carries no reply data.
     */
    private byte[] successStatus() {
        byte[] status = new byte[] { (byte) 0x90, ZERO_BYTE };

        return status;
    }

    /**
     * Bare 6F 00, the answer after any handled failure and the default response in processPacket.
     */
    private byte[] errorStatus() {
        byte[] status = new byte[] { (byte) 0x6F, ZERO_BYTE };

        return status;
    }

    /**
     * Static, so the 66 00 status word can be built without an Iso7816Layer instance.
     */
    public static byte[] hardwareErrorStatus() {
        byte[] status = new byte[] { (byte) 0x66, ZERO_BYTE };

        return status;
    }

    /**
     * Returns a copy of the Lc data bytes, which start at offset 5. The Le byte after them is left
     * out.
     */
    private byte[] extractData(byte[] packet) {

        if (packet.length < 6) {
            throw new ProtocolException("Trying to extract data but it's not long enough to have data!");
        }

        int size = packet[4] & BYTE_MASK;
        if (size < 1) {
            throw new ProtocolException("Trying to extract data but size is invalid!");
        }

        byte[] dataArray = new byte[size];
        System.arraycopy(packet, 5, dataArray, 0, size);

        return dataArray;
    }

}
