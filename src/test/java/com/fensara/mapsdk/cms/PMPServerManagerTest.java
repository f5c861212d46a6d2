/*
 * Runs PMPServerManager's download, API and parsing jobs against a CmsServer that serves a
 * per-test copy of the stub data in a temporary folder, so tests can rewrite the served files and
 * their modification times. setUp clears the cached singletons, sets a fixed ANDROID_ID, starts a
 * fresh server and points the SDK at it before creating the manager; tearDown stops the server.
 * Requests answer through listeners on the main looper, so await sleeps and idles until a string
 * arrives.
 */
package com.fensara.mapsdk.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.fensara.mapsdk.cms.model.Devices;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.sands.ProximityApiReturn;
import com.fensara.mapsdk.cms.model.sands.SandsResponseData;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.utils.PMPUtil;
import com.zenmeria.cmsserver.CmsServer;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.TestVenue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/** The CMS data jobs against the stand-in CMS server serving a copy of stubs/cms-data. */
@RunWith(RobolectricTestRunner.class)
public class PMPServerManagerTest {
    /**
     * TemporaryFolder deletes the copied data after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File data;
    private CmsServer server;
    private PMPServerManager manager;

    @Before
    public void setUp() throws Exception {
        // Clearing these static fields makes every test build its managers and preferences anew
        // instead of inheriting state from another test.
        TestVenue.clearStatics(PMPServerManager.class, "shared", PMPDataManager.class, "instance", PMPUtil.class, "preferences");
        app = RuntimeEnvironment.getApplication();
        // A fixed device id for requests that read ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        data = tmp.newFolder("cms-data");
        // The files are copied so that edits to served data never touch stubs/cms-data.
        for (File f : new File("stubs/cms-data").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        server = CmsServer.start(0, data);
        PMPMapSDK.SERVER_URL_PREFIX = server.getUrlPrefix();
        // The manager is created only after the URL prefix points at this test's server.
        manager = PMPServerManager.getShared(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Idles the main looper (where Volley delivers) until the answer or the error arrives. */
    private String await(AtomicReference<String> answer) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about 5 seconds, and then returns null.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    private String download(String file) throws InterruptedException {
        AtomicReference<String> answer = new AtomicReference<>();
        // The error listener stores "error", so a failed download ends the wait with that string
        // instead of a timeout.
        manager.downloadData(PMPMapSDK.SERVER_URL_PREFIX + file, false, file, answer::set, error -> answer.set("error"));
        return await(answer);
    }

    @Test
    public void downloadKeepsCacheUsesItOn304AndTakesChangedData() throws Exception {
        String first = download("map.json");
        // The full venue file has 12 POIs.
        assertEquals(12, manager.parseJson(first, ResponseData.class).getPois().size());
        File cache = new File(app.getFilesDir(), "map.json");
        // The body is cached in the app's files directory under the name given as the third
        // argument.
        assertEquals(first, new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));

        // unchanged on the server: 304, and the cached file is what the listener gets
        Files.write(cache.toPath(), "{\"pois\":[]}".getBytes(StandardCharsets.UTF_8));
        // The cache was overwritten with a marker, so getting the marker back proves the listener
        // was given the cached file after a 304.
        assertEquals("{\"pois\":[]}", download("map.json"));

