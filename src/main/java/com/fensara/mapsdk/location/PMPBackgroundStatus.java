package com.fensara.mapsdk.location;

/**
 * Whether the app has an activity in the foreground, as PMPApplication counts it.
 */
public enum PMPBackgroundStatus {
    Background,
    Foreground
}
