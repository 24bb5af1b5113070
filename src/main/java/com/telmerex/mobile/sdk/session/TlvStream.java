/*
 * Reads and builds TLV records whose tag and length each take one byte. load() copies the raw
 * bytes into a buffer, findElement() scans it from the start on every call, and the static
 * encoders build single records.
 */
package com.telmerex.mobile.sdk.session;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TlvStream {
    private ByteBuffer buffer = null;

    /**
     * Replaces any earlier buffer; put() leaves the position at the end, which is why findElement
     * rewinds first.
     */
    public void load(byte[] data) throws TlvException {
        if (data == null) {
            throw new TlvException("Stream is not valid");
        }

        buffer = ByteBuffer.allocateDirect(data.length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(data);
    }

    public TlvElement findElement(int tag) throws TlvException {
        if (buffer == null) {
            throw new TlvException("TlvStream not initialized.");
        }

        buffer.rewind();

        // ends with a TlvException once the buffer runs out
        for (; ; ) {
            TlvElement element = readElement();
            if (element.getTag() == tag) {
                return element;
            }
        }
    }

    /**
     * Example: tag 0x11 with a 3-byte payload gives 11 03 followed by the three bytes; the length
     * byte keeps only the low 8 bits of data.length.
     */
    public static byte[] encode(int tag, byte[] data) {
        byte[] object = new byte[data.length + 2];

        object[0] = (byte) (tag & 0xFF);
        object[1] = (byte) (data.length & 0xFF);
        System.arraycopy(data, 0, object, 2, data.length);

        return object;
    }

    /**
     * Keeps only the low 16 bits, big-endian: tag 5 with 0x1234 gives 05 02 12 34.
     */
    public static byte[] encodeInt(int tag, int data) {
        byte[] object = new byte[4];

        object[0] = (byte) (tag & 0xFF);
        object[1] = (byte) (2);
        object[2] = (byte) ((data >> 8) & 0xFF);
        object[3] = (byte) (data & 0xFF);

        return object;
    }

    /**
     * Both header bytes are masked to read as unsigned, so lengths run from 0 to 255; a truncated
     * record becomes a TlvException.
     */
    private TlvElement readElement() throws TlvException {
        try {
            int tag = buffer.get() & 0xFF;
            int length = buffer.get() & 0xFF;

            byte[] bytes = new byte[length];
            buffer.get(bytes, 0, length);

            return new TlvElement(tag, bytes);

        } catch (BufferUnderflowException ex) {
            throw new TlvException(ex);
        }
    }
}
