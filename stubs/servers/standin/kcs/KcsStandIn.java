/*
 * Answers carry JSON:API's media type, but an error comes as one object with a message rather than
 * the top-level errors array that JSON:API prescribes.
 */
package standin.kcs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.assaabloy.mobilekeys.api.MobileKeys;

import stub.StubServer;

/**
 * Stand-in for the digital-key SDK's backend (KCS /v1, the digital-key service /dks/api/v1, the ticket
 * service /ticket, the folio documents and the account service's sign-in /account/oauth/token) over HTTPS on 127.0.0.1. It starts from kcs-data.json (guests with
 * their tokens, hotels, rooms with their lock types, reservations) and keeps what it is sent: app installs,
 * imported reservations, check-in/out tasks that finish after some polls, tickets (each with the hotel's work order) and keys.
 */
public final class KcsStandIn {
    private final StubServer server;
    private final String baseUrl;
    private final JsonObject data;
    private final Map<String, JsonObject> appInstalls = new LinkedHashMap<>();
    private final Map<String, JsonObject> tasks = new LinkedHashMap<>();
    private final Map<String, JsonObject> keys = new LinkedHashMap<>();
    private final List<JsonObject> tickets = new ArrayList<>();
    private final int taskPolls;
    private final int keyPolls;

    private KcsStandIn(int port, JsonObject data) throws Exception {
        this.data = data;
        this.taskPolls = data.get("task_polls").getAsInt();
        this.keyPolls = data.get("key_polls").getAsInt();
        server = new StubServer(port).handle("/", this::handle);
        baseUrl = server.baseUrl().substring(0, server.baseUrl().length() - 1);
    }

    /** Starts the stand-in with the sample data on the given port (0: any free port). */
    public static KcsStandIn start(int port) throws Exception {
        return new KcsStandIn(port, JsonParser.parseString(StubServer.resource("standin/kcs/kcs-data.json")).getAsJsonObject());
    }

