package com.fensara.mapsdk.beacon;

import org.altbeacon.beacon.Beacon;

import java.util.List;

/**
 * Receives what a BeaconScanner finds: ranged beacons each cycle, push-zone enter/exit by decoded
 * UID, and errors.
 */
public interface BeaconListener {
    void didError(BeaconError beaconError);

    /**
     * A push beacon came into range: its decoded UID (the CMS major_no), minor, rssi and distance
     * in metres.
     */
    void didProximityEnterRegion(int uid, int minor, double rssi, double distance);

    /** The push beacon with this decoded UID has not been heard for the region exit period. */
    void didProximityExitRegion(int uid);

    void didRangeBeacons(List<Beacon> beacons);
}
