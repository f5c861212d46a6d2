/*
 * Checks the Tealium plugin's channel on its own: each test builds a fresh engine holding only
 * this plugin, initialises the instance "flutter" with lifecycle tracking off, then calls a method
 * as Dart would and reads the effect back from Tealium.getInstance("flutter").
 * trackEventReachesItsInstance reads the dispatch at index 0, so the tracked event is expected to
 * be that instance's first dispatch.
 */
package com.norvetro.tealium;

import static org.junit.Assert.assertEquals;

import com.norvetro.indoor.map.flutter_plugin_indoor_map.FlutterHost;
import com.tealium.library.Tealium;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Tealium plugin's channel, called as Dart calls it. */
@RunWith(RobolectricTestRunner.class)
public class FlutterTealiumPluginTest {
    private MethodChannel dart;

    @Before
    public void setUp() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.addPlugin(new FlutterTealiumPlugin());
        dart = new MethodChannel(engine.getDartSide(), "flutter_tealium_plugin");
        Map<String, Object> config = new HashMap<>();
        config.put("account", "acme");
        config.put("profile", "main");
        config.put("environment", "dev");
        config.put("instanceName", "flutter");
        config.put("isLifecycleEnabled", false);
        // initialize answers true; the instanceName is the key the tests look the instance up by.
        assertEquals(true, FlutterHost.call(dart, "initialize", config));
    }

    @Test
    public void trackEventReachesItsInstance() {
        Map<String, Object> event = new HashMap<>();
        event.put("stringTitle", "open_map");
        event.put("screen", "home");
        assertEquals(true, FlutterHost.call(dart, "trackEvent", event));
        Map<String, Object> dispatch = Tealium.getInstance("flutter").getDispatches().get(0);
        // The title arrives under tealium_event, while the other keys pass through unchanged.
        assertEquals("open_map", dispatch.get("tealium_event"));
        assertEquals("home", dispatch.get("screen"));
    }

    @Test
    public void volatileListFromDartIsKept() {
        Map<String, Object> data = new HashMap<>();
        // A list value from Dart is expected to be stored as the same list, not turned into a
        // string.
        data.put("tags", Arrays.asList("a", "b"));
        assertEquals(true, FlutterHost.call(dart, "setVolatileData", data));
        assertEquals(Arrays.asList("a", "b"),
                Tealium.getInstance("flutter").getDataSources().getVolatileDataSources().get("tags"));
    }
}
