/*
 * No-argument callback the host implements to be told data is ready.
 */
package com.fensara.mapsdk.external;

public interface SandsDataReadyCallback {
    void onSandsDataReadyCallback();
}
