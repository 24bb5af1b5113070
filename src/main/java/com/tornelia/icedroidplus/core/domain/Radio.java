/*
 * parseJson walks the stations array once and files each station under both its genre and its
 * country, creating a group the first time its name appears. Each station points back to both
 * groups, and groups and stations keep the feed's order. A parse failure returns whatever was
 * filed before it.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The radio feed (radio/radio.json): its stations, listed both by genre and by country, in the feed's order.
 */
public class Radio {
    public static final String TAG = "Radio";

    public List<RadioGenre> genres = new ArrayList<>();
    public List<RadioCountry> countries = new ArrayList<>();

    public static Radio parseJson(String json) {
        Radio radio = new Radio();
        try {
            // A missing "stations" key, or any missing required key on a station, stops parsing at
            // that point.
            JSONArray stations = new JSONObject(json).getJSONArray("stations");
            for (int i = 0; i < stations.length(); i++) {
                JSONObject o = stations.getJSONObject(i);
                RadioStation station = new RadioStation();
                station.name = o.getString("name");
                station.url = o.getString("url");
                // For example, stations Jazz/US, Rock/UK and Jazz/UK give genres [Jazz with 2,
                // Rock with 1] and countries [US with 1, UK with 2].
                station.genre = radio.genre(o.getString("genre"));
                station.genre.stations.add(station);
                station.country = radio.country(o.getString("country"));
                station.country.stations.add(station);
            }
        } catch (JSONException e) {
            IceLogger.e(TAG, "Parsing failure", e);
        }
        return radio;
    }

    private RadioGenre genre(String name) {
        for (RadioGenre genre : genres) {
            // The search is linear and case-sensitive, so "jazz" and "Jazz" become two genres.
            if (genre.genre.equals(name))
                return genre;
        }
        RadioGenre genre = new RadioGenre();
        genre.genre = name;
        genres.add(genre);
        return genre;
    }

    private RadioCountry country(String name) {
        for (RadioCountry country : countries) {
            if (country.country.equals(name))
                return country;
        }
        RadioCountry country = new RadioCountry();
        country.country = name;
        countries.add(country);
        return country;
    }
}
