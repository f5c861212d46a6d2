package com.fensara.mapsdk.external;

import com.zenmeria.pmpmap.datamodel.MapState;

/**
 * Reports promotion taps and zone enter or exit detections. Both give the zone by id and name, but
 * only taps carry the map state, and only detections carry the message.
 */
public interface PromotionCallback {
    /**
     * trigger when user click the promotion ad
     *
     * @param zoneId   - the id of the zone user click the promotion ad.
     * @param zoneName - the name of the zone user click the promotion ad.
     * @param state    - the current map state.
     */
    void onPromotionClicked(int zoneId, String zoneName, MapState state);

    /**
     * trigger when user detected the promotion ad.
     *
     * @param zoneId    - the id of the zone user click the promotion ad.
     * @param zoneName  - the name of the zone user click the promotion ad.
     * @param isEntered - "boolean" indicate user enter as true and exit as false.
     * @param msg       - the message of the Proximity Ad.
     */
    void onPromotionDetected(int zoneId, String zoneName, boolean isEntered,
                             ProximityMessage msg);
}
