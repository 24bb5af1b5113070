package com.telmerex.mobile.sdk.file;

import org.json.JSONException;
import org.json.JSONObject;

/** Result or error of an SDK operation. */
public class SdkError {

    /** Where an error comes from; NO_ERROR marks a successful result. */
    public enum ErrorType { NO_ERROR, SDK_ERROR, PLUGIN_ERROR, BACKEND_CONNECTION_ERROR, BACKEND_REMOTE_ERROR }

    private final ErrorType errorType;
    private final ErrorInfo errorCode;
    private boolean finalState;

    public SdkError(ErrorType errorType, ErrorInfo errorCode) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        // Only a success is final by default; an error stays non-final unless remote or fromJson
        // sets the flag.
        this.finalState = errorType == ErrorType.NO_ERROR;
    }

    /** A successful result. */
    public static SdkError success() {
        return new SdkError(ErrorType.NO_ERROR, new ErrorInfo(0, "OK"));
    }

    /** A remote error the backend gives as definitive (for instance: the device is not known). */
    public static SdkError remote(int code, String message, boolean isFinal) {
        SdkError error = new SdkError(ErrorType.BACKEND_REMOTE_ERROR, new ErrorInfo(code, message));
        // Overrides the constructor's default, which is never final for an error.
        error.finalState = isFinal;
        return error;
    }

    /** True when the operation reached its definitive end (success, or an error that no retry changes). */
    public boolean isFinal() {
        return finalState;
    }

    public boolean isSuccess() {
        return errorType == ErrorType.NO_ERROR;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public ErrorInfo getErrorCode() {
        return errorCode;
    }

    /** Reads {"code":int,"message":string[,"type":name]} as a plugin or the backend writes it. */
    public static SdkError fromJson(JSONObject json) throws JSONException {
        // "code" is required, and a missing code throws JSONException.
        int code = json.getInt("code");
        // When "type" is absent, the type is NO_ERROR for code 0 and PLUGIN_ERROR otherwise. An
        // unknown type name throws IllegalArgumentException, not JSONException.
        ErrorType type = ErrorType.valueOf(json.optString("type", code == 0 ? "NO_ERROR" : "PLUGIN_ERROR"));
        SdkError error = new SdkError(type, new ErrorInfo(code, json.optString("message", "")));
        // "final" overrides the default; when it is absent, only a NO_ERROR type is final.
        error.finalState = json.optBoolean("final", error.finalState);
        return error;
    }

    @Override
    public String toString() {
        return errorType + " " + errorCode.getCode() + ": " + errorCode.getMessage();
    }
}
