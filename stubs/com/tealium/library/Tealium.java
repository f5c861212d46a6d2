// Stand-in for Tealium's Android library (com.tealium.library.Tealium 5.x), which Maven Central does
// not serve: named instances, each with its data sources, recording every tracked event or view as
// the dispatch the library would send (its data merged with the persistent and volatile data).
package com.tealium.library;

import android.app.Application;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tealium {
    private static final Map<String, Tealium> INSTANCES = new ConcurrentHashMap<>();

    private final Config config;
    private final DataSources dataSources;
    private final List<Map<String, Object>> dispatches = new CopyOnWriteArrayList<>();

    private Tealium(Config config) {
        this.config = config;
        this.dataSources = new DataSources(config.application.getSharedPreferences(
                "tealium.datasources." + config.account + "." + config.profile + "." + config.environment, 0));
    }

    public static Tealium createInstance(String name, Config config) {
        Tealium tealium = new Tealium(config);
        INSTANCES.put(name, tealium);
        return tealium;
    }

    /** The instance created under name, or null. */
    public static Tealium getInstance(String name) {
        return name == null ? null : INSTANCES.get(name);
    }

    public DataSources getDataSources() {
        return dataSources;
    }

    public void trackEvent(String title, Map<String, ?> data) {
        track("link", "tealium_event", title, data);
    }

    public void trackView(String title, Map<String, ?> data) {
        track("view", "screen_title", title, data);
    }

    /** The dispatches tracked so far, oldest first. */
    public List<Map<String, Object>> getDispatches() {
        return dispatches;
    }

    private void track(String callType, String titleKey, String title, Map<String, ?> data) {
        Map<String, Object> dispatch = new HashMap<>(dataSources.getPersistentDataSources().getAll());
        dispatch.putAll(dataSources.getVolatileDataSources());
        if (data != null) {
            dispatch.putAll(data);
        }
        dispatch.put("call_type", callType);
        dispatch.put(titleKey, title);
        dispatch.put("tealium_account", config.account);
        dispatch.put("tealium_profile", config.profile);
        dispatch.put("tealium_environment", config.environment);
        if (config.datasourceId != null) {
            dispatch.put("tealium_datasource", config.datasourceId);
        }
        // The stub only keeps the dispatch in this in-memory list, whereas Tealium's library sends
        // each dispatch on to Tealium's servers.
        dispatches.add(dispatch);
    }

    public static final class Config {
        private final Application application;
        private final String account;
        private final String profile;
        private final String environment;
        private String datasourceId;

        private Config(Application application, String account, String profile, String environment) {
            this.application = application;
            this.account = account;
            this.profile = profile;
            this.environment = environment;
        }

        public static Config create(Application application, String account, String profile, String environment) {
            return new Config(application, account, profile, environment);
        }

        public Config setDatasourceId(String datasourceId) {
            this.datasourceId = datasourceId;
            return this;
        }

        public Application getApplication() {
            return application;
        }
    }
}
