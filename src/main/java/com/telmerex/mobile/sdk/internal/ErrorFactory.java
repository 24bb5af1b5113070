/*
 * Builds SDK_ERROR SdkErrors from ErrorCode values, with the message defaulting to the constant's
 * name and any cause appended as text. It also offers the byte, Base64, hash, hex, certificate and
 * logging helpers used around the SDK. All methods are static, and the class keeps no state.
 */
package com.telmerex.mobile.sdk.internal;

import android.util.Base64;
import android.util.Log;
import com.telmerex.mobile.sdk.common.plugin.exception.PluginException;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.file.ErrorInfo;
import com.telmerex.mobile.sdk.file.SdkError;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/** Makes SdkErrors, and holds the byte, text and encoding helpers the SDK shares. */
public final class ErrorFactory {
    private ErrorFactory() {
    }

    public static SdkError create(ErrorCode code) {
        // For example, create(FILE_NOT_FOUND) gives SDK_ERROR with code 10 and the message
        // FILE_NOT_FOUND.
        return create(code, code.name());
    }

    public static SdkError create(ErrorCode code, String message) {
        return new SdkError(SdkError.ErrorType.SDK_ERROR, new ErrorInfo(code.getCode(), message));
    }

    public static SdkError create(ErrorCode code, String message, Throwable cause) {
        // The cause is appended through its toString after ": "; a null cause leaves the message
        // unchanged.
        return create(code, cause == null ? message : message + ": " + cause);
    }

    public static SdkError createError(ErrorCode code, String message) {
        return create(code, message);
    }

    public static SdkError createError(ErrorCode code, String message, Exception cause) {
        return create(code, message, cause);
    }

    public static String toBase64(String text) throws PluginException {
        // Null text fails with WRONG_PARAMETER instead of a NullPointerException; other text is
        // encoded as UTF-8 bytes, then Base64.
        if (text == null) {
            throw new PluginException(create(ErrorCode.WRONG_PARAMETER, "text is null"), null);
        }
        return encodeBase64(stringToBytes(text));
    }

    public static String encodeBase64(byte[] data) {
        // NO_WRAP keeps the output on one line, without line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The text form of binary data inside plugin JSON requests. */
    public static String encodeBytes(byte[] data) throws CoreException {
        if (data == null) {
            throw new CoreException(create(ErrorCode.WRONG_PARAMETER, "data is null"));
        }
        return encodeBase64(data);
    }

    public static byte[] longToBytes(long value) {
        // The bytes are big-endian, the ByteBuffer default, so 1L gives seven zero bytes followed
        // by 0x01.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static int bytesToInt(byte[] data) {
        // Reads the first four bytes big-endian; an array shorter than four bytes throws
        // BufferUnderflowException, and any extra bytes are ignored.
        return ByteBuffer.wrap(data).getInt();
    }

    public static long bytesToLong(byte[] data) {
        return ByteBuffer.wrap(data).getLong();
    }

    /** SHA-256. */
    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex. */
    public static String bytesToString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // %02x prints a byte as two unsigned hex digits, so -1 becomes ff and 10 becomes 0a.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** An X.509 certificate from Base64 DER or PEM text; null (logged) when the text does not parse. */
    public static Certificate parseCertificate(String text) {
        try {
            // Strips the PEM BEGIN and END lines and all whitespace, so PEM text and bare Base64
            // DER decode the same way.
            String body = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(body, Base64.DEFAULT)));
        } catch (Exception e) {
            log("ErrorFactory", "certificate not parsed: " + e);
            return null;
        }
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
