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
import com.fensara.mapsdk.location.GPSPositioningManager;

/**
 * Location permission and location-service checks, and GPS updates: each fix goes to
 * GPSPositioningManager (which hands it to CoreEngine as map pixels) and to the listener set here.
 */
public class LocationServiceHelper {
    private static final long MIN_TIME_MS = 1000;

    private static LocationServiceHelper instance;
    private final LocationManager locationManager;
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

    public static synchronized LocationServiceHelper getInstance(Context context) {
        if (instance == null)
            instance = new LocationServiceHelper(context);
        return instance;
    }

    public static boolean hasLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether location services are on at all (any provider). */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return false;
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
        if (activity != null && !hasLocationPermission(activity))
            activity.startActivity(new Intent(activity, PMPCheckPermissionActivity.class));
    }

    public void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    public void startLocationUpdates(Activity activity) {
        if (updating || locationManager == null || !hasLocationPermission(activity))
            return;
        updating = true;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getProvider(provider) != null)
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, gpsListener, Looper.getMainLooper());
        }
    }

    public void stopLocationUpdates() {
        if (!updating)
            return;
        updating = false;
        locationManager.removeUpdates(gpsListener);
    }
}
