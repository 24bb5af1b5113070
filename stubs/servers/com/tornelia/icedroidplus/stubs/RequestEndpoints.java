/*
 * The ICS stand-in's guest service requests: each request type's form settings (the "requests" section of the
 * sample hotel, keyed by the type's name: its service, info, required fields and allowed values), the global-user
 * checks (last name and room, or access code, against the reservations) and the submitted requests. A request is
 * stored with "saved" telling whether it passed: its required fields are filled, its values are among the allowed
 * ones, its time is not before now plus the type's lead time, and its guest is a known one (or "Unknown" room).
 */
package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class RequestEndpoints {
    private RequestEndpoints() {
    }

    static void register(IcsServer ics) {
        for (Map.Entry<String, JsonElement> entry : ics.data.getAsJsonObject("requests").entrySet()) {
            JsonObject type = entry.getValue().getAsJsonObject();
            String service = type.get("service").getAsString() + "/";
            ics.route(service + "get" + entry.getKey() + "Info", r -> type.get("info"));
            ics.route(service + "Save" + entry.getKey() + "Request", r -> "<Result>" + save(ics.data, type, r.body) + "</Result>");
        }
        ics.route("WSGuestUser.asmx/getAccessLastName", r -> result(
            guest(ics.data, "lastName", value(r.json(), "lastName"), value(r.json(), "roomNo")) != null));
        ics.route("WSGuestUser.asmx/getAccess", r -> result(
            IcsServer.find(ics.data.getAsJsonArray("reservations"), "accessCode", value(r.json(), "AccessCode")) != null));
    }

    private static JsonObject result(boolean value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Result", value);
        return answer;
    }

    private static String value(JsonObject json, String member) {
        return json.has(member) && !json.get(member).isJsonNull() ? json.get(member).getAsString() : "";
    }

    /** The reservation of the room whose name member (lastName or guestName) is the name, or null. */
    private static JsonObject guest(JsonObject data, String nameMember, String name, String room) {
        for (JsonElement e : data.getAsJsonArray("reservations")) {
            JsonObject reservation = e.getAsJsonObject();
            if (reservation.get("roomNo").getAsString().equalsIgnoreCase(room)
                    && reservation.get(nameMember).getAsString().equalsIgnoreCase(name)) {
                return reservation;
            }
        }
        return null;
    }

    static boolean save(JsonObject data, JsonObject type, String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        JsonObject saved = new JsonObject();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                saved.addProperty(n.getNodeName(), n.getTextContent());
            }
        }
        boolean valid = !value(saved, "GuestName").isEmpty();
        String room = value(saved, "RoomID");
        if (!room.equals("Unknown")) {
            valid &= guest(data, "lastName", value(saved, "GuestName"), room) != null
                || guest(data, "guestName", value(saved, "GuestName"), room) != null;
        }
        for (JsonElement field : type.getAsJsonArray("required")) {
            valid &= !value(saved, field.getAsString()).isEmpty();
        }
        if (type.has("allowed")) {
            for (Map.Entry<String, JsonElement> allowed : type.getAsJsonObject("allowed").entrySet()) {
                valid &= allowed.getValue().getAsJsonArray().contains(saved.get(allowed.getKey()));
            }
        }
        if (!value(saved, "RequestDateTime").isEmpty()) {
            DateTime earliest = DateTime.now().plusMinutes(type.getAsJsonObject("info").get("LeadTime").getAsInt() - 1);
            valid &= !StoreEndpoints.REQUEST_TIME.parseDateTime(value(saved, "RequestDateTime")).isBefore(earliest);
        }
        if (!value(saved, "SmsProvider").isEmpty()) {
            valid &= IcsServer.find(data.getAsJsonArray("smsProviders"), "ProviderId", value(saved, "SmsProvider")) != null;
        }
        saved.addProperty("saved", valid);
        type.getAsJsonArray("submitted").add(saved);
        return valid;
    }
}
