package com.zenmeria.pmpmap;

import com.fensara.mapsdk.app.PMPMapFragment;

/**
 * Told when a map fragment is ready for commands.
 */
public interface PMPMapControllerObserver {
    void onMapReady(PMPMapFragment self);
}
