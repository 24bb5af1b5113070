/*
 * Holds the property's name and position in one shared instance; setLocation builds a new Location
 * each call with a fixed provider name, so a Location returned earlier keeps its old coordinates.
 */
package com.tornelia.icedroidplus.core.domain;

import android.location.Location;

/**
 * The property's name and position, from the session.
 */
public class HotelInformation {
    private static final HotelInformation INSTANCE = new HotelInformation();

    public String name;
    private Location location;

    public static HotelInformation getInstance() {
        return INSTANCE;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(double latitude, double longitude) {
        location = new Location("ics");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }
}
