/*
 * Stand-in for the Google Directions web service (https://maps.googleapis.com/maps/api/directions/json, pointed at
 * 127.0.0.1 by stubs/tls/hosts, served on 443 while the ICS stand-in runs). A GET computes a route from the origin and the
 * destination it receives ("lat,lng", or the name or address of a place of the sample hotel's map): two legs along
 * a grid (north/south, then east/west), their distances from the coordinates, times from the travel mode's speed,
 * texts in metric or imperial units and each step's path as an encoded polyline.
 */
package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.StubServer;

public final class DirectionsServer {
    /** Metres a second of each travel mode. */
    private static final Map<String, Double> SPEEDS = Map.of("driving", 40 / 3.6, "transit", 20 / 3.6, "walking", 5 / 3.6);
    private static final Map<String, String> VERBS = Map.of("driving", "Drive", "transit", "Ride", "walking", "Walk");

    /** A known place: its name, address and coordinates. */
    private record Place(String name, String address, double lat, double lng) {
    }

    private static final List<Place> PLACES = new CopyOnWriteArrayList<>();
    private static StubServer server;

    private DirectionsServer() {
    }

    /** Learns the places of the map data and serves the directions host, unless it already does. */
    static synchronized void start(JsonObject map) {
        PLACES.clear();
        String hotelAddress = String.join(", ", map.get("address").getAsString(), map.get("city").getAsString(), map.get("zip").getAsString());
        learn(map.get("locationName").getAsString(), hotelAddress, map.get("coordinates"));
        for (JsonElement e : map.getAsJsonArray("directionItems")) {
            JsonObject item = e.getAsJsonObject();
            learn(item.get("directionTo").getAsString(), item.get("directionLocation").getAsString(), item.get("coordinates"));
        }
        // 443 is the machine's: another process may hold it for a while
        for (int tries = 0; server == null; tries++) {
            try {
                server = StubServer.fixedHosts().handle("/maps/api/directions/json", DirectionsServer::serve);
            } catch (Exception e) {
                if (tries == 60) {
                    System.err.println("directions stand-in: port 443 not available: " + e);
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    /** Frees port 443 for the next stand-in. */
    static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static void learn(String name, String address, JsonElement coordinates) {
        double[] at = coordinates == null ? null : coordinates(coordinates.getAsString());
        if (at != null) {
            PLACES.add(new Place(name, address, at[0], at[1]));
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "The Directions service is a GET service");
            return;
        }
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        StubServer.send(ex, 200, "application/json; charset=UTF-8", answer(q).toString());
    }

    private static JsonObject answer(Map<String, String> q) {
        JsonObject answer = new JsonObject();
        answer.add("routes", new JsonArray());
        // Only key, mode, origin, destination and units are read. Other parameters that the Google
        // service honours, such as waypoints, avoid or alternatives, are ignored.
        String mode = q.getOrDefault("mode", "driving");
        if (q.getOrDefault("key", "").isEmpty()) {
            answer.addProperty("status", "REQUEST_DENIED");
            return answer;
        }
        // The Google service also accepts mode "bicycling", but here it gives INVALID_REQUEST,
        // because only driving, transit and walking have a speed in SPEEDS.
        if (!SPEEDS.containsKey(mode) || !q.containsKey("origin") || !q.containsKey("destination")) {
            answer.addProperty("status", "INVALID_REQUEST");
            return answer;
        }
        Place from = resolve(q.get("origin"));
        Place to = resolve(q.get("destination"));
        // An address that is neither coordinates nor a prefix of a known place's name or address
        // gives NOT_FOUND here, even where the Google service would find it.
        if (from == null || to == null) {
            answer.addProperty("status", "NOT_FOUND");
            return answer;
        }
        // With no units parameter the answer is metric, whereas the Google service defaults to the
        // units of the origin's country or region.
        boolean metric = !"imperial".equals(q.get("units"));
        double speed = SPEEDS.get(mode);
        double[][] corners = {{from.lat, from.lng}, {to.lat, from.lng}, {to.lat, to.lng}};
        String[] headings = {to.lat >= from.lat ? "north" : "south", to.lng >= from.lng ? "east" : "west"};
        JsonArray steps = new JsonArray();
        double total = 0;
        for (int i = 0; i < 2; i++) {
            double metres = metres(corners[i], corners[i + 1]);
            if (metres < 1 && !(i == 1 && steps.isEmpty())) {
                continue;
            }
            total += metres;
            JsonObject step = new JsonObject();
            step.addProperty("html_instructions", VERBS.get(mode) + " <b>" + headings[i] + "</b>"
                    + (i == 1 ? " to <b>" + to.name + "</b>" : ""));
            step.add("distance", text(distance(metres, metric), metres));
            step.add("duration", text(duration(metres / speed), metres / speed));
            step.add("start_location", location(corners[i][0], corners[i][1]));
            step.add("end_location", location(corners[i + 1][0], corners[i + 1][1]));
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encode(corners[i], corners[i + 1]));
            step.add("polyline", polyline);
            step.addProperty("travel_mode", mode.toUpperCase(Locale.ROOT));
            steps.add(step);
        }
        JsonObject leg = new JsonObject();
        leg.add("distance", text(distance(total, metric), total));
        leg.add("duration", text(duration(total / speed), total / speed));
        leg.addProperty("start_address", from.address);
        leg.addProperty("end_address", to.address);
        leg.add("start_location", location(from.lat, from.lng));
        leg.add("end_location", location(to.lat, to.lng));
        leg.add("steps", steps);
        JsonObject route = new JsonObject();
        route.add("legs", new JsonArray());
        route.getAsJsonArray("legs").add(leg);
        JsonObject overview = new JsonObject();
        overview.addProperty("points", encode(corners));
        route.add("overview_polyline", overview);
        answer.getAsJsonArray("routes").add(route);
        answer.addProperty("status", "OK");
        return answer;
    }

    /** "lat,lng" as given (named after the known place there, if any), or the known place the text names. */
    private static Place resolve(String text) {
        double[] at = coordinates(text);
        if (at != null) {
            for (Place p : PLACES) {
                if (metres(at, new double[]{p.lat, p.lng}) < 100) {
                    return p;
                }
            }
            String where = String.format(Locale.ROOT, "%.5f,%.5f", at[0], at[1]);
            return new Place(where, where, at[0], at[1]);
        }
        String wanted = normal(text);
        for (Place p : PLACES) {
            if (wanted.length() >= 3 && (normal(p.name).startsWith(wanted) || normal(p.address).startsWith(wanted))) {
                return p;
            }
        }
        return null;
    }

    private static String normal(String text) {
        return text.toLowerCase(Locale.ROOT).replace(",", " ").trim().replaceAll("\\s+", " ");
    }

    private static double[] coordinates(String text) {
        String[] parts = text.replaceAll("[()\\s]", "").split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The great-circle distance. */
    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String distance(double metres, boolean metric) {
        if (metric) {
            return metres < 1000 ? Math.round(metres / 10) * 10 + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000);
        }
        double miles = metres / 1609.344;
        return miles < 0.1 ? Math.round(metres * 3.28084 / 10) * 10 + " ft" : String.format(Locale.ROOT, "%.1f mi", miles);
    }

    private static String duration(double seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60));
        String mins = minutes % 60 + (minutes % 60 == 1 ? " min" : " mins");
        return minutes < 60 ? mins : minutes / 60 + (minutes / 60 == 1 ? " hour " : " hours ") + mins;
    }

    private static JsonObject text(String text, double value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", Math.round(value));
        return o;
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    /** The points as an encoded polyline: each value the difference to the previous one, in 1e-5 degrees. */
    private static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
