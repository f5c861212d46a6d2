/*
 * Callback receiving floor, x, y, zone id and accuracy as integers.
 */
package com.fensara.mapsdk.external;

public interface IndoorLocationUpdateCallback {
    public void onIndoorLocationUpdate(int floorId, int x, int y, int pZoneId, int accuracy);
}
