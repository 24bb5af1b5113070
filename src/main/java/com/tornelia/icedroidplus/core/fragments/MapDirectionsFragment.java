/*
 * Shows a driving route between two ends, fetched from the Google Directions web service.
 * onCreateView fixes each end's name, address and coordinates before the layout is inflated. They
 * come from a MapDirectionInfo and DirectionItemInfo pair when both are given, else from plain
 * string arguments. loadFragment builds the request URL, using coordinates when present and a
 * cleaned address otherwise, and fetches it on a background thread. showRoute fills the header and
 * step list from the first route, or shows a no-directions message.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MapDirectionsAdapter;
import com.tornelia.icedroidplus.core.domain.DirectionItemInfo;
import com.tornelia.icedroidplus.core.domain.MapDirectionInfo;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirections;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Phone: the route from a start to an end, with its steps. The host gives the two ends as names, addresses and
 * coordinates ("lat,lng"), or as the map info (the property) and a destination item; without coordinates the
 * addresses are sent to the directions service.
 */
public class MapDirectionsFragment extends BaseIceFragment {
    /**
     * Fixed in onCreateView and read by loadFragment and showRoute.
     */
    private String originName, originAddress, originCoordinates;
    private String destinationName, destinationAddress, destinationCoordinates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        MapDirectionInfo info = args.getParcelable("info");
        DirectionItemInfo item = args.getParcelable("directionItemInfo");
        // Both parcelables are needed; with only one of them every end is read from the string
        // arguments instead.
        if (info != null && item != null) {
            originName = info.locationName;
            originAddress = info.getFullAddress();
            // Parcelable coordinates arrive as "(lat, lng)" and are reduced to "lat,lng"; the
            // string arguments are used as given.
            originCoordinates = plainCoordinates(info.coordinates);
            destinationName = item.directionTo;
            destinationAddress = item.directionLocation;
            destinationCoordinates = plainCoordinates(item.coordinates);
        } else {
            originName = args.getString("originName");
            originAddress = args.getString("originAddress");
            originCoordinates = args.getString("originCoordinates");
            destinationName = args.getString("destinationName");
            destinationAddress = args.getString("destinationAddress");
            destinationCoordinates = args.getString("destinationCoordinates");
        }
        return super.onCreateView(inflater, container, R.layout.map_directions_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.mapdirections_header).setBackground(mTheme.colorActiveBgGradient(context));
        // The API key comes from the host in the "mapsKey" argument.
        String key = getArguments().getString("mapsKey");
        // Metric when the cached distanceUnit flag is true, imperial otherwise.
        String units = IceCache.get(context, "distanceUnit", true) ? "metric" : "imperial";
        String url = "https://maps.googleapis.com/maps/api/directions/json?key=" + key
                + "&origin=" + query(originCoordinates, originAddress)
                + "&destination=" + query(destinationCoordinates, destinationAddress)
                + "&sensor=false&units=" + units + "&mode=driving";
        new Thread(() -> {
            ServiceResponse response = Utility.get(url);
            // directions is null when the call fails; parseJson may also give null, and showRoute
            // treats both alike.
            GoogleDirections directions = response.success() ? GoogleDirections.parseJson(response.mResponse) : null;
            safeRunOnUiThread(() -> showRoute(directions));
        }).start();
    }

    @Override
    protected void setIceDescriptions() {
    }

    private void showRoute(GoogleDirections directions) {
        view.findViewById(R.id.mapdirections_progress).setVisibility(View.GONE);
        // A null result and a response with no routes both end in the same message, and the route
        // views stay hidden.
        if (directions == null || directions.routes.isEmpty()) {
            IceDialog.showMessage(getActivity(), IceDescriptions.get("directions", "noDirectionsErrorText"));
            return;
        }
        // Only the first route is shown; any alternatives are ignored.
        GoogleDirections.Route route = directions.routes.get(0);
        text(R.id.mapdirections_startlocation, originName);
        // Names come from the arguments, but addresses are the ones the service resolved, which
        // may differ from what was sent.
        text(R.id.mapdirections_startaddress, route.startAddress);
        text(R.id.mapdirections_endlocation, destinationName);
        text(R.id.mapdirections_endaddress, route.endAddress);
        text(R.id.mapdirections_overview, route.distance + " - " + route.duration);
        ((ListView) view.findViewById(R.id.mapdirections_list)).setAdapter(new MapDirectionsAdapter(context, route.steps));
        // The route block is shown only once every field is filled.
        view.findViewById(R.id.mapdirections_route).setVisibility(View.VISIBLE);
    }

    /**
     * id must name a TextView in this layout, or the cast fails.
     */
    private void text(int id, String value) {
        ((TextView) view.findViewById(id)).setText(value);
    }

    /** The coordinates when given, else the address with '+' for spaces and no commas. */
    private static String query(String coordinates, String address) {
        // Coordinates win whenever present, so a given address is then not sent.
        if (!Utility.isStringNullOrEmpty(coordinates)) {
            return coordinates;
        }
        // For example " 12 Main St, Springfield" is trimmed, loses its comma and becomes
        // "12+Main+St+Springfield"; a null address gives "".
        return address == null ? "" : address.trim().replace(",", "").replace(" ", "+");
    }

    /** "(lat, lng)" as "lat,lng"; null when there are none. */
    private static String plainCoordinates(String coordinates) {
        // For example "(40.7, -74.0)" loses its parentheses and whitespace and becomes
        // "40.7,-74.0".
        return Utility.isStringNullOrEmpty(coordinates) ? null : coordinates.replaceAll("[()\\s]", "");
    }
}
