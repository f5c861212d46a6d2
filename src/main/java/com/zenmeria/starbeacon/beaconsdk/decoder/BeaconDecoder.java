package com.zenmeria.starbeacon.beaconsdk.decoder;

import org.altbeacon.beacon.Beacon;

import java.util.Collection;

/**
 * Turns ranged beacons into decoded beacons and reports them to a listener.
 */
public interface BeaconDecoder {
    boolean isVaildBeacon(Beacon beacon);

    void decodeBeacons(Collection<Beacon> beacons, BeaconDecodeResultListener listener);
}
