/*
 * Shadows that let map code run under Robolectric without Play services: a map fragment gets a map
 * with no delegate, handed over on the main looper, and that map only records markers, polylines
 * and a description of the last camera move, which tests read through mapOf.
 */
package stub.shadows;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play services, which draws the Google map and cannot run here: Robolectric shadows (listed in
 * this package's robolectric.properties) that report the services present, make a MapFragment's map ready (an
 * empty view: nothing is drawn) and take what the code asks of the map: the markers, the camera and the polylines.
 */
public final class PlayServicesStandIn {
    private PlayServicesStandIn() {
    }

    /** What the code has asked of the map of the fragment, once it is ready (else null). */
    public static ShadowGoogleMap mapOf(MapFragment fragment) {
        GoogleMap map = ((ShadowMapFragment) Shadow.extract(fragment)).map;
        return map == null ? null : Shadow.extract(map);
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Reports services available on every device, where the real check can return a
            // missing or outdated status.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(MapFragment.class)
    public static class ShadowMapFragment {
        GoogleMap map;

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            if (map == null) {
                map = ReflectionHelpers.callConstructor(GoogleMap.class, ClassParameter.from(IGoogleMapDelegate.class, null));
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(GoogleMap.class)
    public static class ShadowGoogleMap {
        public final List<MarkerOptions> markers = new ArrayList<>();
        public final List<PolylineOptions> polylines = new ArrayList<>();
        /** The last camera move, e.g. "zoom 11.0 at lat/lng: (47.6062,-122.3321)". */
        public String camera;
        public GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener;

        @Implementation
        protected void __constructor__(IGoogleMapDelegate delegate) {
        }

        @Implementation
        protected void clear() {
            markers.clear();
            polylines.clear();
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            markers.add(options);
            // Returns null where the real map returns a Marker.
            return null;
        }

        @Implementation
        protected Polyline addPolyline(PolylineOptions options) {
            polylines.add(options);
            // Null again, not a Polyline.
            return null;
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            camera = ShadowCameraUpdateFactory.MOVES.get(update);
        }

        @Implementation
        protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            onInfoWindowClickListener = listener;
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory {
        static final Map<CameraUpdate, String> MOVES = new WeakHashMap<>();

        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng at, float zoom) {
            return move("zoom " + zoom + " at " + at);
        }

        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
            // The padding is ignored.
            return move("bounds " + bounds);
        }

        private static CameraUpdate move(String description) {
            CameraUpdate update = ReflectionHelpers.callConstructor(CameraUpdate.class,
                    ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(description)));
            MOVES.put(update, description);
            return update;
        }
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor defaultMarker(float hue) {
            return new BitmapDescriptor(ObjectWrapper.wrap(hue));
        }
    }
}
