package com.fensara.mapsdk.external;

/**
 * Tells the host whether its tab bar should show while the map screen changes views.
 */
public interface TabBarVisibilityUpdateCallback {
    void updateTabBarVisibilityUpdate(boolean visible);
}
