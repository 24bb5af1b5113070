/*
 * Turns the map-direction JSON into a record that can travel in a Parcel. parseJson fills it with
 * defaults for missing keys. getFullAddress formats the address for display, and
 * findDirectionItemInfoFromMarker maps a tapped marker back to its destination. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The property's place on the map (name, address, coordinates "(lat, lng)") and its destinations, from ICS
 * getMapDirectionInfo. optimizeForChina asks for the static web map instead of the Google map.
 */
public class MapDirectionInfo implements Parcelable {
    public boolean optimizeForChina;
    public String locationName;
    public String address;
    public String city;
    public String zip;
    public String coordinates;
    public String coordinatesGCJ02;
    /**
     * Created with the object so that parseJson and the Parcel constructor can add to it directly;
     * a missing or unreadable array leaves it empty rather than null.
     */
    public List<DirectionItemInfo> directionItems = new ArrayList<>();

    public MapDirectionInfo() {
    }

    /** The info of the service's JSON; an unreadable answer gives an info without destinations. */
    public static MapDirectionInfo parseJson(String json) {
        // Created before the try so that a failure midway still returns the fields already read;
        // for example, a malformed third destination leaves the first two in the list.
        MapDirectionInfo info = new MapDirectionInfo();
        try {
            JSONObject o = new JSONObject(json);
            info.optimizeForChina = o.optBoolean("optimizeForChina");
            // Name and address fall back to "", but city, zip and both coordinate strings fall
            // back to null, so callers must check those for null.
            info.locationName = o.optString("locationName", "");
            info.address = o.optString("address", "");
            info.city = o.optString("city", null);
            info.zip = o.optString("zip", null);
            info.coordinates = o.optString("coordinates", null);
            info.coordinatesGCJ02 = o.optString("coordinatesGCJ02", null);
            JSONArray items = o.optJSONArray("directionItems");
            // The null test in the loop condition makes a missing directionItems key act like an
            // empty array.
            for (int i = 0; items != null && i < items.length(); i++) {
                info.directionItems.add(DirectionItemInfo.parseJson(items.getJSONObject(i)));
            }
        } catch (JSONException e) {
            IceLogger.e("MapDirectionInfo", "Bad map info", e);
        }
        return info;
    }

    /** Address, city and zip joined with ", ", leaving out the empty ones. */
    public String getFullAddress() {
        // For example, address "1 Main St", city "Springfield" and an empty zip give "1 Main St,
        // Springfield"; with an empty address, the city comes out without a leading separator
        // because the builder is still empty.
        StringBuilder full = new StringBuilder(address == null ? "" : address);
        for (String part : new String[]{city, zip}) {
            if (!Utility.isStringNullOrEmpty(part)) {
                full.append(full.length() > 0 ? ", " : "").append(part);
            }
        }
        return full.toString();
    }

    /** The destination whose marker has this title and snippet (its name and address), or null. */
    public DirectionItemInfo findDirectionItemInfoFromMarker(String title, String snippet) {
        for (DirectionItemInfo item : directionItems) {
            // The title must equal directionTo exactly, while a null snippet matches any address;
            // with duplicate names, the first item in list order wins.
            if (item.directionTo != null && item.directionTo.equals(title)
                    && (snippet == null || snippet.equals(item.directionLocation))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reads in the same order writeToParcel writes, filling the list the field initializer
     * created; reordering either side corrupts every later field.
     */
    protected MapDirectionInfo(Parcel in) {
        optimizeForChina = in.readByte() != 0;
        locationName = in.readString();
        address = in.readString();
        city = in.readString();
        zip = in.readString();
        coordinates = in.readString();
        coordinatesGCJ02 = in.readString();
        in.readTypedList(directionItems, DirectionItemInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel has no boolean writer here, so the flag goes out as byte 1 or 0 and comes back as
        // "not zero".
        dest.writeByte((byte) (optimizeForChina ? 1 : 0));
        dest.writeString(locationName);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(zip);
        dest.writeString(coordinates);
        dest.writeString(coordinatesGCJ02);
        dest.writeTypedList(directionItems);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MapDirectionInfo> CREATOR = new Creator<MapDirectionInfo>() {
        @Override
        public MapDirectionInfo createFromParcel(Parcel in) {
            return new MapDirectionInfo(in);
        }

        @Override
        public MapDirectionInfo[] newArray(int size) {
            return new MapDirectionInfo[size];
        }
    };
}
