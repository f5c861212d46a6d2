package com.fensara.mapsdk.external;

/**
 * Asks the host to open a web page, e.g. a POI's site.
 */
public interface OpenBrowserCallback {
    void openBrowser(String url);
}
