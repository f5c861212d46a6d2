package com.fensara.mapsdk.external;

import com.zenmeria.pmpmap.datamodel.MapState;

/**
 * Asks the host to show its own detail page for a POI, given by external id, with the map state
 * to come back to.
 */
public interface LaunchDetailCallback {
    void onLaunchDetailClicked(String externalId, MapState state);
}
