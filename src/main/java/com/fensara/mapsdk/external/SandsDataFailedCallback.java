package com.fensara.mapsdk.external;

/**
 * Signalled with no arguments when the SDK's start could not load the CMS data: the server could
 * not be reached and there was no cached copy.
 */
public interface SandsDataFailedCallback {
    void onSandsDataFailed();
}
