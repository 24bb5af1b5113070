/*
 * Turns a JSON array into the day's events. Each event needs its company and start time, and its
 * function and location may be absent.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One event of the day: its company, start time (hour, minute, AM/PM), function and location. */
public class EventInfo {
    public String company;
    public String startHour;
    public String startMinute;
    public String startAMPM;
    public String eventFunction;
    public String eventLocation;

    public static List<EventInfo> parseJsonList(JSONArray array) throws JSONException {
        List<EventInfo> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            EventInfo event = new EventInfo();
            // These four members are required. Any of them missing makes the whole list throw, so
            // one bad event loses them all.
            event.company = o.getString("company");
            event.startHour = o.getString("startHour");
            event.startMinute = o.getString("startMinute");
            event.startAMPM = o.getString("startAMPM");
            // Function and location become "" when missing.
            event.eventFunction = o.optString("eventFunction");
            event.eventLocation = o.optString("eventLocation");
            events.add(event);
        }
        return events;
    }
}
