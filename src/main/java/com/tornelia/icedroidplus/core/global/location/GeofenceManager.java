package com.tornelia.icedroidplus.core.global.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

/**
 * A geofence around the hotel. Stand-in for Google Play services' geofencing, which cannot run
 * here: it uses the platform's proximity alert, which broadcasts the action named by the cached
 * "geofenceServiceName" on entering or leaving.
 */
public class GeofenceManager {
    private static final float RADIUS_METERS = 500f;

    public void createGeofence(Context context, Location location, String name) {
        // The broadcast action can be set through the cache. The default is the package name plus
        // ".GEOFENCE".
        String action = IceCache.get(context, "geofenceServiceName", context.getPackageName() + ".GEOFENCE");
        if (location == null) {
            return;
        }
        try {
            Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtra("name", name);
            // Request code 0 with the same action and package yields one shared PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces its "name" extra. It must be mutable so the system can
            // add whether the device entered or left.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The radius is 500 m, and an expiration of -1 means the alert never expires.
            lm.addProximityAlert(location.getLatitude(), location.getLongitude(), RADIUS_METERS, -1, pending);
        } catch (RuntimeException e) {
            // Without the location permission (or a location service) the app runs without it.
            IceLogger.w("GeofenceManager", "No geofence for " + name, e);
        }
    }
}
