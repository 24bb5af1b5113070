package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One forecast day of the weather feed: its condition, high and low (in the feed's scale) and place.
 */
public class DayWeather {
    /**
     * Defaults to "" so a DayWeather never holds null, even before parsing.
     */
    public String weatherType = "";
    public String MaxT = "";
    public String MinT = "";
    public String Location = "";

    public static List<DayWeather> parseJson(JSONArray array) throws JSONException {
        List<DayWeather> days = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            DayWeather day = new DayWeather();
            day.weatherType = o.optString("weatherType");
            // MaxT and MinT are required and throw JSONException when missing; weatherType and
            // Location fall back to "".
            day.MaxT = o.getString("MaxT");
            day.MinT = o.getString("MinT");
            day.Location = o.optString("Location");
            days.add(day);
        }
        return days;
    }
}
