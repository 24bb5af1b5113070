package com.oblevex.justinmobile.obscured;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Encodes app protocol commands, each as a 4-byte big-endian timestamp, a length byte and the payload. */
public class CommandEncoder {
    /**
     * Writes each command as a 4-byte timestamp, one length byte, then the payload. Commands
     * follow each other in list order with no separator.
     */
    public byte[] encode(List<ProtocolCommand> commands) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ProtocolCommand command : commands) {
            // Most significant byte first: a timestamp of 0x01020304 gives 01 02 03 04. write(int)
            // keeps only the low 8 bits, so bits above 32 of the long are dropped.
            for (int shift = 24; shift >= 0; shift -= 8) {
                out.write((int) (command.timestamp >> shift));
            }
            out.write(command.payload.length);
            out.write(command.payload, 0, command.payload.length);
        }
        return out.toByteArray();
    }
}
