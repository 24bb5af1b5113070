/*
 * Static helpers for byte handling: hex encoding and decoding, and big-endian packing and
 * unpacking of 2, 4 and 8 byte integers. They also read a raw resource or a stream fully into
 * memory, left-pad strings and decode zero-terminated strings. A few small Android conveniences
 * hide the soft keyboard and sleep. Each method stands alone, and the only fields are constants,
 * so no state is shared between calls.
 */
package com.zallania.alv2core.ble;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utility {
    private final static String TAG = Utility.class.getSimpleName();
    /**
     * Chunk size in bytes for each read in readStringStream.
     */
    private final static int BUFFER_LEN = 1000;

    public Utility() {
    }

    /**
     * Emits two uppercase hex digits per byte, for data[start] through data[start+size-1], and
     * that range must lie inside data. Example: bytes 0x0A 0xFF with start 0 and size 2 give
     * "0AFF".
     */
    public static String byteToHex(byte[] data, int start, int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(String.format("%02X", data[start + i]));
        }

        return sb.toString();
    }

    public static String byteToHex(byte[] data) {
        // A null array yields the text "null" instead of throwing, so the result can go straight
        // into a log line.
        if (data == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (byte datum : data) {
            sb.append(String.format("%02X", datum));
        }

        return sb.toString();
    }

    public static byte[] hexToByte(String str) throws NumberFormatException {
        // Drops every "0x" and then any character that is not a hex digit, so separators are
        // tolerated: "0x1A:2" becomes "1A2".
        String tmp = str.replace("0x", "").replaceAll("[^0-9a-fA-F]","");
        // An odd digit count gets a leading zero, so "1A2" becomes "01A2" and decodes to 0x01
        // 0xA2.
        if (tmp.length() % 2 != 0) {
            tmp = "0" + tmp;
        }

        byte[] buffer = new byte[tmp.length()/2];
        for (int i = 0; i < buffer.length; i++) {
            // Each pair is parsed in base 16 and narrowed to a byte, so "FF" is stored as the
            // signed byte -1.
            buffer[i] = (byte) Integer.parseInt(tmp.substring(i*2, i*2+2), 16);
        }
        return buffer;
    }

    /**
     * Reads the whole raw resource into memory in 1024-byte chunks. Any failure is logged and null
     * is returned.
     */
    public static byte[] getResource(Context context, int resourceId) {
        byte[] ret = null;
        try {
            InputStream is = context.getResources().openRawResource(resourceId);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int size = 0;
            while ((size = is.read(data)) >= 0) {
                bout.write(data, 0, size);
            }
            ret = bout.toByteArray();
            bout.close();
            is.close();
        }
        catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }

        return ret;
    }

    /**
     * Reads the stream to its end and only then decodes the bytes as UTF-8, so multi-byte
     * characters split across reads stay intact. Closing the buffered wrapper in finally also
     * closes is, even when a read throws.
     */
    public static String readStringStream(final InputStream is) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(10000);
        final BufferedInputStream bis = new BufferedInputStream(is);

        try {
            final byte[] read = new byte[BUFFER_LEN];
            while (true) {
                final int len = bis.read(read, 0, read.length);
                if (len < 0)
                    break;
                buffer.write(read, 0, len);
            }
            final String ret = buffer.toString("UTF-8");
            return ret;
        } finally {
            buffer.close();
            bis.close();
        }
    }

    /**
     * Left-pads str with ch up to len characters. If str is already len or longer, count is zero
     * or negative and str comes back unchanged. Example: ("7", '0', 3) gives "007".
     */
    public static String paddingString(String str, char ch, int len) {
        int count = len - str.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(ch);
        }
        sb.append(str);

        return sb.toString();
    }

    public static int byteToInt(byte data) {
        // Masking removes sign extension, so (byte)0xF0 becomes 240 rather than -16.
        int ret = (data & 0xFF);

        return ret;
    }

    /**
     * Reads four bytes big-endian from start. Example: bytes 00 00 01 02 give 258.
     */
    public static int byteToInt(byte[] buffer, int start) {
        int value = (buffer[start] & 0xFF) << 24
                | (buffer[start + 1] & 0xFF) << 16
                | (buffer[start + 2] & 0xFF) << 8
                | (buffer[start + 3] & 0xFF);

        return value;
    }

    /**
     * Big-endian read of 4 or 2 bytes. Any other size returns 0 without reading the buffer.
     */
    public static int byteToInt(byte[] buffer, int start, int size) {
        int value = 0;
        if (size == 4) {
            value = (buffer[start] & 0xFF) << 24
                    | (buffer[start + 1] & 0xFF) << 16
                    | (buffer[start + 2] & 0xFF) << 8
                    | (buffer[start + 3] & 0xFF);
        }
        else if (size == 2) {
            value = (buffer[start] & 0xFF) << 8
                    | (buffer[start + 1] & 0xFF);
        }

        return value;
    }

    public static long byteToLong(byte[] buffer, int start) {
        // Each byte is widened to long before shifting, because an int shift uses only the low
        // five bits of its count, and a shift by 56 would act as a shift by 24.
        long value = (long) (buffer[start] & 0xFF) << 56
                | (long) (buffer[start + 1] & 0xFF) << 48
                | (long) (buffer[start + 2] & 0xFF) << 40
                | (long) (buffer[start + 3] & 0xFF) << 32
                | (long) (buffer[start + 4] & 0xFF) << 24
                | (long) (buffer[start + 5] & 0xFF) << 16
                | (long) (buffer[start + 6] & 0xFF) << 8
                | (long) (buffer[start + 7] & 0xFF);

        return value;
    }

    /**
     * Writes the low 2 or 4 bytes of value big-endian at offset, dropping higher bits. Any other
     * size writes nothing. Example: value 0x1234 with size 2 stores 0x12 then 0x34.
     */
    public static void setIntToByte(byte[] buffer, int offset, long value, int size) {
        if (size == 2) {
            buffer[offset] = (byte) (value >> 8);
            buffer[offset + 1] = (byte) value;
        }
        else if (size == 4) {
            buffer[offset] = (byte) (value >> 24);
            buffer[offset + 1] = (byte) (value >> 16);
            buffer[offset + 2] = (byte) (value >> 8);
            buffer[offset + 3] = (byte) value;
        }
    }

    public static boolean isNullOrEmpty(String str) {
        if (str == null) {
            return true;
        }
        // A string of only whitespace counts as empty.
        if (str.trim().length() == 0) {
            return true;
        }

        return false;
    }

    public static void hideIme(Context context, View focusView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if it was explicitly forced to show.
        imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * An interrupt ends the wait early, and the exception is caught here rather than reaching the
     * caller.
     */
    public static  void sleep(long msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Decodes bytes up to the first zero byte, or the whole array if there is none, using the
     * platform default charset. Example: 0x41 0x42 0x00 0x43 gives "AB".
     */
    public static String getUTF8String(byte[] data) {
        int count = 0;

        while (count < data.length && data[count] != 0) ++count;
        return new String(data, 0, count);
    }

}
