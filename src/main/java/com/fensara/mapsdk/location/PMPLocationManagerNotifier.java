package com.fensara.mapsdk.location;

import java.util.List;

/**
 Protocol for PMPLocationManager to send event messages to its delegate object.
 */
public interface PMPLocationManagerNotifier {

    /**
     Compass heading updated callback
     Callback to tell delegate that there is new compass value

     @param degree The rotated degree of the earth
     */
    void didCompassUpdated(double degree);

    /**
     * Receives one of the PMPLocationManagerError constants. Use getValue() when a numeric code is
     * needed.
     */
    void didError(PMPLocationManagerError error);
    /**
     Indoor callback when exit region (proximity uuid)

     Callback to tell delegate when exit region (proximity uuid region)
     */
    void didIndoorExitRegion();
    /**
     Indoor callback when location has been updated

     Callback to tell delegate when new indoor location has been updated

     @param type The full location information of the indoor location
     @param location The optimum location amongst all location information
     */
    void didIndoorLocationUpdated(PMPBeaconType type, PMPLocation location);

    /**
     * Receives beacons as PMPBeacon objects. getScaleDistance() gives each range in map units and
     * getLocation() its position, which is null on a beacon whose location was never set.
     */
    void didIndoorTransmissionsUpdated(List<PMPBeacon> transmissions);
    /**
     Outdoor Dummy beacon updated callback

     Callback to tell delegate the nearby outdoor dummy beacon has been updated
     */
    void didOutdoorLocationsUpdated();
    /**
     Indoor callback when enter region (proximity uuid)

     Callback to tell delegate when enter region (proximity uuid region)

     @param major The major of the uniquely identified service provider
     @param minor The minor of the uniquely identified service provider
     @param rssi The rssi of the beacon bluetooth signal
     @param distance The distance of the beacon in metres
     */
    void didProximityEnterRegion(int major, int minor, double rssi, double distance);
    /**
     Indoor callback when exit region (proximity uuid)

     Callback to tell delegate when exit region (proximity uuid region)

     @param major The major of the uniquely identified service provider
     */
    void didProximityExitRegion(int major);
}
