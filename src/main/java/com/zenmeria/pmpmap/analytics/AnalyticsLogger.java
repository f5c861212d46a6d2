package com.zenmeria.pmpmap.analytics;

import com.fensara.mapsdk.external.DataLoggingCallback;
import com.fensara.mapsdk.external.PMPMapSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's analytics events to the host through PMPMapSDK's DataLoggingCallback; events are
 * dropped while none is set.
 */
public class AnalyticsLogger {
    private static final AnalyticsLogger instance = new AnalyticsLogger();

    public static AnalyticsLogger getInstance() {
        return instance;
    }

    public void logEvent(String event) {
        logEvent(event, new HashMap<String, Object>());
    }

    public void logEvent(String event, Map<String, Object> params) {
        DataLoggingCallback callback = PMPMapSDK.getOnDataLoggingCallback();
        if (callback != null)
            callback.onDataLogging(event, params != null ? new HashMap<>(params) : new HashMap<String, Object>());
    }
}
