package com.telmerex.mobile.sdk.https;

import com.telmerex.mobile.sdk.network.client.common.ClientException;

/** Outcome of a request: HTTP status and body, or the failure that kept it from being answered. */
public class RequestResult<T> {
    private final int statusCode;
    private final T data;
    private final ClientException error;

    /**
     * JsonRequestTask builds either status 0 with an error, or a status with data and no error.
     */
    public RequestResult(int statusCode, T data, ClientException error) {
        this.statusCode = statusCode;
        this.data = data;
        this.error = error;
    }

    /** An answer in the 2xx range. */
    public boolean isSuccess() {
        // A 3xx answer is not a success, and neither is any result that carries an error.
        return error == null && statusCode >= 200 && statusCode < 300;
    }

    /** 0 when no answer came (connection or TLS failure). */
    public int getStatusCode() {
        return statusCode;
    }

    /** The answer's JSON body (also for error answers), or null. */
    public T getData() {
        return data;
    }

    public ClientException getError() {
        return error;
    }
}
