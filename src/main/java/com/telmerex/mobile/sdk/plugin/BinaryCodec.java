/*
 * Static byte helpers for the plugin. Commands arrive as Base64 of UTF-8 JSON: decode and parse
 * read them, and serialize builds answers. Other helpers make a 16-byte SHA-256 precondition, a
 * CRC32, big-endian integer conversions, hex parsing and random bytes.
 */
package com.telmerex.mobile.sdk.plugin;

import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;
import org.json.JSONException;
import org.json.JSONObject;

/** Byte codecs of the plugin: Base64 command text, precondition hash, CRC, big-endian integers, hex. */
public final class BinaryCodec {
    /**
     * One shared generator serves every toBytes call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private BinaryCodec() {
    }

    /** Binary fields of plugin commands travel as Base64 text. */
    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line, with no line breaks inside long data.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Base64 text to bytes; "" gives an empty array. */
    public static byte[] decode(String text) throws CommandException {
        // Treating null like "" keeps optional binary fields from failing.
        if (text == null || text.isEmpty()) {
            return new byte[0];
        }
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Base64.decode reports bad input with IllegalArgumentException, which becomes the
            // command error here.
            throw new CommandException("not Base64", e);
        }
    }

    /** A command string (Base64 of UTF-8 JSON) to its JSON object. */
    public static JSONObject parse(String command) throws CommandException {
        try {
            // A null or empty command decodes to "" and fails as JSON, so it also ends as
            // CommandException.
            return new JSONObject(new String(decode(command), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new CommandException("command is not JSON", e);
        }
    }

    public static String serialize(JSONObject response) throws CommandException {
        if (response == null) {
            throw new CommandException("no response");
        }
        return encode(response.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The precondition of file data: the first 16 bytes of its SHA-256. */
    public static byte[] computePrecondition(byte[] data) throws NoSuchAlgorithmException {
        // The full 32-byte digest is cut to its first 16 bytes.
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(data), 16);
    }

    public static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // The unsigned CRC in 0 to 0xFFFFFFFF is kept as the same 32 bits in an int, so 0xFFFFFFFF
        // gives -1.
        return (int) crc.getValue();
    }

    public static int toInt32(byte[] b) {
        // Reads the first four bytes big-endian: {0x00, 0x00, 0x01, 0x02} gives 258. Fewer than
        // four bytes throws ArrayIndexOutOfBoundsException.
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    public static int toInt16(byte[] b) {
        // Masking each byte keeps the result in 0 to 65535: {0xFF, 0xFF} gives 65535, not -1.
        return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    }

    public static long toUInt32(byte[] b) {
        // Recovers the unsigned value, so {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295 rather than
        // -1.
        return toInt32(b) & 0xFFFFFFFFL;
    }

    public static byte[] hexToBytes(String hex) {
        // Null or an odd length cannot be split into byte pairs and gives null.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            // Any non-hex character gives null for the whole string; "0a1F" gives {0x0A, 0x1F},
            // since the case of the letters does not matter.
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] int16ToBytes(int v) {
        // Only the low 16 bits are kept: 0x12345 gives {0x23, 0x45}.
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    public static byte[] uint32ToBytes(long v) {
        // Only the low 32 bits of the long are kept.
        return int32ToBytes((int) v);
    }

    public static byte[] int32ToBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** A file name in hex (FileId.toHexName) back to its 16 raw bytes. */
    public static byte[] idToBytes(String hexName) {
        // Yields 16 bytes only for a 32-character hex name; other names give null or another
        // length, which RecordRepository rejects.
        return hexToBytes(hexName);
    }

    /** size random bytes. */
    public static byte[] toBytes(int size) {
        // A negative size throws NegativeArraySizeException; zero gives an empty array.
        byte[] out = new byte[size];
        RANDOM.nextBytes(out);
        return out;
    }
}
