package com.fensara.mapsdk.location;

/**
 * Told when the app goes to the background or comes back to the foreground.
 */
public interface PMPBackgroundDetectionNotifier {
    void onDidEnterBackground();

    void onDidEnterForeground();
}
