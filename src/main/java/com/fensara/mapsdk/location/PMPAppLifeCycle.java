package com.fensara.mapsdk.location;

/**
 * Activity lifecycle steps that PMPApplication counts to tell background from foreground.
 */
public interface PMPAppLifeCycle {
    void onCreate();

    void onResume();

    void onPause();
}
