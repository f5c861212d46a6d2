package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import static com.zenmeria.pmpmap.TestVenue.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.norvetro.tealium.FlutterTealiumPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;

/**
 * The Flutter host's part, under Robolectric: Android's MapService binding, an engine with both
 * plugins attached to an activity, and the Dart app's side of the channels, which acknowledges
 * onPMPMapAvailable / onPMPMapUnavailable with true and keeps every data-logging event.
 */
public final class FlutterHost {
    static final Object NOT_IMPLEMENTED = "notImplemented";

    /** MapService's binder, as Android hands it to a client that binds. */
    final IBinder mapService;
    final FlutterEngine engine;
    final MethodChannel map;
    final MethodChannel tealium;
    /** Methods the plugin invoked on Dart, in order. */
    final List<String> dartCalls = new CopyOnWriteArrayList<>();
    final List<Object> events = new CopyOnWriteArrayList<>();

    FlutterHost(Application app, Activity activity) {
        // Android binds MapService by its explicit intent: Robolectric creates the service and hands
        // its binder to bindService.
        MapService service = Robolectric.buildService(MapService.class).create().get();
        mapService = service.onBind(new Intent(app, MapService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MapService.class), mapService);

        engine = new FlutterEngine(app);
        engine.addPlugin(new FlutterPluginIndoorMapPlugin());
        engine.addPlugin(new FlutterTealiumPlugin());
        engine.attachToActivity(activity);

        map = new MethodChannel(engine.getDartSide(), "flutter_plugin_indoor_map");
        tealium = new MethodChannel(engine.getDartSide(), "flutter_tealium_plugin");
        map.setMethodCallHandler((call, result) -> {
            dartCalls.add(call.method);
            result.success(true);
        });
        engine.listen("flutter_plugin_indoor_map_event", events::add);
    }

    /** The language arguments of initPMPMap and setLang, as the Dart app sends them. */
    static Map<String, Object> langArgs(int langId) {
        Map<String, Object> args = new HashMap<>();
        args.put("langId", langId);
        args.put("userId", "user-1");
        args.put("pushToken", "token-1");
        args.put("platform", "android");
        return args;
    }

    /** Calls method as Dart would and waits for its answer: a value, "error: <code>" or NOT_IMPLEMENTED. */
    public static Object call(MethodChannel channel, String method, Object arguments) {
        Object[] answer = new Object[1];
        AtomicBoolean answered = new AtomicBoolean();
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                answered.set(true);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error: " + errorCode;
                answered.set(true);
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
                answered.set(true);
            }
        });
        runUntil(answered::get, 60);
        return answer[0];
    }
}
