/*
 * Callback passing floor, zone and advertising ids as integers to the host.
 */
package com.fensara.mapsdk.external;

public interface PMPSandsShareLocationCallback {
    void onSandsShareLocaitonCallback(int floorId,int zoneId, int adverisingId);
}
