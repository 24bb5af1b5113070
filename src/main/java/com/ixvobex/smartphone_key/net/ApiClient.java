/*
 * Builds the JSON body on the calling thread, then posts it on one background thread. Sending
 * errors are logged and never reach the caller.
 */
package com.ixvobex.smartphone_key.net;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the lock maker's API: reports each opening result (POST open_results, JSON) off the
 * calling thread. Without an API address set, results are only logged.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    /**
     * Created lazily under the class lock by getInstance.
     */
    private static ApiClient instance;

    /**
     * One thread, so results are sent one at a time, in the order they were reported.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so a value set on one thread is seen by the sending path on another.
     */
    private volatile String baseUrl;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** The API address, ending in "/". */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void sendOpenResult(int reservationId, Date creationDate, boolean success, String roomNumber, int result,
            int batteryStatus, int batteryLevel) {
        // Read once, so a concurrent setBaseUrl cannot change the address between the null check
        // and the send.
        final String url = baseUrl;
        final JSONObject body = new JSONObject();
        try {
            // A null creation date or room number is sent as JSON null, not left out; the date
            // goes as epoch milliseconds.
            body.put("reservation_id", reservationId)
                    .put("key_created", creationDate == null ? JSONObject.NULL : creationDate.getTime())
                    .put("success", success)
                    .put("room_number", roomNumber == null ? JSONObject.NULL : roomNumber)
                    .put("result", result)
                    .put("battery_status", batteryStatus)
                    .put("battery_level", batteryLevel);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The body is built first so the log shows what would have been sent.
        if (url == null) {
            Log.w(TAG, "No API address set, open result not sent: " + body);
            return;
        }
        // The path is appended as is, so a base "X/" gives "X/open_results".
        executor.execute(() -> post(url + "open_results", body.toString()));
    }

    private void post(String address, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any 2xx counts as accepted: 201 or 204 pass, while 301 or 500 are only logged.
            if (code / 100 != 2) {
                Log.w(TAG, "Open result refused: HTTP " + code);
            }
        } catch (Exception e) {
            // Covers bad addresses, I/O failures and refused connections alike; nothing is
            // retried.
            Log.w(TAG, "Open result not sent", e);
        }
    }
}
