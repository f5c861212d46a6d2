/*
 * Callback receiving the integer id of a selected POI.
 */
package com.fensara.mapsdk.external;

public interface POISelectionCallback {
    public void onClick(int pPOIId);
}
