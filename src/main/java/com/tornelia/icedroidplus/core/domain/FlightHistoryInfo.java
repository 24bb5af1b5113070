/*
 * Turns a JSON array into flight status entries. Each entry needs its airline and flight number,
 * while city, time and status may be absent.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The status of one flight at an airport: airline, flight number, city, time and status. */
public class FlightHistoryInfo {
    /**
     * Created up front so the parse can set the airline name on it directly.
     */
    public AirlineInfo airlineinfo = new AirlineInfo();
    public String flightNumber;
    public String city;
    public String time;
    public String status;

    public static List<FlightHistoryInfo> parseJsonList(String json) throws JSONException {
        List<FlightHistoryInfo> flights = new ArrayList<>();
        // The text must be a top-level JSON array, or a JSONException is thrown.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            FlightHistoryInfo flight = new FlightHistoryInfo();
            // Airline and flight number are required. Any entry missing one makes the whole list
            // throw.
            flight.airlineinfo.name = o.getString("airline");
            flight.flightNumber = o.getString("flightNumber");
            flight.city = o.optString("city");
            flight.time = o.optString("time");
            flight.status = o.optString("status");
            flights.add(flight);
        }
        return flights;
    }
}
