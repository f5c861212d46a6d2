/*
 * Callback handing the host the map fragment and a merchant id string.
 */
package com.fensara.mapsdk.external;

import com.fensara.mapsdk.app.PMPMapFragment;

public interface PMPSandsOpenDetailViewCallback {
    void onClicked(PMPMapFragment mapFragment,String merchantID);
}
