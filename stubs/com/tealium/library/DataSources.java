// Stand-in for Tealium's com.tealium.library.DataSources: an instance's volatile data (kept in memory
// for the app's run) and persistent data (a SharedPreferences file).
package com.tealium.library;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataSources {
    private final Map<String, Object> volatileDataSources = new ConcurrentHashMap<>();
    private final SharedPreferences persistentDataSources;

    DataSources(SharedPreferences persistentDataSources) {
        this.persistentDataSources = persistentDataSources;
    }

    public Map<String, Object> getVolatileDataSources() {
        return volatileDataSources;
    }

    public SharedPreferences getPersistentDataSources() {
        return persistentDataSources;
    }
}