        File served = new File(data, "map.json");
        String changed = new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8).replace("Bean Coffee", "Bean Tea");
        Files.write(served.toPath(), changed.getBytes(StandardCharsets.UTF_8));
        // Moves the modification time 5000 ms forward so the server treats the file as changed.
        assertTrue(served.setLastModified(served.lastModified() + 5000));
        assertTrue(download("map.json").contains("Bean Tea"));

        // a lost cache file makes the next request unconditional instead of a 304 with no data
        assertTrue(cache.delete());
        assertTrue(download("map.json").contains("Bean Tea"));

        // a body that fails the shape check gets the cached data, and its date is not kept: the
        // good data served later under that date still arrives instead of a 304
        long broken = served.lastModified() + 5000;
        // A non-JSON body served under a newer date.
        Files.write(served.toPath(), "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(served.setLastModified(broken));
        assertTrue(download("map.json").contains("Bean Tea"));
        Files.write(served.toPath(), changed.replace("Bean Tea", "Bean Juice").getBytes(StandardCharsets.UTF_8));
        assertTrue(served.setLastModified(broken));
        // Served under the same date as the rejected body, the good data still arrives because
        // that date was never stored.
        assertTrue(download("map.json").contains("Bean Juice"));
    }

    @Test
    public void pushCheckAnswersThePostedMajors() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // true sends the majors 10012 and 10001 in a POST body; the answer maps them to store 102.
        manager.callApi(PMPMapSDK.SERVER_URL_PREFIX + "checkSignalAction.do", answer::set, error -> answer.set("error"), true,
                new ArrayList<>(Arrays.asList(10012, 10001)));
        ProximityApiReturn result = manager.parseJson(await(answer), ProximityApiReturn.class);
        // The error code is compared as a double with zero tolerance, so it must be exactly 0.
        assertEquals(0, result.getErrorCode(), 0);
        assertEquals(1, result.getResult().size());
        assertEquals(102, result.getResult().get(0).getStoreId());
    }

    @Test
    public void venueDataIsParsedIntoLinkedModelsAndTheSavedFlightFindsItsGate() throws Exception {
        SandsResponseData sands = manager.parseJson(read("sands.json"), SandsResponseData.class);
        ResponseData map = manager.parseJson(read("map.json"), ResponseData.class);
        manager.setSandsResponseData(sands);
        PMPDataManager.getInstance(app).setResponseData(map);
        manager.setMapResponseData(map);

        // The first node of POI 102 must list 102 back, so the links between POIs and nodes are
        // set up in both directions.
        int node = map.getPoisMap().get(102).getNodeIds().get(0);
        assertTrue(map.getNodesMap().get(node).getPoiIds().contains(102));
        // The first device carries the way-finding UUID and the last one the zonal-push UUID and
        // threshold.
        Devices positioning = map.getDevices().get(0);
        Devices push = map.getDevices().get(map.getDevices().size() - 1);
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", positioning.getBleWayFindingUuid());
        assertEquals("FDA50693-A4E2-4FB1-AFCF-C6EB07647825", push.getBleZonalPushUuid());
        assertEquals(3, push.getThreshold(), 0);
        // The name of POI 102 is read for language id 2.
        assertEquals("豆咖啡", PMPUtil.getLocalizedText(map.getPoisMap().get(102).getName(), 2));
        // The last sands POI carries the shared external id.
        assertEquals(PMPServerManager.SHARED_POI_EXTERNAL_ID, sands.getPoi().get(sands.getPoi().size() - 1).getExternalId());

        // load() runs asynchronously, so the loop below polls the same way as await and reads the
        // gate once the saved flight is present.
        CmsDataManager.getInstance().load();
        AtomicReference<String> gate = new AtomicReference<>();
        for (int i = 0; i < 500 && gate.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (CmsDataManager.getInstance().getSavedFlightResponse() != null) {
                gate.set(PMPPOIByDuration.getSavedFlightGate().getExternalId());
            }
        }
        assertEquals("P104", gate.get());

        // the saved flight's 2100-01-01 00:00 UTC is 08:00 in Hong Kong, on a device in UTC too
        TimeZone device = TimeZone.getDefault();
        // Forcing UTC on the device shows that the departure time is converted to the venue's
        // zone, not the device's.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("08:00", CmsDataManager.getInstance().getSavedFlightResponse().getResult().getDepartureTime());
        } finally {
            // Puts back the device zone for later tests in the same JVM.
            TimeZone.setDefault(device);
        }
    }

    private String read(String file) throws Exception {
        // Reads the test's copy, not the stub folder.
        return new String(Files.readAllBytes(new File(data, file).toPath()), StandardCharsets.UTF_8);
    }
}
