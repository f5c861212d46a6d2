/*
 * Wraps the system LocationManager in one process-wide instance. startLocationUpdates first
 * computes the venue map's corners for GPSPositioningManager from the loaded server response, then
 * requests GPS and network fixes on the main looper. The updating flag pairs start with stop:
 * repeated starts do nothing until stopLocationUpdates removes the listener. The static checks
 * stand alone and need no instance.
 */
package com.zenmeria.pmpmap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.fensara.mapsdk.app.PMPCheckPermissionActivity;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.location.GPSPositioningManager;

/**
 * Location permission and location-service checks, and GPS updates: each fix goes to
 * GPSPositioningManager (which hands it to CoreEngine as map pixels) and to the listener set here.
 */
public class LocationServiceHelper {
    /**
     * Minimum milliseconds between fixes. The minimum distance passed beside it is 0, so any
     * movement qualifies.
     */
    private static final long MIN_TIME_MS = 1000;
    /**
     * Metres per degree of latitude. A degree of longitude is scaled down from this by
     * cos(latitude).
     */
    private static final double METRES_PER_DEGREE = 111320;

    private static LocationServiceHelper instance;
    private final LocationManager locationManager;
    /**
     * Optional. While it is null, fixes reach only GPSPositioningManager.
     */
    private LocationListener locationListener;
    private boolean updating = false;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            GPSPositioningManager.shared().converToXY(location);
            if (locationListener != null)
                locationListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (locationListener != null)
                locationListener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (locationListener != null)
                locationListener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (locationListener != null)
                locationListener.onProviderDisabled(provider);
        }
    };

    private LocationServiceHelper(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized LocationServiceHelper getInstance(Context context) {
        if (instance == null)
            instance = new LocationServiceHelper(context);
        return instance;
    }

    public static boolean hasLocationPermission(Context context) {
        // Only fine location counts, so a coarse-only grant returns false.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether location services are on at all (any provider). */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return false;
        // From API 28 the system-wide location switch is asked directly. Below that, either the
        // GPS or the network provider being enabled counts as on.
        if (Build.VERSION.SDK_INT >= 28)
            return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Whether the GPS provider is on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Asks for the location permission through PMPCheckPermissionActivity when it is missing. */
    public static void checkLocationServices(Activity activity) {
        // Checks only the permission; whether location services are switched on is not looked at.
        if (activity != null && !hasLocationPermission(activity))
            activity.startActivity(new Intent(activity, PMPCheckPermissionActivity.class));
    }

    public void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    public void startLocationUpdates(Activity activity) {
        // Without permission it returns with updating still false, so a later call can try again.
        if (updating || locationManager == null || !hasLocationPermission(activity))
            return;
        updating = true;
        setUpMapCorners();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Providers the device lacks are skipped. Passing the main looper delivers every
            // callback on the main thread.
            if (locationManager.getProvider(provider) != null)
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, gpsListener, Looper.getMainLooper());
        }
    }

    /**
     * Gives GPSPositioningManager the first map's corners once the venue has loaded: map_lat and
     * map_lng are taken as the map's centre and map_scale as map units a metre, and the corners are
     * turned by -map_direction, the turn that setUp undoes.
     */
    private static void setUpMapCorners() {
        ResponseData data = PMPServerManager.getShared(null).getServerResponse();
        // A scale of 0 or less would divide by zero below, so the corners are left unset then.
        if (data == null || data.getMaps() == null || data.getMaps().isEmpty() || data.getMapScale() <= 0)
            return;
        Maps map = data.getMaps().get(0);
        // Half the map's height and width in degrees, at 111320 metres a degree of latitude
        double halfLat = map.getHeight() / 2 / data.getMapScale() / METRES_PER_DEGREE;
        double halfLng = map.getWidth() / 2 / data.getMapScale() / (METRES_PER_DEGREE * Math.cos(Math.toRadians(data.getMapLat())));
        double angle = Math.toRadians(data.getMapDirection());
        GPSPositioningManager.LatLngHolder[] corners = new GPSPositioningManager.LatLngHolder[4];
        for (int i = 0; i < 4; i++) {
            // Before turning, i = 0 is north-west, 1 north-east, 2 south-west and 3 south-east,
            // matching setUp's argument order.
            double dLat = i < 2 ? halfLat : -halfLat;
            double dLng = i % 2 == 0 ? -halfLng : halfLng;
            // At angle 0 these reduce to the plain offsets. At 90° corner 0, (+halfLat, -halfLng),
            // lands at (mapLat - halfLng, mapLng - halfLat).
            corners[i] = new GPSPositioningManager.LatLngHolder(data.getMapLat() + dLat * Math.cos(angle) + dLng * Math.sin(angle),
                    data.getMapLng() - dLat * Math.sin(angle) + dLng * Math.cos(angle));
        }
        // The width and height are truncated to int.
        GPSPositioningManager.shared().setUp(corners[0], corners[1], corners[2], corners[3], (int) map.getWidth(), (int) map.getHeight());
    }

    public void stopLocationUpdates() {
        if (!updating)
            return;
        updating = false;
        // One call stops both providers, because the same gpsListener was registered with each.
        locationManager.removeUpdates(gpsListener);
    }
}
