/*
 * Sends one JSON POST through an HttpClient's underlying client and hands the RequestResult to the
 * ResponseCallback. execute queues run on one shared single-thread executor, so all tasks run
 * strictly in submission order, and the callback runs on that thread.
 */
package com.telmerex.mobile.sdk.https;

import com.telmerex.mobile.sdk.network.client.common.callback.ResponseCallback;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

/** One JSON POST through an HttpClient, run on a background thread (requests run one after another). */
public class JsonRequestTask {
    /**
     * The thread is a daemon, so pending requests do not keep the process from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "telmerex-https");
        t.setDaemon(true);
        return t;
    });
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final HttpClient client;
    private final ResponseCallback callback;

    public JsonRequestTask(HttpClient client, ResponseCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    /** Posts the JSON body to the client's URL plus path in the background, then calls the callback there. */
    public void execute(String path, JSONObject body) {
        EXECUTOR.execute(() -> callback.onResponse(run(path, body)));
    }

    RequestResult<JSONObject> run(String path, JSONObject body) {
        Request request = client.addAuthHeader(new Request.Builder()
                .url(client.getUrl() + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build());
        try (Response response = client.getClient().newCall(request).execute()) {
            // An absent or empty body becomes an empty JSONObject, so an error answer with no
            // content still carries non-null data.
            String text = response.body() != null ? response.body().string() : "";
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            return new RequestResult<>(response.code(), json, null);
        } catch (Exception e) {
            // Any exception, including a body that is not valid JSON, yields status 0 and a
            // ClientException, even when the server did answer.
            return new RequestResult<>(0, null, ErrorMapper.map(e));
        }
    }
}
