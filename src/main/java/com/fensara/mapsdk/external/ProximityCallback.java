package com.fensara.mapsdk.external;

/**
 * Zone enter and exit events. Only entry carries a position and the sound-effect flag.
 */
public interface ProximityCallback {

    /**
     * callback triggered when entered a zone.
     *
     * @param shouldPlayFX To indicate if the sound effect should be played
     */
    public void onProximityEnterRegion(int zoneId, double x, double y, boolean shouldPlayFX);

    /**
     * callback triggered when exited a zone.
     */
    public void onProximityExitRegion(int zoneId);
}
