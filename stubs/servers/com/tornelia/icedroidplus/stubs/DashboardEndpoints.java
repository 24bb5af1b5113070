/*
 * The ICS stand-in's endpoints of the dashboard panels, from dashboard.json: the weather at the hotel (current and
 * the days asked for), the radio feed (feeds/radio/radio.json) with each station's stream (a short tone that it
 * makes itself), the daily events of the date asked for with their companies, the airports and the flights of an
 * airport (optionally of one airline).
 */
package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;

import stub.StubServer;

final class DashboardEndpoints {
    private DashboardEndpoints() {
    }

    static void register(IcsServer ics) throws Exception {
        JsonObject data = JsonParser.parseString(StubServer.resource("com/tornelia/icedroidplus/stubs/dashboard.json")).getAsJsonObject();
        ics.route("WSSystemFunction.asmx/getWeather", r -> weather(data.getAsJsonObject("weather"), r.json()));
        ics.route("feeds/radio/radio.json", r -> {
            JsonArray stations = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("radio")) {
                JsonObject station = e.getAsJsonObject().deepCopy();
                station.addProperty("url", ics.url() + "feeds/radio/stream/" + station.remove("id").getAsString());
                stations.add(station);
            }
            JsonObject radio = new JsonObject();
            radio.add("stations", stations);
            return radio;
        });
        for (JsonElement e : data.getAsJsonArray("radio")) {
            ics.route("feeds/radio/stream/" + e.getAsJsonObject().get("id").getAsString(), r -> tone());
        }
        ics.route("WSDailyEvents.asmx/getDailyEvents", r -> events(data, LocalDate.parse(r.json().get("date").getAsString())));
        ics.route("WSFlightStats.asmx/getAirports", r -> {
            JsonObject answer = new JsonObject();
            answer.add("airportInfoList", data.get("airports"));
            return answer;
        });
        ics.route("WSFlightStats.asmx/getFlightStatus", r -> flights(data.getAsJsonArray("flights"), r.json()));
    }

    private static JsonObject weather(JsonObject weather, JsonObject request) {
        JsonObject answer = new JsonObject();
        answer.add("CurrentT", weather.get("currentT"));
        answer.add("CurrentCondition", weather.get("currentCondition"));
        answer.add("Scale", weather.get("scale"));
        int days = request.has("days") ? request.get("days").getAsInt() : 5;
        JsonArray forecast = new JsonArray();
        for (JsonElement e : weather.getAsJsonArray("days")) {
            if (forecast.size() == days)
                break;
            JsonObject day = e.getAsJsonObject().deepCopy();
            day.add("Location", weather.get("location"));
            forecast.add(day);
        }
        answer.add("Dayweathers", forecast);
        return answer;
    }

    private static JsonObject events(JsonObject data, LocalDate date) {
        JsonArray companies = new JsonArray();
        for (JsonElement name : data.getAsJsonArray("companies")) {
            JsonObject company = new JsonObject();
            company.add("companyName", name);
            companies.add(company);
        }
        JsonArray events = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject().deepCopy();
            if (LocalDate.now().plusDays(event.remove("dayOffset").getAsInt()).equals(date))
                events.add(event);
        }
        JsonObject answer = new JsonObject();
        answer.add("companies", companies);
        answer.add("events", events);
        return answer;
    }

    private static JsonArray flights(JsonArray flights, JsonObject request) {
        String airport = request.has("airportCode") ? request.get("airportCode").getAsString() : "";
        String airline = request.has("airline") ? request.get("airline").getAsString() : "";
        JsonArray answer = new JsonArray();
        for (JsonElement e : flights) {
            JsonObject flight = e.getAsJsonObject();
            if (flight.get("airportCode").getAsString().equals(airport)
                    && (airline.isEmpty() || flight.get("airline").getAsString().equals(airline)))
                answer.add(flight);
        }
        return answer;
    }

    /** Half a second of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
    private static byte[] tone() {
        int samples = 4000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.writeBytes("data".getBytes());
        le(out, samples, 4);
        for (int i = 0; i < samples; i++)
            out.write((int) (128 + 90 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(value >> (8 * i));
    }
}
