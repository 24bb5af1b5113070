package stub.locks;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.StubServer;

/**
 * Stand-in for the ixvobex lock maker's API: POST /open_results stores each reported opening
 * result (JSON) and answers 201; a body that is not a JSON object with a reservation_id gets 400.
 */
public class IxvobexApiStandIn {
    private final StubServer server;
    private final List<JSONObject> results = new CopyOnWriteArrayList<>();

    public IxvobexApiStandIn() throws Exception {
        server = new StubServer(0).handle("/open_results", exchange -> {
            JSONObject result;
            try {
                result = new JSONObject(StubServer.body(exchange));
            } catch (Exception e) {
                result = null;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || result == null || !result.has("reservation_id")) {
                StubServer.send(exchange, 400, "text/plain", "bad open result");
                return;
            }
            results.add(result);
            StubServer.send(exchange, 201, "application/json", "{\"stored\":" + results.size() + "}");
        });
    }

    public String baseUrl() {
        return server.baseUrl();
    }

    public List<JSONObject> results() {
        return results;
    }

    public void stop() {
        server.stop();
    }
}
