/*
 * Single-method callback that hands the host the PMPMapFragment on menu click.
 */
package com.fensara.mapsdk.external;

import com.fensara.mapsdk.app.PMPMapFragment;

public interface ButtonOnClickCallback {
    void onMenuClicked(PMPMapFragment f);
}
