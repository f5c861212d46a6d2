/*
 * Drives one whole session through both plugin channels in the order a Dart app would, printing
 * every answer and each screen that opens. It points the SDK at a CmsServer on a free local port,
 * builds a FlutterHost on a fresh activity, initialises the map and waits for the
 * onPMPMapAvailable callback before asking for lists, opening screens and reading the details
 * view. It then runs the Tealium calls, releases the map and waits for onPMPMapUnavailable.
 * screen() takes the next intent left on the activity's shadow, so each call must follow the
 * channel call that started its screen.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import static com.zenmeria.pmpmap.TestVenue.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fensara.mapsdk.external.PMPMapSDK;
import com.tealium.library.Tealium;
import com.zenmeria.cmsserver.CmsServer;
import com.zenmeria.sands.activity.POIDetailsActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a Flutter app's host, run under Robolectric with `mvn -B test -Dtest=FlutterHostExample`.
 * It starts the stand-in CMS server on 127.0.0.1, attaches both plugins to a stand-in engine and an
 * activity, calls every channel method as Dart would and prints what Dart receives and which screen
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    private FlutterHost host;
    private Activity activity;

    @Test
    public void run() throws Exception {
        // Port 0 lets the server pick a free port; the SDK's URL prefix is set before the host
        // exists, so initPMPMap loads the venue from this server.
        CmsServer cms = CmsServer.start(0, new File("stubs/cms-data"));
        PMPMapSDK.SERVER_URL_PREFIX = cms.getUrlPrefix();
        System.out.println("Stand-in CMS server on " + cms.getUrlPrefix());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new FlutterHost(RuntimeEnvironment.getApplication(), activity);
        Map<String, Object> lang = FlutterHost.langArgs(1);

        call(host.map, "getPlatformVersion", null);
        call(host.map, "initPMPMap", lang);
        // initPMPMap answers before the map is ready, and the Dart-side handler records
        // onPMPMapAvailable later, so the lists are only asked for once it has arrived.
        runUntil(() -> host.dartCalls.contains("onPMPMapAvailable"), 60);
        System.out.println("Dart was called: " + host.dartCalls);
        call(host.map, "setLang", lang);
        for (String list : Arrays.asList("getPoiList", "getCategoryList", "getTagList", "getHotSearchTags",
                "getFloorList", "getAreasList", "getPoiListWithDurationAndDistance")) {
            call(host.map, list, null);
        }
        // Relies on the wait above having filled the SDK's POI list; the first POI's external id
        // is what showPoi and showPoiDetail are asked for.
        String poiId = PMPMapSDK.getPoiList().get(0).getExternalId();
        call(host.map, "openMap", null);
        // Android creates the screen; its map fragment logs "Main_Open_Map", which reaches Dart
        // as a data-logging event.
        Robolectric.buildActivity(NavigationMapActivity.class, screen()).create();
        // The event travels from the fragment through the plugin's event channel to the listener
        // FlutterHost registered, so it may only arrive after some looper turns.
        runUntil(() -> !host.events.isEmpty(), 60);
        System.out.println("  Dart's event stream got: " + host.events);
        call(host.map, "showPoi", Collections.singletonMap("poiExternalId", poiId));
        // showPoi's intent is consumed here only to print it; left in the queue, the next screen()
        // call would return it instead of the details intent.
        screen();
        call(host.map, "showPoiDetail", Collections.singletonMap("poiExternalId", poiId));
        Intent details = screen();
        // Building the details intent into a real activity shows which POI it named, through the
        // overview text.
        POIDetailsActivity screen = Robolectric.buildActivity(POIDetailsActivity.class, details).setup().get();
        System.out.println("  it shows: " + ((TextView) screen.findViewById(R.id.overview)).getText());
        // An unknown method answers NOT_IMPLEMENTED, which prints as "notImplemented".
        call(host.map, "noSuchMethod", null);

        // The instanceName "flutter" is the key Tealium.getInstance uses further down to read the
        // dispatches.
        Map<String, Object> config = new HashMap<>();
        config.put("account", "acme");
        config.put("profile", "main");
        config.put("environment", "dev");
        config.put("instanceName", "flutter");
        config.put("isLifecycleEnabled", true);
        call(host.tealium, "getPlatformVersion", null);
        call(host.tealium, "initialize", config);
        call(host.tealium, "setVolatileData", Collections.singletonMap("venue", "stand-in"));
        call(host.tealium, "setPersistentData", Collections.singletonMap("member", "gold"));
        call(host.tealium, "trackView", Collections.singletonMap("stringTitle", "map_home"));
        call(host.tealium, "trackEvent", Collections.singletonMap("stringTitle", "open_map"));
        // Each remove call takes its list of keys under a key named after the method itself.
        call(host.tealium, "removeVolatileData", Collections.singletonMap("removeVolatileData", Arrays.asList("venue")));
        call(host.tealium, "removePersistentData", Collections.singletonMap("removePersistentData", Arrays.asList("member")));
        System.out.println("Tealium dispatches: " + Tealium.getInstance("flutter").getDispatches());

        // Release is acknowledged first, and Dart hears onPMPMapUnavailable only later, hence the
        // wait.
        call(host.map, "releasePMPMap", null);
        runUntil(() -> host.dartCalls.contains("onPMPMapUnavailable"), 60);
        System.out.println("Dart was called: " + host.dartCalls);
        cms.stop();
    }

    /**
     * Answers over 400 characters are cut: a 5000-character JSON list prints its first 400
     * characters followed by "... (5000 chars)".
     */
    private static void call(MethodChannel channel, String method, Object arguments) {
        String answer = String.valueOf(FlutterHost.call(channel, method, arguments));
        System.out.println(method + " -> " + (answer.length() > 400 ? answer.substring(0, 400) + "... ("
                + answer.length() + " chars)" : answer));
    }

    /** Prints the screen the last call opened. */
    private Intent screen() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // exactly one opened screen; with none started it returns null and the next line throws.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("  opens " + started.getComponent().getClassName());
        return started;
    }
}
