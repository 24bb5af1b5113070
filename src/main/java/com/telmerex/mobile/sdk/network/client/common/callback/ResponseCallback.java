package com.telmerex.mobile.sdk.network.client.common.callback;

import com.telmerex.mobile.sdk.https.RequestResult;
import org.json.JSONObject;

/** Receives the outcome of a JSON request. */
public interface ResponseCallback {
    /**
     * This is the only method, so every outcome arrives here inside the RequestResult.
     */
    void onResponse(RequestResult<JSONObject> response);
}
