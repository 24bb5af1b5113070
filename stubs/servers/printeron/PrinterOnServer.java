/*
 * Stand-in for the cloud print service the print dialog calls at its fixed host (www.printeron.net, pointed at
 * 127.0.0.1 by stubs/tls/hosts), on the process's shared port-443 server StubServer.fixedHosts(), with the printers
 * of printers.json; a new instance takes the paths over. The ICS stand-in starts one with it, and its close frees 443.
 * DirSearch: the printers within geoProximity km of geoLocation ("lat,lng"), nearest first, for the known client key.
 * DocApi (multipart/form-data DocProcess): a job for a known printer with a well-formed user email and a PNG document
 * is stored in "jobs". Answers are XML with returnCode 0 (done) or 1 (refused, with a message).
 */
package printeron;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.StubServer;

public class PrinterOnServer {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]+)\"");

    public final JsonObject data;

    public PrinterOnServer() throws Exception {
        data = JsonParser.parseString(StubServer.resource("printeron/printers.json")).getAsJsonObject();
        StubServer.fixedHosts().handle("/DirSearch", this::dirSearch).handle("/DocApi", this::docApi);
    }

    public JsonArray jobs() {
        return data.getAsJsonArray("jobs");
    }

    private void dirSearch(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] at = q.getOrDefault("geoLocation", "").split(",");
        if (!"DirSearch".equals(q.get("ponAPIfunc")) || !data.get("apiKey").getAsString().equals(q.get("clientSWKey")) || at.length != 2) {
            answer(ex, "DirSearchResponse", "1", "<message>refused</message>");
            return;
        }
        double radius = Double.parseDouble(q.getOrDefault("geoProximity", "0"));
        TreeMap<Double, JsonObject> near = new TreeMap<>();
        for (JsonElement e : data.getAsJsonArray("printers")) {
            JsonObject p = e.getAsJsonObject();
            double km = distance(Double.parseDouble(at[0]), Double.parseDouble(at[1]), p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
            if (km <= radius) {
                near.put(km, p);
            }
        }
        StringBuilder xml = new StringBuilder();
        near.forEach((km, p) -> xml.append("<printer><printerId>").append(p.get("printerId").getAsString()).append("</printerId><name>")
            .append(p.get("name").getAsString()).append("</name><address>").append(p.get("address").getAsString())
            .append("</address><distance>").append(String.format("%.1f", km)).append("</distance></printer>"));
        answer(ex, "DirSearchResponse", "0", xml.toString());
    }

    private void docApi(HttpExchange ex) throws IOException {
        // ISO-8859-1 keeps every byte of the document as one char.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find()) {
                parts.put(m.group(1), part.substring(head + 4, part.length() - 2));
            }
        }
        String document = parts.getOrDefault("documentURI", "");
        boolean valid = type.startsWith("multipart/form-data") && "DocProcess".equals(parts.get("docAPIfunc")) && data.get("apiKey").getAsString().equals(parts.get("clientSWKey"))
            && EMAIL.matcher(parts.getOrDefault("userEmail", "")).matches() && document.startsWith("\u0089PNG")
            && printer(parts.get("jobDestination")) != null;
        if (!valid) {
            answer(ex, "DocProcessResponse", "1", "<message>refused</message>");
            return;
        }
        JsonObject job = new JsonObject();
        job.addProperty("jobId", jobs().size() + 1);
        for (String field : new String[]{"jobDestination", "userEmail", "fileName", "mimeType"}) {
            job.addProperty(field, parts.get(field));
        }
        job.addProperty("documentBytes", document.length());
        jobs().add(job);
        answer(ex, "DocProcessResponse", "0", "<jobId>" + job.get("jobId") + "</jobId>");
    }

    private JsonObject printer(String id) {
        for (JsonElement e : data.getAsJsonArray("printers")) {
            if (e.getAsJsonObject().get("printerId").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void answer(HttpExchange ex, String root, String code, String content) throws IOException {
        StubServer.send(ex, 200, "application/xml", "<" + root + "><returnCode>" + code + "</returnCode>" + content + "</" + root + ">");
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
