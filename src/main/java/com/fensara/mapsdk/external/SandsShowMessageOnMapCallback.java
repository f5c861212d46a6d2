/*
 * Callback handing the host one Result to show on the map.
 */
package com.fensara.mapsdk.external;

import com.fensara.mapsdk.cms.model.sands.Result;

public interface SandsShowMessageOnMapCallback {
    void pushMessage(Result result);
}
