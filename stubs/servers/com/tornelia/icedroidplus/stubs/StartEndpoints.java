/*
 * The ICS stand-in's endpoints of the app's start: remote settings, device version check, session,
 * texts and push registration. A session belongs to the guest of the reservation handed in, or, for an
 * in-room device ("inRoomDevices": device id to room), to the guest of its room's reservation.
 */
package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class StartEndpoints {
    private StartEndpoints() {
    }

    static void register(IcsServer ics) {
        JsonObject data = ics.data;
        ics.route("settings.json", r -> {
            JsonObject settings = data.getAsJsonObject("settings").deepCopy();
            settings.addProperty("icsUrl", ics.url());
            settings.addProperty("feedsUrl", ics.url() + "feeds/");
            return settings;
        });
        ics.route("IceService.asmx/CheckDeviceVersion", r -> {
            boolean valid = compareVersions(r.json().get("version").getAsString(), data.get("minimumVersion").getAsString()) >= 0;
            JsonObject answer = new JsonObject();
            answer.addProperty("valid", valid);
            answer.addProperty("message", valid ? "" : data.get("versionMessage").getAsString());
            return answer;
        });
        ics.route("IceService.asmx/StartSession", r -> {
            JsonObject request = r.json();
            String device = request.get("device").getAsString();
            JsonObject session = new JsonObject();
            JsonObject reservation = null;
            if (request.has("reservationNumber") && !request.get("reservationNumber").isJsonNull()) {
                reservation = IcsServer.find(data.getAsJsonArray("reservations"), "number",
                    request.get("reservationNumber").getAsString());
                if (reservation == null || !reservation.get("lastName").getAsString()
                        .equalsIgnoreCase(request.get("lastName").getAsString())) {
                    session.addProperty("Success", false);
                    session.addProperty("Message", "No such reservation");
                    return session;
                }
            } else if (data.getAsJsonObject("inRoomDevices").has(device)) {
                // an in-room device's session is the guest's of the room it is installed in
                reservation = IcsServer.find(data.getAsJsonArray("reservations"), "roomNo",
                    data.getAsJsonObject("inRoomDevices").get(device).getAsString());
            }
            if (reservation != null) {
                session.addProperty("guestUserId", reservation.get("number").getAsString());
                session.addProperty("guestName", reservation.get("guestName").getAsString());
                session.addProperty("roomNo", reservation.get("roomNo").getAsString());
                session.addProperty("checkOutDate", reservation.get("checkOutDate").getAsString());
                session.addProperty("premiumAllowed", reservation.get("premium").getAsBoolean());
            } else {
                session.addProperty("guestUserId", "device-" + device);
            }
            session.add("hotel", data.get("hotel"));
            session.add("languages", data.get("languages"));
            data.getAsJsonObject("sessions").addProperty(device, session.get("guestUserId").getAsString());
            return session;
        });
        ics.route("IceService.asmx/getDescriptions", r -> {
            JsonObject descriptions = data.getAsJsonObject("descriptions");
            String languageId = r.json().has("languageId") ? r.json().get("languageId").getAsString() : "";
            return descriptions.has(languageId) ? descriptions.get(languageId) : descriptions.get("1");
        });
        ics.route("IceService.asmx/RegisterDevice", r -> {
            JsonObject request = r.json();
            data.getAsJsonObject("pushTokens").addProperty(request.get("device").getAsString(), request.get("token").getAsString());
            JsonObject answer = new JsonObject();
            answer.addProperty("Success", true);
            return answer;
        });
    }

    /** Compares dotted version numbers part by part. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