    /** The SDK's base API (its clients add /v1, /dks/api/v1 and /ticket). */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop();
    }

    public synchronized int appInstallCount() {
        return appInstalls.size();
    }

    public synchronized List<JsonObject> tickets() {
        return new ArrayList<>(tickets);
    }

    // ---------------------------------------------------------------------------------------------

    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            synchronized (this) {
                body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query(exchange),
                        exchange.getRequestHeaders().getFirst("Authorization"), StubServer.body(exchange));
            }
        } catch (HttpError e) {
            status = e.status;
            body = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            body = error("Bad request: " + e);
        }
        StubServer.send(exchange, status, "application/vnd.api+json; charset=UTF-8", body == null ? "" : body.toString());
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private JsonElement route(String method, String path, Map<String, String> query, String auth, String body) {
        Matcher m;
        if (method.equals("GET") && (m = match("/folio/([^/]+)", path)) != null) {
            return folio(reservation(m.group(1)));
        }
        if (method.equals("GET") && (m = match("/v1/keys/([^/]+)/material", path)) != null) {
            return keyMaterial(m.group(1));
        }
        if (method.equals("POST") && path.equals("/account/oauth/token")) {
            return signIn(form(body));
        }
        JsonObject user = user(auth);
        if ((m = match("/dks/api/v1/(assa_abloy|dormakaba)/endpoints", path)) != null && method.equals("POST")) {
            return registerEndpoint(user, m.group(1), form(body).get("app_install_id"));
        }
        if ((m = match("/ticket/affiliates/([^/]+)/tickets", path)) != null && method.equals("POST")) {
            return createTicket(user, m.group(1), JsonParser.parseString(body).getAsJsonObject());
        }
        if (!path.startsWith("/v1/")) {
            throw new HttpError(404, "No such path " + path);
        }
        path = path.substring(3);
        if (path.equals("/me") && method.equals("GET")) {
            JsonObject attributes = new JsonObject();
            for (String field : new String[]{"first_name", "last_name", "email"}) {
                attributes.add(field, user.get(field));
            }
            return document(resource(user.get("id").getAsString(), "user", attributes));
        }
        if ((m = match("/users/([^/]+)/app_installs(?:/([^/]+))?", path)) != null) {
            return appInstall(user, method, m.group(1), m.group(2), body);
        }
        if (path.equals("/reservations/active") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonElement id : user.getAsJsonArray("reservations")) {
                JsonObject reservation = reservation(id.getAsString());
                String state = reservation.get("state").getAsString();
                if (!state.equals("checked_out") && !state.equals("archived") && !state.equals("canceled")) {
                    list.add(reservation);
                }
            }
            return reservationsDocument(list, query.get("include"));
        }
        if ((path.equals("/reservations/import") || path.equals("/reservations/loyalty_import")) && method.equals("POST")) {
            return importReservations(user, path.endsWith("loyalty_import"), JsonParser.parseString(body).getAsJsonObject(), query.get("include"));
        }
        if ((m = match("/reservations/([^/]+)", path)) != null && method.equals("GET")) {
            JsonObject reservation = ownReservation(user, m.group(1));
            return reservationsDocument(reservation, query.get("include"));
        }
        if ((m = match("/reservations/([^/]+)/async_check_(in|out)", path)) != null && method.equals("PUT")) {
            return startTask(ownReservation(user, m.group(1)), "check_" + m.group(2));
        }
        if ((m = match("/tasks/([^/]+)", path)) != null && method.equals("GET")) {
            return pollTask(m.group(1));
        }
        if ((m = match("/reservations/([^/]+)/keys(?:/([^/]+)/(activate|revoke))?", path)) != null) {
            return key(user, method, ownReservation(user, m.group(1)), m.group(2), m.group(3), query, body);
        }
        throw new HttpError(404, "No such path " + method + " /v1" + path);
    }

    /** The account service's token endpoint: an OAuth client of the data signs its guest in. */
    private JsonObject signIn(Map<String, String> form) {
        // Any grant_type, or none, is accepted as long as client_id and client_secret match, and a
        // failure gives only a message. An OAuth 2.0 token endpoint requires grant_type and
        // answers a failed client authentication with an error object whose error is
        // invalid_client.
        for (JsonElement element : data.getAsJsonArray("oauth_clients")) {
            JsonObject client = element.getAsJsonObject();
            if (client.get("client_id").getAsString().equals(form.get("client_id"))
                    && client.get("client_secret").getAsString().equals(form.get("client_secret"))) {
                JsonObject token = new JsonObject();
                token.add("access_token", find("users", client.get("user").getAsString()).get("token"));
                token.addProperty("token_type", "Bearer");
                return token;
            }
        }
        throw new HttpError(401, "Unknown OAuth client");
    }

    private JsonObject user(String auth) {
        if (auth != null && auth.startsWith("Bearer:")) {
            String token = auth.substring("Bearer:".length()).trim();
            for (JsonElement user : data.getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("token").getAsString().equals(token)) {
                    return user.getAsJsonObject();
                }
            }
        }
        throw new HttpError(401, "Unknown or missing token");
    }

    private JsonObject find(String collection, String id) {
        for (JsonElement item : data.getAsJsonArray(collection)) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        throw new HttpError(404, "No " + collection + " '" + id + "'");
    }

    private JsonObject reservation(String id) {
        return find("reservations", id);
    }

    private JsonObject ownReservation(JsonObject user, String id) {
        if (!user.getAsJsonArray("reservations").contains(new com.google.gson.JsonPrimitive(id))) {
            throw new HttpError(404, "No reservation '" + id + "' for this user");
        }
        return reservation(id);
    }

    private static JsonObject resource(String id, String type, JsonObject attributes) {
        JsonObject resource = new JsonObject();
        resource.addProperty("id", id);
        resource.addProperty("type", type);
        resource.add("attributes", attributes);
        return resource;
    }

    private static JsonObject document(JsonElement data) {
        JsonObject document = new JsonObject();
        document.add("data", data);
        return document;
    }

    private static JsonObject ref(String id, String type) {
        JsonObject ref = new JsonObject();
        ref.addProperty("id", id);
        ref.addProperty("type", type);
        return ref;
    }

    // --- reservations ---------------------------------------------------------------------------

    private JsonObject reservationResource(JsonObject r) {
        JsonObject attributes = new JsonObject();
        for (String field : new String[]{"state", "external_id", "confirmation_id", "checkin_date", "checkout_date",
                "first_name", "last_name", "middle_name", "email"}) {
            attributes.add(field, r.get(field));
        }
        JsonObject relationships = new JsonObject();
        JsonArray locations = new JsonArray();
        for (JsonElement location : r.getAsJsonArray("locations")) {
            locations.add(ref(location.getAsString(), "location"));
        }
        relationships.add("locations", document(locations));
        relationships.add("affiliate", document(ref(r.get("affiliate").getAsString(), "affiliate")));
        JsonObject meta = new JsonObject();
        meta.addProperty("folio_details_url", baseUrl + "/folio/" + r.get("id").getAsString());
        meta.addProperty("reservation_details_url", baseUrl + "/v1/reservations/" + r.get("id").getAsString());
        meta.add("can_check_in", r.get("can_check_in"));
        meta.add("can_check_out", r.get("can_check_out"));
        meta.addProperty("is_assigned", r.getAsJsonArray("locations").size() > 0);
        meta.addProperty("folio_api_enabled", true);
        JsonObject resource = resource(r.get("id").getAsString(), "reservation", attributes);
        resource.add("relationships", relationships);
        resource.add("meta", meta);
        return resource;
    }

    /** data (one reservation or a list) with the included locations and hotels the include parameter asks for. */
    private JsonObject reservationsDocument(JsonElement reservations, String include) {
        List<String> wanted = include == null || include.isEmpty() ? List.of() : List.of(include.split(","));
        JsonArray list = reservations.isJsonArray() ? reservations.getAsJsonArray() : new JsonArray();
        if (!reservations.isJsonArray()) {
            list.add(reservations);
        }
        JsonArray data = new JsonArray();
        JsonArray included = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonElement element : list) {
            JsonObject r = element.getAsJsonObject();
            data.add(reservationResource(r));
            if (wanted.contains("locations")) {
                for (JsonElement id : r.getAsJsonArray("locations")) {
                    if (!seen.contains("l" + id.getAsString())) {
                        seen.add("l" + id.getAsString());
                        JsonObject location = find("locations", id.getAsString());
                        JsonObject attributes = new JsonObject();
                        attributes.add("name", location.get("name"));
                        attributes.add("lock_type", location.get("lock_type"));
                        included.add(resource(id.getAsString(), "location", attributes));
                    }
                }
            }
            String affiliateId = r.get("affiliate").getAsString();
            if (wanted.contains("affiliate") && !seen.contains("a" + affiliateId)) {
                seen.add("a" + affiliateId);
                JsonObject affiliate = find("affiliates", affiliateId);
                JsonObject attributes = new JsonObject();
                attributes.add("name", affiliate.get("name"));
                attributes.add("city", affiliate.get("city"));
                included.add(resource(affiliateId, "affiliate", attributes));
            }
        }
        JsonObject document = document(reservations.isJsonArray() ? data : data.get(0));
        document.add("included", included);
        return document;
    }

    /** By confirmation number or loyalty number: 404 when none matches, 400 when the last name differs. */
    private JsonObject importReservations(JsonObject user, boolean loyalty, JsonObject request, String include) {
        JsonObject attributes = request.getAsJsonObject("data").getAsJsonObject("attributes");
        String number = attributes.get(loyalty ? "loyalty_number" : "import_code").getAsString().trim();
        String lastName = attributes.get("last_name").getAsString().trim();
        JsonArray matches = new JsonArray();
        boolean numberFound = false;
        for (JsonElement element : data.getAsJsonArray("reservations")) {
            JsonObject r = element.getAsJsonObject();
            JsonElement value = r.get(loyalty ? "loyalty_number" : "confirmation_id");
            if (value != null && value.getAsString().equalsIgnoreCase(number)) {
                numberFound = true;
                if (r.get("last_name").getAsString().equalsIgnoreCase(lastName)) {
                    matches.add(r);
                }
            }
        }
        if (!numberFound) {
            throw new HttpError(404, "Reservation not found");
        }
        if (matches.size() == 0) {
            throw new HttpError(400, "Last name doesn't match");
        }
        for (JsonElement r : matches) {
            if (!user.getAsJsonArray("reservations").contains(r.getAsJsonObject().get("id"))) {
                user.getAsJsonArray("reservations").add(r.getAsJsonObject().get("id"));
            }
        }
        return reservationsDocument(loyalty ? matches : matches.get(0), include);
    }

    // --- app installs ---------------------------------------------------------------------------

    private JsonElement appInstall(JsonObject user, String method, String userId, String id, String body) {
        if (!user.get("id").getAsString().equals(userId)) {
            throw new HttpError(403, "Not this user's app installs");
        }
        if (id == null && method.equals("POST")) {
            JsonObject attributes = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("attributes");
            id = UUID.randomUUID().toString();
            attributes.addProperty("user_id", userId);
            appInstalls.put(id, attributes);
            return document(resource(id, "app_install", attributes));
        }
        JsonObject appInstall = id == null ? null : appInstalls.get(id);
        if (appInstall == null || !appInstall.get("user_id").getAsString().equals(userId)) {
            throw new HttpError(404, "No app install '" + id + "'");
        }
        switch (method) {
            case "GET":
                return document(resource(id, "app_install", appInstall));
            case "PATCH":
                JsonObject update = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("attributes");
                for (Map.Entry<String, JsonElement> field : update.entrySet()) {
                    appInstall.add(field.getKey(), field.getValue());
                }
                return document(resource(id, "app_install", appInstall));
            case "DELETE":
                appInstalls.remove(id);
                final String removed = id;
                keys.values().removeIf(key -> key.get("app_install_id").getAsString().equals(removed));
                return null;
            default:
                throw new HttpError(405, method);
        }
    }

    // --- check-in / check-out tasks ---------------------------------------------------------------

    private JsonObject startTask(JsonObject reservation, String name) {
        String id = UUID.randomUUID().toString();
        JsonObject task = new JsonObject();
        task.addProperty("name", name);
        task.addProperty("reservation", reservation.get("id").getAsString());
        task.addProperty("polls", 0);
        task.addProperty("status", "PENDING");
        task.addProperty("ready", false);
        task.addProperty("successful", false);
        task.addProperty("failed", false);
        tasks.put(id, task);
        return taskDocument(id, task);
    }

    /** A task finishes on its task_polls-th poll: check-in needs can_check_in, check-out can_check_out. */
    private JsonObject pollTask(String id) {
        JsonObject task = tasks.get(id);
        if (task == null) {
            throw new HttpError(404, "No task '" + id + "'");
        }
        int polls = task.get("polls").getAsInt() + 1;
        task.addProperty("polls", polls);
        if (!task.get("ready").getAsBoolean()) {
            if (polls < taskPolls) {
                task.addProperty("status", "STARTED");
            } else {
                JsonObject reservation = reservation(task.get("reservation").getAsString());
                boolean checkIn = task.get("name").getAsString().equals("check_in");
                String state = reservation.get("state").getAsString();
                boolean ok = checkIn
                        ? reservation.get("can_check_in").getAsBoolean() && !state.equals("checked_in") && !state.equals("checked_out")
                        : reservation.get("can_check_out").getAsBoolean() && state.equals("checked_in");
                if (ok) {
                    reservation.addProperty("state", checkIn ? "checked_in" : "checked_out");
                    reservation.addProperty(checkIn ? "can_check_in" : "can_check_out", false);
                }
                task.addProperty("ready", true);
                task.addProperty("successful", ok);
                task.addProperty("failed", !ok);
                task.addProperty("status", ok ? "SUCCESS" : "FAILURE");
            }
        }
        return taskDocument(id, task);
    }

    private JsonObject taskDocument(String id, JsonObject task) {
        JsonObject attributes = new JsonObject();
        for (String field : new String[]{"name", "status", "ready", "successful", "failed"}) {
            attributes.add(field, task.get(field));
        }
        attributes.addProperty("status_url", baseUrl + "/v1/tasks/" + id);
        return document(resource(id, "task", attributes));
    }

    // --- folio and tickets ------------------------------------------------------------------------

    /** The reservation's bill: its items and their sum as the balance. */
    private JsonObject folio(JsonObject reservation) {
        JsonArray items = reservation.getAsJsonArray("folio");
        if (items == null) {
            throw new HttpError(404, "No folio");
        }
        double balance = 0;
        String currency = null;
        for (JsonElement item : items) {
            JsonObject amount = item.getAsJsonObject().getAsJsonObject("amount");
            balance += amount.get("amount").getAsDouble();
            currency = amount.get("currencyCode").getAsString();
        }
        JsonObject total = new JsonObject();
        total.addProperty("amount", Math.round(balance * 100) / 100.0);
        total.addProperty("currencyCode", currency);
        JsonObject bill = new JsonObject();
        bill.add("billItems", items);
        bill.add("currentBalance", total);
        JsonArray bills = new JsonArray();
        bills.add(bill);
        JsonObject document = new JsonObject();
        document.add("bills", bills);
        return document;
    }

    private JsonObject createTicket(JsonObject user, String affiliateId, JsonObject request) {
        String reservationId = request.get("reservation_id").getAsString();
        if (!ownReservation(user, reservationId).get("affiliate").getAsString().equals(affiliateId)) {
            throw new HttpError(400, "Reservation '" + reservationId + "' is not at hotel '" + affiliateId + "'");
        }
        JsonObject ticket = new JsonObject();
        ticket.addProperty("_id", UUID.randomUUID().toString());
        ticket.add("type", request.get("type"));
        ticket.addProperty("affiliate_id", affiliateId);
        ticket.addProperty("reservation_id", reservationId);
        ticket.add("details", request.get("details"));
        ticket.addProperty("_created", java.time.Instant.now().toString());
        ticket.add("work_order", workOrder(ticket, ownReservation(user, reservationId)));
        tickets.add(ticket);
        return ticket;
    }

    /** The hotel's work order for a new ticket: open, about the reservation's rooms, due in an hour. */
    private JsonObject workOrder(JsonObject ticket, JsonObject reservation) {
        JsonObject order = new JsonObject();
        order.addProperty("_id", UUID.randomUUID().toString());
        order.addProperty("number", tickets.size() + 1);
        order.addProperty("status", "open");
        JsonArray transitions = new JsonArray();
        transitions.add("in_progress");
        transitions.add("cancelled");
        order.add("valid_status_transitions", transitions);
        order.add("type", ticket.get("type"));
        order.add("summary", ticket.get("type"));
        order.add("affiliate_id", ticket.get("affiliate_id"));
        order.add("service_request_id", ticket.get("_id"));
        JsonArray locations = new JsonArray();
        for (JsonElement id : reservation.getAsJsonArray("locations")) {
            JsonObject location = new JsonObject();
            location.add("_id", id);
            location.add("name", find("locations", id.getAsString()).get("name"));
            locations.add(location);
        }
        order.add("locations", locations);
        order.addProperty("due_date", java.time.Instant.parse(ticket.get("_created").getAsString()).plusSeconds(3600).toString());
        order.add("_created", ticket.get("_created"));
        return order;
    }

    // --- keys and the digital-key service -----------------------------------------------------------

    private JsonObject registerEndpoint(JsonObject user, String vendor, String appInstallId) {
        JsonObject appInstall = appInstalls.get(appInstallId);
        if (appInstall == null || !appInstall.get("user_id").getAsString().equals(user.get("id").getAsString())) {
            throw new HttpError(404, "No app install '" + appInstallId + "'");
        }
        JsonObject response = new JsonObject();
        response.addProperty(vendor.equals("assa_abloy") ? "invitation_code" : "token", endpointCode(vendor, appInstallId));
        return response;
    }

    private static String endpointCode(String vendor, String appInstallId) {
        return vendor + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(appInstallId.getBytes(StandardCharsets.UTF_8));
    }

    /** Keys of an Assa Abloy room go to the vendor's key cloud, for the app install's endpoint. */
    private void issueToVendor(String keyId, JsonObject key, boolean issued) {
        if (find("locations", key.get("location").getAsString()).get("lock_type").getAsString().equals("assa_abloy_lock")) {
            MobileKeys.issueKey(endpointCode("assa_abloy", key.get("app_install_id").getAsString()), keyId, issued);
        }
    }

    public synchronized List<String> keyStates(String reservationId) {
        List<String> states = new ArrayList<>();
        for (JsonObject key : keys.values()) {
            if (key.get("reservation").getAsString().equals(reservationId)) {
                states.add(key.get("status").getAsString());
            }
        }
        return states;
    }

    /** The hotel revokes the keys of a reservation. */
    public synchronized void revokeKeys(String reservationId) {
        for (Map.Entry<String, JsonObject> entry : keys.entrySet()) {
            if (entry.getValue().get("reservation").getAsString().equals(reservationId)) {
                entry.getValue().addProperty("status", "revoked");
                issueToVendor(entry.getKey(), entry.getValue(), false);
            }
        }
    }

    /**
     * Keys of one app install: created pending, active once polled key_polls times and activated;
     * revoke marks them revoked.
     */
    private JsonElement key(JsonObject user, String method, JsonObject reservation, String keyId, String action,
                            Map<String, String> query, String body) {
        String reservationId = reservation.get("id").getAsString();
        if (keyId == null && method.equals("POST")) {
            JsonObject attributes = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("attributes");
            String appInstallId = attributes.get("app_install_id").getAsString();
            if (!appInstalls.containsKey(appInstallId)) {
                throw new HttpError(404, "No app install '" + appInstallId + "'");
            }
            String locationId = attributes.getAsJsonArray("locations").get(0).getAsJsonObject().get("id").getAsString();
            if (!reservation.getAsJsonArray("locations").contains(new com.google.gson.JsonPrimitive(locationId))) {
                throw new HttpError(400, "Location '" + locationId + "' is not the reservation's");
            }
            // Key ids are decimal: an Assa Abloy key's card number is its id and scans as the lock service code.
            keyId = String.valueOf(100_000 + keys.size());
            JsonObject key = new JsonObject();
            key.addProperty("reservation", reservationId);
            key.addProperty("location", locationId);
            key.addProperty("app_install_id", appInstallId);
            key.addProperty("status", "pending");
            key.addProperty("polls", 0);
            keys.put(keyId, key);
            issueToVendor(keyId, key, true);
            return keyDocument(keyId, key);
        }
        if (keyId == null && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonObject> entry : keys.entrySet()) {
                JsonObject key = entry.getValue();
                if (key.get("reservation").getAsString().equals(reservationId)
                        && key.get("app_install_id").getAsString().equals(query.get("app_install_id"))) {
                    list.add(keyResource(entry.getKey(), key));
                }
            }
            return document(list);
        }
        JsonObject key = keys.get(keyId);
        if (key == null || !key.get("reservation").getAsString().equals(reservationId) || !method.equals("PUT")) {
            throw new HttpError(404, "No key '" + keyId + "'");
        }
        if (action.equals("revoke")) {
            key.addProperty("status", "revoked");
            issueToVendor(keyId, key, false);
        } else if (!key.get("status").getAsString().equals("pending")) {
            throw new HttpError(409, "Key '" + keyId + "' can't be activated");
        } else {
            key.addProperty("status", "active");
        }
        return keyDocument(keyId, key);
    }

    /** Material of a pending key is ready on the key_polls-th request; before that it is 404. */
    private JsonObject keyMaterial(String keyId) {
        JsonObject key = keys.get(keyId);
        if (key == null || key.get("status").getAsString().equals("revoked")) {
            throw new HttpError(404, "No key '" + keyId + "'");
        }
        int polls = key.get("polls").getAsInt() + 1;
        key.addProperty("polls", polls);
        if (polls < keyPolls && !key.has("material")) {
            throw new HttpError(404, "Key material of '" + keyId + "' is not ready");
        }
        if (!key.has("material")) {
            JsonObject location = find("locations", key.get("location").getAsString());
            key.addProperty("material", location.get("key_material").getAsString());
        }
        JsonObject material = new JsonObject();
        material.add("key_material", key.get("material"));
        return material;
    }

    private JsonObject keyResource(String id, JsonObject key) {
        JsonObject attributes = new JsonObject();
        attributes.add("status", key.get("status"));
        attributes.addProperty("key_retrieval_url", baseUrl + "/v1/keys/" + id + "/material");
        return resource(id, "key", attributes);
    }

    private JsonObject keyDocument(String id, JsonObject key) {
        return document(keyResource(id, key));
    }

    @Override
    public String toString() {
        return "KcsStandIn " + baseUrl + " " + new Gson().toJson(appInstalls.keySet());
    }
}
