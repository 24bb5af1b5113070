/*
 * Normalises any exception into a ClientException: an existing ClientException is returned as is,
 * and any other is wrapped with the text "SimpleName: message", for example "IOException: reset".
 */
package com.telmerex.mobile.sdk.https;

import com.telmerex.mobile.sdk.network.client.common.ClientException;

/** Turns transport failures into ClientException. */
public final class ErrorMapper {
    private ErrorMapper() {
    }

    public static ClientException map(Exception e) {
        return e instanceof ClientException ? (ClientException) e : new ClientException(e.getClass().getSimpleName() + ": " + e.getMessage(), e);
    }
}
