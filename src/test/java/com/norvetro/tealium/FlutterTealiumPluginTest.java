package com.norvetro.tealium;

import static org.junit.Assert.assertEquals;

import com.tealium.library.Tealium;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
    private final List<Object> answers = new ArrayList<>();
    private final MethodChannel.Result record = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
            answers.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers.add("error: " + errorCode);
        }

        @Override
        public void notImplemented() {
            answers.add("notImplemented");
        }
    };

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
        dart.invokeMethod("initialize", config, record);
    }

    @Test
    public void trackEventReachesItsInstance() {
        Map<String, Object> event = new HashMap<>();
        event.put("stringTitle", "open_map");
        event.put("screen", "home");
        dart.invokeMethod("trackEvent", event, record);

        assertEquals(Arrays.asList(true, true), answers);
        Map<String, Object> dispatch = Tealium.getInstance("flutter").getDispatches().get(0);
        assertEquals("open_map", dispatch.get("tealium_event"));
        assertEquals("home", dispatch.get("screen"));
    }

    @Test
    public void volatileListFromDartIsKept() {
        Map<String, Object> data = new HashMap<>();
        data.put("tags", Arrays.asList("a", "b"));
        dart.invokeMethod("setVolatileData", data, record);

        assertEquals(Arrays.asList(true, true), answers);
        assertEquals(Arrays.asList("a", "b"),
                Tealium.getInstance("flutter").getDataSources().getVolatileDataSources().get("tags"));
    }
}
