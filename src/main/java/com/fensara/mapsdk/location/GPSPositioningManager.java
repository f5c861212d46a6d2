/*
 * Converts a GPS Location into map pixel coordinates. setUp must run first: it takes the centre of
 * the box around the four corner coordinates, reads the map direction from the server response,
 * and rotates the top-left and bottom-right corners about that centre. converToXY rotates each fix
 * the same way, scales it linearly between the rotated corners, and passes it to CoreEngine only
 * if it lands on the map. Before setUp all bounds are zero, so the scaling gives NaN or infinity
 * and the range check drops the fix.
 */
package com.fensara.mapsdk.location;

import android.location.Location;

import com.zenmeria.pmpmap.core.CoreEngine;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.external.PMPMapSDK;

public class GPSPositioningManager {
    private static GPSPositioningManager gpsPositioningManager;
    private int mapWidth;
    private int mapHeight;
    private double centerLat;
    private double centerLng;
    private double topLeftLat;
    private double topLeftLng;
    private double bottomRightLat;
    private double bottomRightLng;
    private double rotatedAngle;

    /**
     * The angle is in radians, because setUp converts it with Math.toRadians before passing it.
     */
    private double rotateLatitude(double pLatitude, double pLongitude, double pRadians, double pAnchorLatitude, double pAnchorLongitude) {
        // Standard 2D rotation about the anchor, with latitude as the first axis. Example: at π/2,
        // a point 1 unit north of the anchor ends 0 north and 1 east of it.
        return (pLatitude - pAnchorLatitude) * Math.cos(pRadians) - (pLongitude - pAnchorLongitude) * Math.sin(pRadians) + pAnchorLatitude;
    }

    private double rotateLongitude(double pLatitude, double pLongitude, double pRadians, double pAnchorLatitude, double pAnchorLongitude) {
        return (pLatitude - pAnchorLatitude) * Math.sin(pRadians) + (pLongitude - pAnchorLongitude) * Math.cos(pRadians) + pAnchorLongitude;
    }

    public static GPSPositioningManager shared() {
        if (gpsPositioningManager == null)
            gpsPositioningManager = new GPSPositioningManager();
        return gpsPositioningManager;
    }

    public void converToXY(Location location) {
        // Returns early while the configuration disables GPS positioning.
        if (!PMPMapSDK.getConfiguration().isShouldEnableGPSPositioning())
            return;
        double x;
        double y;
        // The fix uses the same angle and centre as the corners, so both are in one frame.
        double rotatedLat = rotateLatitude(location.getLatitude(), location.getLongitude(), rotatedAngle, centerLat, centerLng);
        double rotatedLng = rotateLongitude(location.getLatitude(), location.getLongitude(), rotatedAngle, centerLat, centerLng);

        // Min and max are taken because rotation can leave either corner with the larger latitude
        // or longitude.
        double lat1 = Math.min(topLeftLat, bottomRightLat);
        double lat2 = Math.max(topLeftLat, bottomRightLat);
        double lng1 = Math.min(topLeftLng, bottomRightLng);
        double lng2 = Math.max(topLeftLng, bottomRightLng);
        // Y grows downwards: the highest rotated latitude gives 1, the lowest gives mapHeight.
        // Example: mapHeight 1000 with a fix halfway gives 1000 − 0.5 × 999 = 500.5.
        y = mapHeight - ((rotatedLat - lat1) / (lat2 - lat1)) * (mapHeight - 1);
        // X runs from 0 at the smallest rotated longitude to mapWidth − 1 at the largest.
        x = ((rotatedLng - lng1) / (lng2 - lng1)) * (mapWidth - 1);
        // Fixes outside the box are dropped; the bounds include mapWidth and mapHeight themselves.
        if (x >= 0 && x <= mapWidth && y >= 0 && y <= mapHeight)
            CoreEngine.getInstance().updateGpsLocation(x, y, location.getAccuracy());
    }

    public void setUp(LatLngHolder tl, LatLngHolder tr, LatLngHolder bl, LatLngHolder br, int mapwidth, int mapheight) {
        mapWidth = mapwidth;
        mapHeight = mapheight;
        // The centre is that of the axis-aligned box around all four corners; tr and bl only
        // influence this centre.
        double south = Math.min(tl.latitude, Math.min(tr.latitude, Math.min(bl.latitude, br.latitude)));
        double west = Math.min(tl.longitude, Math.min(tr.longitude, Math.min(bl.longitude, br.longitude)));
        double north = Math.max(tl.latitude, Math.max(tr.latitude, Math.max(bl.latitude, br.latitude)));
        double east = Math.max(tl.longitude, Math.max(tr.longitude, Math.max(bl.longitude, br.longitude)));
        centerLat = south + (north - south) / 2;
        centerLng = west + (east - west) / 2;

        // getMapDirection is treated as degrees and converted to radians, so the server response
        // must already be loaded when setUp runs.
        rotatedAngle = Math.toRadians(PMPServerManager.getShared().getServerResponse().getMapDirection());
        topLeftLat = rotateLatitude(tl.latitude, tl.longitude, rotatedAngle, centerLat, centerLng);
        topLeftLng = rotateLongitude(tl.latitude, tl.longitude, rotatedAngle, centerLat, centerLng);
        bottomRightLat = rotateLatitude(br.latitude, br.longitude, rotatedAngle, centerLat, centerLng);
        bottomRightLng = rotateLongitude(br.latitude, br.longitude, rotatedAngle, centerLat, centerLng);
    }

    /**
     * Mutable latitude and longitude pair used only to pass corners into setUp.
     */
    public static class LatLngHolder {
        public double latitude;
        public double longitude;

        public LatLngHolder(double lat, double lng) {
            latitude = lat;
            longitude = lng;
        }
    }
}
