package com.zenmeria.starbeacon.beaconsdk.decoder;

import com.zenmeria.starbeacon.beaconsdk.Beacon;

import java.util.Collection;

/**
 * Result of BeaconDecoder.decodeBeacons: the decoded beacons and the input beacons not decoded.
 */
public interface BeaconDecodeResultListener<T> {
    void onSuccess(Collection<Beacon> decoded, Collection<T> notDecoded);

    void onFailure(Collection<T> notDecoded);
}
