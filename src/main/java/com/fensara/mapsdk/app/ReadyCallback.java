package com.fensara.mapsdk.app;

/**
 * Told once whether beacon detection can run (Bluetooth on and location permission granted).
 */
public interface ReadyCallback {
    void onReady(boolean ready);
}
