package com.tornelia.icedroidplus.core.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room's controls as the room-controls gateway sends them in its "configUpdate" event: the room number and the
 * pages (views) of controls. It holds no Context, as the activity keeps it across configuration changes.
 */
public class RoomControlsConfiguration {
    public String roomNumber;
    public List<RoomControlsView> views = new ArrayList<RoomControlsView>();

    /** One page of the grid. */
    public static class RoomControlsView {
        public String name;
        public int id;
        public List<RoomControlsControl> controls = new ArrayList<RoomControlsControl>();
    }

    /**
     * Every required key throws, and nothing partial is returned. Only the view name is optional
     * ("" when missing).
     */
    public static RoomControlsConfiguration parseJsonObject(Context context, JSONObject json) throws JSONException {
        RoomControlsConfiguration configuration = new RoomControlsConfiguration();
        configuration.roomNumber = json.getString("roomNumber");
        JSONArray views = json.getJSONArray("views");
        for (int i = 0; i < views.length(); i++) {
            JSONObject item = views.getJSONObject(i);
            RoomControlsView view = new RoomControlsView();
            // getInt also accepts a numeric string.
            view.id = item.getInt("id");
            view.name = item.optString("name");
            JSONArray controls = item.getJSONArray("controls");
            for (int j = 0; j < controls.length(); j++) {
                view.controls.add(RoomControlsControl.parseJsonObject(controls.getJSONObject(j)));
            }
            // Pages keep the order of the "views" array.
            configuration.views.add(view);
        }
        return configuration;
    }
}
