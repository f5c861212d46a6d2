/*
 * Callback handing the host the Result of a clicked message view.
 */
package com.fensara.mapsdk.external;

import com.fensara.mapsdk.cms.model.sands.Result;

public interface OnMessageViewClickedCallback {
    void pushMessageClicked(Result pMessage);
}
