/*
 * Turns the JSON of a Directions answer into Route objects, one per entry of "routes", each filled
 * from its first leg and that leg's steps in order. A missing "routes" gives an empty list. Any
 * other missing required part, or text that is not JSON, is logged and makes the whole parse
 * return null.
 */
package com.tornelia.icedroidplus.core.global.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An answer of the Google Directions web service: its routes, each read from its first leg (the app asks for no
 * waypoints).
 */
public class GoogleDirections {

    public static class Route {
        public String startAddress;
        public String endAddress;
        public String distance;
        public String duration;
        /** The destination's display name, set by the screen that shows the route. */
        public String destination;
        public double startLat, startLng, endLat, endLng;
        /**
         * Filled in the order of the leg's steps; empty when the leg has none.
         */
        public List<GoogleDirectionsRouteStep> steps = new ArrayList<>();
    }

    public List<Route> routes = new ArrayList<>();

    /** The routes of the answer; null when it cannot be read. */
    public static GoogleDirections parseJson(String json) {
        try {
            GoogleDirections directions = new GoogleDirections();
            // optJSONArray gives null instead of failing when "routes" is absent, and the loop
            // guard then yields an answer with no routes.
            JSONArray routes = new JSONObject(json).optJSONArray("routes");
            for (int i = 0; routes != null && i < routes.length(); i++) {
                // Only legs[0] is read; an empty or missing "legs" throws and fails the whole
                // parse.
                JSONObject leg = routes.getJSONObject(i).getJSONArray("legs").getJSONObject(0);
                Route route = new Route();
                // optString fills "" for a missing address, while distance, duration and
                // coordinates use getters that throw when absent.
                route.startAddress = leg.optString("start_address");
                route.endAddress = leg.optString("end_address");
                route.distance = leg.getJSONObject("distance").optString("text");
                route.duration = leg.getJSONObject("duration").optString("text");
                route.startLat = leg.getJSONObject("start_location").getDouble("lat");
                route.startLng = leg.getJSONObject("start_location").getDouble("lng");
                route.endLat = leg.getJSONObject("end_location").getDouble("lat");
                route.endLng = leg.getJSONObject("end_location").getDouble("lng");
                JSONArray steps = leg.getJSONArray("steps");
                for (int s = 0; s < steps.length(); s++) {
                    JSONObject o = steps.getJSONObject(s);
                    GoogleDirectionsRouteStep step = new GoogleDirectionsRouteStep();
                    step.instructions = o.optString("html_instructions");
                    step.distance = o.getJSONObject("distance").optString("text");
                    step.duration = o.getJSONObject("duration").optString("text");
                    // Kept as the encoded text; nothing here decodes it.
                    step.polyline = o.getJSONObject("polyline").optString("points");
                    route.steps.add(step);
                }
                directions.routes.add(route);
            }
            return directions;
        } catch (JSONException e) {
            IceLogger.e("GoogleDirections", "Bad directions", e);
            return null;
        }
    }
}
