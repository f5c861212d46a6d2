/*
 * Starts the SDK against a local CMS server that serves the stubs/cms-data venue, then checks what
 * a start reports and loads, what the query methods answer afterwards, and what a start does when
 * the server cannot be reached. Every test resets the SDK's singletons in setUp, points
 * PMPMapSDK.SERVER_URL_PREFIX at a server and calls start(), which watches the ready and failed
 * counters to know when the asynchronous load has reported. The failure and cache cases swap the
 * prefix for a URL with nothing listening. The cache case also relies on the first start having
 * written pmp_map_data.json into the app's files directory.
 */
package com.fensara.mapsdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.fensara.mapsdk.cms.CmsDataManager;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.sands.Area;
import com.fensara.mapsdk.cms.model.sands.Tags;
import com.fensara.mapsdk.location.PMPLocationManager;
import com.fensara.mapsdk.utils.PMPUtil;
import com.zenmeria.cmsserver.CmsServer;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.TestVenue;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.RoutingEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The SDK's start against the stand-in CMS server (stubs/cms-data), its data queries and a failed start. */
@RunWith(RobolectricTestRunner.class)
public class PMPMapSDKTest {
    private Application app;
    private CmsServer server;
    /**
     * Incremented by the data-ready callback registered in setUp; start() compares the sum of both
     * counters before and after a start to detect its report.
     */
    private final AtomicInteger ready = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Each test gets a new application: the process-wide singletons start again with it.
        TestVenue.clearStatics(PMPServerManager.class, "shared", PMPDataManager.class, "instance", PMPUtil.class, "preferences",
                PMPIndoorLocationManager.class, "instance", PMPLocationManager.class, "sharedInstance",
                CoreEngine.class, "sharedInstance", PMPMapSDK.class, "application", CmsDataManager.class, "instance");
        // Reset so that a start in this test is not taken as one already loading.
        TestVenue.setStatic(PMPMapSDK.class, "loading", false);
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // Port 0 lets the OS pick a free port, and getUrlPrefix carries the chosen one, so
        // repeated runs do not collide.
        server = CmsServer.start(0, new File("stubs/cms-data"));
        PMPMapSDK.SERVER_URL_PREFIX = server.getUrlPrefix();
        PMPMapSDK.setSandsDataReadyCallback(ready::incrementAndGet);
        PMPMapSDK.setSandsDataFailedCallback(failed::incrementAndGet);
    }

    /**
     * Binds a socket only to learn a free port; try-with-resources closes it before returning, so
     * a request to this URL normally finds no listener and fails.
     */
    private static String deadServer() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return "http://127.0.0.1:" + free.getLocalPort() + "/";
        }
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so that its port does not outlive the test.
        server.stop();
    }

    /** Idles the main looper (where Volley delivers) until the start has reported. */
    private void start() throws InterruptedException {
        // The counters only grow, so any change in their sum means this start has reported.
        int reports = ready.get() + failed.get();
        PMPMapSDK.onApplicationCreate(app);
        // Polls at most 1000 times at 10 ms each, about 10 s in all. The sleep gives the network
        // thread time, and idle() delivers its responses on the main looper. On timeout the loop
        // just ends and the counter assertions fail.
        for (int i = 0; i < 1000 && ready.get() + failed.get() == reports; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startLoadsTheVenueInOrderAndReportsReady() throws Exception {
        start();
        // A single successful start gives exactly one ready report and no failure.
        assertEquals(1, ready.get());
        assertEquals(0, failed.get());
        assertSame(app, PMPMapSDK.getApplication());
        PMPDataManager dataManager = PMPDataManager.getInstance(app);
        assertTrue(dataManager.isDataReady());
        // One map object for both holders, with PMPDataManager's shared-location POI added before it
        // was built, and the Sands data in before it (the same POI was added to it).
        assertSame(dataManager.getData(), PMPServerManager.getShared().getServerResponse());
        assertTrue(dataManager.getData().getPoisMap().containsKey(PMPServerManager.SHARED_POI_ID));
        assertNotNull(PMPMapSDK.getPoiByExternalId(PMPServerManager.SHARED_POI_EXTERNAL_ID));
        assertTrue(RoutingEngine.getShared().isInitialized());
        // This file is what startWithTheServerDownLoadsTheCachedCopy loads when the server is
        // down.
        assertTrue(new File(app.getFilesDir(), "pmp_map_data.json").exists());
        // The start also asks the CMS for the device's saved flight
        TestVenue.runUntil(() -> CmsDataManager.getInstance().getSavedFlightResponse() != null, 5);

        // A second start neither reloads nor reports again.
        PMPMapSDK.onApplicationCreate(app);
        // Runs anything the second call posted before checking that the ready count is still one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ready.get());
    }

    @Test
    public void queriesAnswerFromTheVenueData() throws Exception {
        start();
        assertEquals(12, PMPMapSDK.getPoiList().size()); // without the shared location
        // Reads P101's first name entry; P999 matches no POI, so that lookup yields null instead
        // of throwing.
        assertEquals("Information Counter", PMPMapSDK.getPoiByExternalId("P101").getName().get(0).getContent());
        assertNull(PMPMapSDK.getPoiByExternalId("P999"));
        assertEquals(3, PMPMapSDK.getCategoryList().size());
        assertEquals(3, PMPMapSDK.getTagList().size());
        List<String> hot = new ArrayList<>();
        for (Tags tag : PMPMapSDK.getHotSearchTags()) {
            hot.add(tag.getName());
        }
        assertEquals(Arrays.asList("coffee", "noodles"), hot);
        List<String> floors = new ArrayList<>();
        for (Maps map : PMPMapSDK.getFloorList()) {
            floors.add(map.getName());
        }
        assertEquals(Arrays.asList("L1", "L2"), floors);
        List<String> areas = new ArrayList<>();
        for (Area area : PMPMapSDK.getAreasList()) {
            areas.add(area.getExternalId());
        }
        assertEquals(Arrays.asList("A1", "A2"), areas);
        assertEquals("L2", PMPMapSDK.getFloorListByAreaExternalId("A2").get(0).getName());
        // An area external id that matches nothing gives an empty list, not null.
        assertTrue(PMPMapSDK.getFloorListByAreaExternalId("A9").isEmpty());

        // From node 2 on L1 (POI 101's node): P101 is where the user stands, P103 (node 3) 200 px on.
        RoutingEngine.getShared().onLocationUpdate(300, 300, 1);
        // Keyed by POI external id; each inner map holds "distance" and "duration" floats measured
        // from the engine's current location.
        HashMap<String, HashMap<String, Float>> byDuration = PMPMapSDK.getPoiListWithDurationAndDistance();
        // The distance is 0 within 0.01 because the user stands on P101's own node.
        assertEquals(0f, byDuration.get("P101").get("distance"), 0.01f);
        assertTrue(byDuration.get("P103").get("distance") > 0);
        assertTrue(byDuration.get("P103").get("duration") > 0);
    }

    @Test
    public void startWithTheServerDownAndNoCacheReportsFailure() throws Exception {
        // Nothing listens at this URL, and this fresh application has no cached file yet, so the
        // start has nothing to load.
        PMPMapSDK.SERVER_URL_PREFIX = deadServer();
        start();
        assertEquals(1, failed.get());
        assertEquals(0, ready.get());
        assertFalse(PMPDataManager.getInstance(app).isDataReady());
        // With no data loaded, the POI list is empty rather than null.
        assertTrue(PMPMapSDK.getPoiList().isEmpty());

        // The next start tries again; with the server back the data loads.
        PMPMapSDK.SERVER_URL_PREFIX = server.getUrlPrefix();
        // After a failed start the SDK can start again: failed stays at 1 and ready becomes 1.
        start();
        assertEquals(1, ready.get());
    }

    @Test
    public void startWithTheServerDownLoadsTheCachedCopy() throws Exception {
        start();
        // Drops only the server and data singletons, so the second start rebuilds them while the
        // application, its files directory and the cache file from the first start remain.
        TestVenue.clearStatics(PMPServerManager.class, "shared", PMPDataManager.class, "instance");
        PMPMapSDK.SERVER_URL_PREFIX = deadServer();
        start();
        // The second ready report comes from the cached copy with no failure, and that copy is
        // enough to initialise routing.
        assertEquals(2, ready.get());
        assertEquals(0, failed.get());
        assertEquals(12, PMPMapSDK.getPoiList().size());
        assertTrue(RoutingEngine.getShared().isInitialized());
    }
}
