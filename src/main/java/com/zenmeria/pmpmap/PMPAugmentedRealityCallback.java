package com.zenmeria.pmpmap;

/**
 * Events of the map engine's AR scene; PMPMapController delivers each to its AR listeners on the
 * main thread.
 */
public interface PMPAugmentedRealityCallback {
    void onRequestShowFlightDetails(String flightId, String flightNumber);

    void onReturnToRoute();

    void onAwayFromRoute();
}
