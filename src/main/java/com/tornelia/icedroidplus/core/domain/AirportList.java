/*
 * Turns a JSON object holding an "airportInfoList" array into a list of airports, keeping each
 * one's code and name in order.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The airports of the flight information. */
public class AirportList {
    public List<AirportInfo> airportInfoList = new ArrayList<>();

    public static AirportList parseJson(String json) throws JSONException {
        AirportList list = new AirportList();
        // Throws JSONException when the text is not an object or has no such array. An empty array
        // gives an empty list.
        JSONArray array = new JSONObject(json).getJSONArray("airportInfoList");
        for (int i = 0; i < array.length(); i++) {
            AirportInfo airport = new AirportInfo();
            // Both members are required. An airport missing either one makes the whole parse
            // throw.
            airport.airportCode = array.getJSONObject(i).getString("airportCode");
            airport.name = array.getJSONObject(i).getString("name");
            list.airportInfoList.add(airport);
        }
        return list;
    }
}
