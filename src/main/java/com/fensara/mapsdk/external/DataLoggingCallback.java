package com.fensara.mapsdk.external;

import java.util.HashMap;

/**
 * Implemented by the SDK client to receive logged user actions as an event name plus a data map.
 */
public interface DataLoggingCallback {
    /**
     * User action logging, call back the user action to SDK client
     *
     * @param pEvent    user action
     * @param pDataDict user data bundle
     */
    void onDataLogging(String pEvent, HashMap<String, Object> pDataDict);
}
