/*
 * Every answer starts from the four-field builder. The success overload fills in code 0, message
 * OK and an empty detail. The LC_READ overload adds the file's fields to that success object, and
 * returns a fresh error object instead if any field fails to convert.
 */
package com.telmerex.mobile.sdk.plugin.command;

import com.telmerex.mobile.sdk.file.Capabilities;
import com.telmerex.mobile.sdk.file.FileId;
import com.telmerex.mobile.sdk.plugin.BinaryCodec;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the JSON answers of plugin commands: operation, code (0 = OK), message, detail. */
public final class Response {
    private Response() {
    }

    /** Success of an operation. */
    public static JSONObject build(String operation) {
        return build(operation, 0, "OK", "");
    }

    public static JSONObject build(String operation, int code, String message, String detail) {
        JSONObject json = new JSONObject();
        try {
            json.put("operation", operation);
            json.put("code", code);
            json.put("message", message);
            json.put("detail", detail);
        } catch (JSONException ignore) {
            // keys and values are never null here
        }
        return json;
    }

    /** The answer to LC_READ: the file's header fields and the data read. */
    public static JSONObject build(FileId fileId, byte fileType, Capabilities rf, byte[] deriveInfo, byte[] k2ro, byte[] k2rw,
                                   byte[] k2wo, byte[] k2e, byte[] data, byte[] precondition) {
        // Starting from the success object means a reply whose conversions all succeed reports
        // code 0 with message OK.
        JSONObject json = build("LC_READ");
        try {
            json.put("fileName", FileId.toJson(fileId));
            // Masking keeps the value in 0..255, so a type byte of 0x80 appears as 128 rather than
            // -128.
            json.put("fileType", fileType & 0xff);
            json.put("rfInterfaces", Capabilities.toJson(rf));
            json.put("keyDeriveInfo", BinaryCodec.encode(deriveInfo));
            json.put("keyK2ROHash", BinaryCodec.encode(k2ro));
            json.put("keyK2RWHash", BinaryCodec.encode(k2rw));
            json.put("keyK2WOHash", BinaryCodec.encode(k2wo));
            json.put("keyK2EHash", BinaryCodec.encode(k2e));
            json.put("data", BinaryCodec.encode(data));
            json.put("precondition", BinaryCodec.encode(precondition));
        } catch (Exception e) {
            // Any conversion failure discards the partly filled object and returns code 1 with the
            // exception's localized message as detail and no file fields.
            return build("LC_READ", 1, "General Error", e.getLocalizedMessage());
        }
        return json;
    }
}
