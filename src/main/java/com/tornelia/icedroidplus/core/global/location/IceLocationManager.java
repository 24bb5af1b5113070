package com.tornelia.icedroidplus.core.global.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device's location for the jobs that need one (printers nearby): the freshest last-known fix of the enabled
 * providers, or else the next fix one of them reports. Without the location permission (asked for here) or an
 * enabled provider the listener gets null.
 */
public class IceLocationManager {

    public interface OnLocationRetrievedListener {
        /** The location, or null when none can be had; may run on any thread. */
        void locationRetrieved(Location location);
    }

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final IceLocationManager INSTANCE = new IceLocationManager();

    public static IceLocationManager getInstance() {
        return INSTANCE;
    }

    public void getLocation(Activity activity, OnLocationRetrievedListener listener) {
        // Either the fine or the coarse location permission is enough.
        if (activity.checkSelfPermission(PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
            // The answer to the request is not awaited. The listener gets null now, and a later
            // call can use the permission once it is granted.
            activity.requestPermissions(PERMISSIONS, 0);
            listener.locationRetrieved(null);
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        String enabled = null;
        for (String provider : manager.getProviders(true)) {
            // GPS is preferred for the fresh fix. Otherwise the first enabled provider is used.
            enabled = enabled == null || LocationManager.GPS_PROVIDER.equals(provider) ? provider : enabled;
            Location last = manager.getLastKnownLocation(provider);
            // The newest fix by time wins, whatever its accuracy.
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        // With no enabled provider, the listener gets null straight away.
        if (best != null || enabled == null) {
            listener.locationRetrieved(best);
            return;
        }
        // Updates arrive on the main looper. The listener removes itself on the first fix, so it
        // is told only once.
        manager.requestLocationUpdates(enabled, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                listener.locationRetrieved(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }
}
