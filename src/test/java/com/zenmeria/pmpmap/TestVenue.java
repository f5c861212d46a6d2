package com.zenmeria.pmpmap;

import android.content.Context;
import android.os.Looper;

import com.fensara.mapsdk.app.PMPMapFragmentDeprecated;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.sands.SandsResponseData;
import com.google.gson.Gson;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.RoutingEngine;
import com.zenmeria.pmpmap.renderer.MapRenderer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A one-floor venue for the map tests (10 map units a metre): a corridor of nodes 1 (100,100),
 * 2 (600,100), 3 (1100,100) walked at 1 m/s; the gate (POI 10) at node 1, the shop (POI 20) at
 * node 3. Also resets the process-wide singletons between tests, and runs the main looper until a
 * condition holds.
 */
public class TestVenue {
    static final String JSON = "{\"map_scale\":10,\"map_default_zoom\":1,"
            + "\"maps\":[{\"id\":1}],\"devices\":[],\"poi_categories\":[],"
            + "\"path_types\":[{\"id\":1,\"speed\":1}],"
            + "\"nodes\":[{\"id\":1,\"map_id\":1,\"x\":100,\"y\":100},{\"id\":2,\"map_id\":1,\"x\":600,\"y\":100},"
            + "{\"id\":3,\"map_id\":1,\"x\":1100,\"y\":100}],"
            + "\"paths\":[{\"start_node_id\":1,\"end_node_id\":2,\"path_type_id\":1},{\"start_node_id\":2,\"end_node_id\":3,\"path_type_id\":1}],"
            + "\"pois\":[{\"id\":10,\"external_id\":\"gate\",\"map_id\":1,\"x\":100,\"y\":100,\"node_ids\":[1],\"name\":[{\"content\":\"Gate\",\"language_id\":1}]},"
            + "{\"id\":20,\"external_id\":\"shop\",\"map_id\":1,\"x\":1100,\"y\":100,\"node_ids\":[3],\"name\":[{\"content\":\"Shop\",\"language_id\":1}]}]}";

    /** Drops the singletons an earlier test left behind (the routing engine with the CoreEngine that holds it). */
    public static void reset() throws Exception {
        setStatic(MapRenderer.class, "shared", null);
        setStatic(PMPMapController.class, "instance", null);
        setStatic(PMPMapConfig.class, "instance", null);
        setStatic(PMPDataManager.class, "instance", null);
        setStatic(RoutingEngine.class, "shared", null);
        setStatic(CoreEngine.class, "sharedInstance", null);
        setStatic(PMPMapFragmentDeprecated.class, "dataLoaded", false);
    }

    /** Loads the venue as the SDK does once the CMS data arrives. */
    public static ResponseData load(Context context) {
        PMPServerManager server = PMPServerManager.getShared(context);
        server.setSandsResponseData(new Gson().fromJson("{\"poi\":[]}", SandsResponseData.class));
        ResponseData data = new Gson().fromJson(JSON, ResponseData.class);
        data.build();
        PMPDataManager.getInstance(context).setResponseData(data);
        server.setMapResponseData(data);
        return data;
    }

    /** Waits until the fragment's GL thread has run everything posted to it so far. */
    public static void awaitGLThread(CocosFragment fragment) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        fragment.runOnGLThread(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    /** Runs the main looper, its clock moving on, until condition holds (seconds at most). */
    public static void runUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not within " + seconds + " s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sets each (class, static field name) pair given to null. */
    public static void clearStatics(Object... classAndField) throws Exception {
        for (int i = 0; i < classAndField.length; i += 2) {
            setStatic((Class<?>) classAndField[i], (String) classAndField[i + 1], null);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
