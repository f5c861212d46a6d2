/*
 * Connects the Flutter method channel "flutter_tealium_plugin" to the Tealium Android library. The
 * channel is set up either by the legacy registerWith or by onAttachedToEngine. onMethodCall
 * dispatches on the method name and replies with true once the handler returns. initialize creates
 * a named Tealium instance and stores its name in a static field. Every other handler looks that
 * instance up, then logs and returns if it is absent, so initialize must come first. Exceptions
 * thrown by the handlers propagate out of onMethodCall before any reply is sent.
 */
package com.norvetro.tealium;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tealium.library.Tealium;
import com.tealium.lifecycle.LifeCycle;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class FlutterTealiumPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Static, so every plugin object shares the instance most recently initialized; it is null
     * until initialize returns.
     */
    private static String mTealiumInstanceName;
    /**
     * Only used to build the Tealium config in initialize.
     */
    private Application mApplication;
    private MethodChannel channel;

    /**
     * Used by the embedding API; the fields are filled in by onAttachedToEngine.
     */
    public FlutterTealiumPlugin() {}

    private FlutterTealiumPlugin(PluginRegistry.Registrar registrar) {
        // setupMethodChannel assigns the same value again right after this.
        mApplication = (Application) registrar.context().getApplicationContext();
    }

    // Registration entry point for the legacy plugin API.
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final FlutterTealiumPlugin flutterTealiumPlugin = new FlutterTealiumPlugin(registrar);
        flutterTealiumPlugin.setupMethodChannel(registrar.messenger(), registrar.context());
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        setupMethodChannel(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        tearDownChannel();
    }

    private void setupMethodChannel(BinaryMessenger messenger, Context context) {
        this.mApplication = (Application) context.getApplicationContext();
        channel = new MethodChannel(messenger, "flutter_tealium_plugin");
        channel.setMethodCallHandler(this);
    }

    private void tearDownChannel() {
        // With the handler removed, no further channel calls reach this object.
        channel.setMethodCallHandler(null);
        channel = null;
        this.mApplication = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            // For example "Android 14", from the device's release string.
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("initialize")) {
            // isLifecycleEnabled is cast to Boolean and unboxed into a boolean parameter, so a
            // missing value throws NullPointerException before a reply is sent.
            initialize(
                mApplication,
                (String) call.argument("account"),
                (String) call.argument("profile"),
                (String) call.argument("environment"),
                (String) call.argument("iosDatasource"),
                (String) call.argument("androidDatasource"),
                (String) call.argument("instanceName"),
                (Boolean) call.argument("isLifecycleEnabled")
            );
            // Reached only if initialize returns; its IllegalArgumentException skips the reply.
            result.success(true);
        } else if (call.method.equals("trackEvent")) {
            // The whole argument map, including the stringTitle entry, is sent as event data.
            trackEvent((String) call.argument("stringTitle"), call.arguments());
            result.success(true);
        } else if (call.method.equals("trackView")) {
            trackView((String) call.argument("stringTitle"), call.arguments());
            result.success(true);
        } else if (call.method.equals("setVolatileData")) {
            // Every key the Dart side sends becomes a volatile data entry.
            setVolatileData(call.arguments());
            result.success(true);
        } else if (call.method.equals("setPersistentData")) {
            setPersistentData(call.arguments());
            result.success(true);
        } else if (call.method.equals("removeVolatileData")) {
            // The handler reads the key list from the argument named "removeVolatileData".
            removeVolatileData(call.arguments());
            result.success(true);
        } else if (call.method.equals("removePersistentData")) {
            removePersistentData(call.arguments());
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    public void initialize(
        Context context,
        String account,
        String profile,
        String env,
        String iosDatasource,
        String datasource,
        String instanceName,
        boolean isLifecycleEnabled
    ) {
        // Verify that the required parameters are set (account, profile, environment)
        if (account == null || profile == null || env == null) {
            throw new IllegalArgumentException(
                "Account, profile, and environment parameters must be provided and non-null"
            );
        }

        Tealium.Config config = Tealium.Config.create(
            (Application) context.getApplicationContext(),
            account,
            profile,
            env
        );

        // The Android datasource is set only when given; iosDatasource is not used on this
        // platform.
        if (datasource != null) {
            config.setDatasourceId(datasource);
        }

        LifeCycle.setupInstance(instanceName, config, isLifecycleEnabled);
        Tealium.createInstance(instanceName, config);
        // Stored only after both calls return, so if either throws the previous name stays and
        // later calls keep using the old instance.
        FlutterTealiumPlugin.mTealiumInstanceName = instanceName;
    }

    public void trackEvent(String stringTitle, Map parameters) {
        // Before any initialize the stored name is null, and the lookup uses that null name.
        Tealium tealium = Tealium.getInstance(mTealiumInstanceName);
        if (tealium == null) {
            Log.e(
                "Tealium-5.5.4",
                "TrackEvent attempted, but Tealium not enabled for instance name: " +
                mTealiumInstanceName
            );
            return;
        }
        // The parameter map is passed as a whole, including its title entry.
        tealium.trackEvent(stringTitle, parameters);
    }

    public void trackView(String stringTitle, Map parameters) {
            Tealium tealium = Tealium.getInstance(mTealiumInstanceName);
        if (tealium == null) {
            Log.e(
                "Tealium-5.5.4",
                "TrackView attempted, but Tealium not enabled for instance name: " +
                mTealiumInstanceName
            );
            return;
        }
        tealium.trackView(stringTitle, parameters);
    }

    /**
     * Every entry of the argument map becomes volatile data. Only string, list and array values are
     * accepted; any other value, numbers and null included, throws IllegalArgumentException after
     * earlier keys are already stored.
     */
    public void setVolatileData(Map parameters) {
        Tealium tealium = Tealium.getInstance(mTealiumInstanceName);

        Object value;

        if (tealium == null) {
            Log.e(
                "Tealium-5.5.4",
                "SetVolatileData attempted, but Tealium not enabled for instance name: " +
                mTealiumInstanceName
            );
            return;
        }
        Set<String> keys = parameters.keySet();
        Iterator<String> it = keys.iterator();

        while (it.hasNext()) {
            String key = it.next();
            // Keys are handled in the map's iteration order.
            value = parameters.get(key);

            if (value instanceof String) {
                tealium.getDataSources().getVolatileDataSources().put(key, value);
            } else if (value instanceof List) {
                tealium.getDataSources().getVolatileDataSources().put(key, value);
            } else if (value instanceof Object[]) {
                tealium
                    .getDataSources()
                    .getVolatileDataSources()
                    .put(key, Arrays.asList((Object[]) value));
            } else if (value instanceof String[]) {
                tealium
                    .getDataSources()
                    .getVolatileDataSources()
                    .put(key, Arrays.asList((String[]) value));
            } else if (value instanceof byte[]) {
                // For primitive arrays, Arrays.asList takes the whole array as its single element,
                // so the stored value is a one-element list holding the array.
                tealium
                    .getDataSources()
                    .getVolatileDataSources()
                    .put(key, Arrays.asList((byte[]) value));
            } else if (value instanceof int[]) {
                tealium
                    .getDataSources()
                    .getVolatileDataSources()
                    .put(key, Arrays.asList((int[]) value));
            } else if (value instanceof long[]) {
                tealium
                    .getDataSources()
                    .getVolatileDataSources()
                    .put(key, Arrays.asList((long[]) value));
            } else if (value instanceof double[]) {
                tealium
                    .getDataSources()
                    .getVolatileDataSources()
                    .put(key, Arrays.asList((double[]) value));
            } else {
                throw new IllegalArgumentException(
                    "Could not set volatile data for key: " + key
                );
            }
        }
    }

    /**
     * Strings are stored with putString, while Lists and JSONArrays become string sets, so
     * ["a","b","a"] is stored as {"a","b"}. Each key gets its own edit and apply, so keys before
     * an unsupported value stay written when the IllegalArgumentException is thrown.
     */
    public void setPersistentData(Map parameters) {
        Tealium tealium = Tealium.getInstance(mTealiumInstanceName);
        if (tealium == null) {
            Log.e(
                "Tealium-5.5.4",
                "SetPersistentData attempted, but Tealium not enabled for instance name: " +
                mTealiumInstanceName
            );
            return;
        }
        SharedPreferences preferences = tealium.getDataSources().getPersistentDataSources();

        Set<String> keys = parameters.keySet();
        Iterator<String> it = keys.iterator();

        while (it.hasNext()) {
            String key = it.next();

            if (parameters.get(key) instanceof String) {
                String value = (String) parameters.get(key);
                preferences.edit().putString(key, value).apply();
            } else if (parameters.get(key) instanceof List) {
                // Elements that getString cannot return are logged and left out of the set.
                JSONArray jsonArray = new JSONArray((List) parameters.get(key));
                Set<String> set = jsonArrayToStringSet(jsonArray);

                preferences.edit().putStringSet(key, set).apply();
            } else if (parameters.get(key) instanceof JSONArray) {
                Set<String> set = jsonArrayToStringSet((JSONArray) parameters.get(key));
                preferences.edit().putStringSet(key, set).apply();
            } else {
                throw new IllegalArgumentException(
                    "Could not set persistent data for key: " + key
                );
            }
        }
    }

    public void removeVolatileData(Map parameters) {
        Tealium tealium = Tealium.getInstance(FlutterTealiumPlugin.mTealiumInstanceName);
        // Read before the instance check; if the map has no such list, size() below throws
        // NullPointerException once an instance exists.
        List arrayOfKeys = (List) parameters.get("removeVolatileData");
        Object key;

        if (tealium == null) {
            Log.e(
                "Tealium-5.5.4",
                "RemoveVolatileData attempted, but Tealium not enabled for instance name: " +
                mTealiumInstanceName
            );
            return;
        }
        for (int i = 0; i < arrayOfKeys.size(); i++) {
            key = arrayOfKeys.get(i);
            if (key instanceof String) {
                tealium.getDataSources().getVolatileDataSources().remove(key);
            } else {
                Log.e("Tealium-5.5.4", "Invalid key type. Use array of strings");
            }
        }
    }

    public void removePersistentData(Map parameters) {
        Tealium tealium = Tealium.getInstance(mTealiumInstanceName);
        List arrayOfKeys = (List) parameters.get("removePersistentData");
        Object key;

        if (tealium == null) {
            Log.e(
                "Tealium-5.5.4",
                "RemovePersistentData attempted, but Tealium not enabled for instance name: " +
                mTealiumInstanceName
            );
            return;
        }
        for (int i = 0; i < arrayOfKeys.size(); i++) {
            key = arrayOfKeys.get(i);
            if (key instanceof String) {
                tealium
                    .getDataSources()
                    .getPersistentDataSources()
                    .edit()
                    .remove(key.toString())
                    .apply();
            } else {
                // Same handling as in removeVolatileData: the bad key is skipped and the loop
                // continues.
                Log.e("Tealium-5.5.4", "Invalid key type. Use array of strings");
            }
        }
    }

    /**
     * Converts the array to a HashSet, so order and duplicates are lost; an element that fails is
     * logged and skipped.
     */
    private Set<String> jsonArrayToStringSet(JSONArray jsonArray) {
        Set<String> strings = new HashSet<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                strings.add(jsonArray.getString(i));
            } catch (JSONException e) {
                Log.e("Tealium-5.5.4", e.toString());
            }
        }
        return strings;
    }
}
