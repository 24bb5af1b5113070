/*
 * The ICS stand-in's map and floor plans: getMapDirectionInfo (the property and its destinations, the "map" part of
 * sample-hotel.json) and getFloorPlans (the "floorPlans" part, each plan's image served from floorplans/ by a small
 * image server). Also starts the Directions stand-in (stopped with the ICS stand-in), which learns the map's places.
 */
package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;

import stub.StubServer;

final class MapEndpoints {
    private static StubServer images;

    private MapEndpoints() {
    }

    static void register(IcsServer ics) throws Exception {
        JsonObject map = ics.data.getAsJsonObject("map");
        DirectionsServer.start(map);
        ics.route("WSGuestService.asmx/getMapDirectionInfo", r -> map);
        String imageUrl = images().baseUrl() + "floorplans/";
        ics.route("WSGuestService.asmx/getFloorPlans", r -> {
            JsonArray floors = new JsonArray();
            for (JsonElement e : ics.data.getAsJsonArray("floorPlans")) {
                JsonObject floor = new JsonObject();
                floor.add("floorName", e.getAsJsonObject().get("floorName"));
                floor.addProperty("imageUrl", imageUrl + e.getAsJsonObject().get("image").getAsString());
                floors.add(floor);
            }
            return floors;
        });
    }

    /** The plan images (PNG files beside this class), served once per process. */
    private static synchronized StubServer images() throws Exception {
        if (images == null) {
            images = new StubServer(0).handle("/floorplans/", ex -> {
                String name = "com/tornelia/icedroidplus/stubs" + ex.getRequestURI().getPath();
                try (InputStream in = MapEndpoints.class.getClassLoader().getResourceAsStream(name)) {
                    if (in == null) {
                        StubServer.send(ex, 404, "text/plain", "Not found");
                        return;
                    }
                    byte[] png = in.readAllBytes();
                    ex.getResponseHeaders().set("Content-Type", "image/png");
                    ex.sendResponseHeaders(200, png.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(png);
                    }
                }
            });
        }
        return images;
    }
}
