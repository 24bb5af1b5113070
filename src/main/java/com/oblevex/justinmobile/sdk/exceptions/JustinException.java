/*
 * An opening error that carries its numeric code and builds a message from the code plus its
 * description. For example, new JustinException(405) has the message "405: Bluetooth is off",
 * while an unlisted code such as 411 gives "411: Unknown error".
 */
package com.oblevex.justinmobile.sdk.exceptions;

/**
 * Error of a lock opening, identified by its code (400-502).
 */
public class JustinException extends Exception {
    private final int errorCode;

    public JustinException(int errorCode) {
        // describe is static because it runs inside the super call, before the object exists.
        super(errorCode + ": " + describe(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private static String describe(int code) {
        switch (code) {
            case 400: return "Opening failed";
            case 401: return "An opening is already running";
            case 402: return "Key is null or not valid";
            case 403: return "Bluetooth is not available";
            case 404: return "Bluetooth permissions not granted";
            case 405: return "Bluetooth is off";
            case 406: return "Lock disconnected";
            case 407: return "Unexpected answer from the lock";
            case 408: return "Key refused by the lock";
            case 409: return "Unexpected lock service layout";
            case 410: return "Timeout, no lock found";
            case 412: return "Unsupported lock protocol version";
            case 500: return "Bluetooth service not bound";
            case 501: return "Location permission not granted";
            case 502: return "Location is off";
            default: return "Unknown error";
        }
    }
}
