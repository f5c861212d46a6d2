/*
 * Exercises proximity and related features on a fully started SDK. setUp resets the singletons,
 * grants BLE and location, starts a local CMS server on stubs/cms-data, starts the SDK with
 * Activity as its main activity, and waits until the venue data is ready. Beacons are heard
 * through hearAlone, which makes BleRadio advertise one encrypted major for one scan cycle; zones
 * can also be entered directly through PMPApplication's notifyProximityEnterRegionCallback.
 * Results come from the SDK callbacks, the data-logging events, the notification manager,
 * CoreEngine's last location and the location manager. Foreground cases build and set up an
 * activity first.
 */
package com.fensara.mapsdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Areas;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.sands.Result;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.external.PromotionCallback;
import com.fensara.mapsdk.external.ProximityMessage;
import com.fensara.mapsdk.utils.PMPUtil;
import com.zenmeria.cmsserver.CmsServer;
import com.zenmeria.pmpmap.BeaconReadinessChecker;
import com.zenmeria.pmpmap.LocationServiceHelper;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.TestVenue;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.RoutingEngine;
import com.zenmeria.pmpmap.datamodel.MapState;
import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits.internal.FPE16BitsDecrypt;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import device.ble.BleRadio;

/**
 * Proximity zones, promotions, background detection, record and playback, GPS and crowd-source,
 * with the SDK started on the stand-in CMS server's venue (stubs/cms-data) and the BLE radio
 * stand-in advertising its beacons.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityTest {
    private static final String WAYFINDING_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String PUSH_UUID = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";
    /**
     * Majors of the venue's lift beacons and push beacons on L1 and L2.
     */
    private static final int LIFT_L1 = 10009, LIFT_L2 = 10010, PUSH_L1 = 10012, PUSH_L2 = 10013;

    private final byte[] key = new byte[16];
    /**
     * Names of every event passed to the data-logging callback set in setUp.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    private CmsServer cms;

    @Before
    public void setUp() throws Exception {
        // Clears singletons across the SDK, location, ranging, engine and utility layers so each
        // test starts on this test's application.
        TestVenue.clearStatics(PMPMapSDK.class, "application", PMPServerManager.class, "shared", PMPDataManager.class, "instance",
                PMPIndoorLocationManager.class, "instance", PMPLocationManager.class, "sharedInstance", CoreEngine.class, "sharedInstance",
                RoutingEngine.class, "shared", BeaconManager.class, "sInstance", BeaconReadinessChecker.class, "appContext", LocationServiceHelper.class, "instance",
                PMPUtil.class, "preferences", CrowdSourceManager.class, "shared");
        // Reset so that onApplicationCreate below starts a load.
        TestVenue.setStatic(PMPMapSDK.class, "loading", false);
        BleRadio.clear();

        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // A sticky battery intent reporting a full battery, so any code that reads the battery
        // state gets a value.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        FPE16BitsDecrypt.hex2bin("YOUR_FPE_DECODER_KEY", key);

        cms = CmsServer.start(0, new File("stubs/cms-data"));
        PMPMapSDK.SERVER_URL_PREFIX = cms.getUrlPrefix();
        PMPMapSDK.setMainActivityClass(Activity.class);
        // proximityMajorsReachTheCrowdSourceLoggerOnAZoneChange replaces this callback, so that
        // test sees only its own events.
        PMPMapSDK.setOnDataLoggingCallback((event, data) -> events.add(event));
        PMPMapSDK.onApplicationCreate(app);
        // Every test begins with the venue data loaded; if the load does not finish, setUp fails
        // after waitFor's 20 s.
        waitFor(() -> PMPDataManager.getInstance(app).isDataReady());
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    /**
     * Polls the condition and idles the main looper with 20 ms sleeps in between, failing after 20
     * s of wall-clock time. A condition already true returns at once, and exceptions from the
     * condition propagate.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** One scan cycle hearing only this beacon, about a metre away. */
    private void hearAlone(String uuid, int majorNo) {
        // Clearing first makes this beacon the only one heard. An rssi equal to TX_POWER gives a
        // ratio of 1, which the model in BeaconPositioningTest's rssiAt puts at 0.42093 + 0.54992,
        // about 0.97 m.
        BleRadio.clear();
        BleRadio.advertise(uuid, FPE16BitsDecrypt.encrypt(key, majorNo), 0, BleRadio.TX_POWER);
        // Idles before the cycle to run pending work and after it to deliver the ranging results.
        shadowOf(Looper.getMainLooper()).idle();
        BleRadio.scanCycle(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushZoneEnteredBringsTheServersMessagesToTheProximityPushCallback() throws Exception {
        final List<Result> pushed = Collections.synchronizedList(new ArrayList<Result>());
        PMPMapSDK.setProximityPushCallback(results -> pushed.addAll(results));
        hearAlone(WAYFINDING_UUID, LIFT_L1); // a fix on map 1, where the push beacon is

        hearAlone(PUSH_UUID, PUSH_L1);
        waitFor(() -> !pushed.isEmpty()); // after the 5 s batch window

        // 501 is the message id the served data gives this push zone, and the location event is
        // logged along the way.
        assertEquals(501, (int) pushed.get(0).getMessageId());
        assertTrue(events.contains("System_Location"));
    }

    @Test
    public void rightAfterTheStartABeaconFixReachesTheEngineAndTheHost() {
        final List<Integer> maps = new ArrayList<>();
        // Records only the map id of each indoor update.
        PMPMapSDK.setIndoorLocationUpdateCallback((x, y, mapId, time, distance) -> maps.add(mapId));

        hearAlone(WAYFINDING_UUID, LIFT_L1);

        // One scan gives exactly one update, on map 1, and the engine's last location carries that
        // map id as its name.
        assertEquals(Arrays.asList(1), maps);
        assertEquals("1", CoreEngine.getInstance().getLastLocation().getName());
    }

    /**
     * JUnit creates a new test instance for each test, so these lists start empty every time;
     * enterPromotionZone's callback fills both.
     */
    private final List<ProximityMessage> detected = new ArrayList<>();
    private final List<Integer> detectedZones = new ArrayList<>();

    /** Enters the promotion's zone, and the other zones given before the main looper runs. */
    private void enterPromotionZone(int... thenSeen) {
        // Each call installs a new callback that adds to the same two lists; clicks are ignored.
        PMPMapSDK.setPromotionCallback(new PromotionCallback() {
            public void onPromotionClicked(int zoneId, String zoneName, MapState state) { }
            public void onPromotionDetected(int zoneId, String zoneName, boolean isEntered, ProximityMessage msg) {
                detected.add(msg);
                detectedZones.add(zoneId);
            }
        });
        // PUSH_L2 is always entered first, and the other majors follow before the looper runs.
        PMPApplication.getPmpApplication().notifyProximityEnterRegionCallback(PUSH_L2, 0, -70, 2, false);
        for (int major : thenSeen) {
            PMPApplication.getPmpApplication().notifyProximityEnterRegionCallback(major, 0, -70, 2, false);
        }
        // Runs all the queued promotion work in one pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aZonalPromotionIsShownOnceADayInTheForeground() {
        // A set-up activity puts the app in the foreground, so promotions reach the callback
        // instead of a notification.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        enterPromotionZone();
        // A second entry on the same day shows nothing more.
        enterPromotionZone();

        assertEquals(1, detected.size());
        assertEquals("PR2", detected.get(0).getId());
        activity.pause();
    }

    @Test
    public void aPromotionReachesTheHostWithTheZoneThatTriggeredIt() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        enterPromotionZone(PUSH_L1);

        // PUSH_L1 is entered too, yet the only zone reported is PUSH_L2's, the zone whose
        // promotion fired.
        assertEquals(Arrays.asList(PUSH_L2), detectedZones);
        activity.pause();
    }

    @Test
    public void welcomePromotionsAndPromotionsWithoutMessagesAreShown() {
        ResponseData data = PMPDataManager.getInstance(app).getResponseData();
        // These edits change the loaded response in memory before any zone is entered, so the
        // promotion logic reads them without a reload.
        data.getPromotions().get(0).setReferenceIds(new ArrayList<>(Arrays.asList(1))); // PR1, welcome type 1, in PUSH_L1's group
        data.getPromotions().get(1).setPromotionMessages(null); // PR2 with its own message only
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        enterPromotionZone(PUSH_L1);

        // Both promotions are shown: PR2 for PUSH_L2 first, then the welcome promotion PR1 through
        // PUSH_L1.
        assertEquals(2, detected.size());
        assertEquals("PR2", detected.get(0).getId());
        assertEquals("PR1", detected.get(1).getId());
        activity.pause();
    }

    @Test
    public void aZonalPromotionInTheBackgroundIsANotificationOpeningTheMainActivity() {
        shadowOf(Looper.getMainLooper()).idle(); // no activity: background

        enterPromotionZone();
        // Two entries give a single notification, as the foreground case gives a single detection.
        enterPromotionZone();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification uses the first channel registered with the notification manager.
        assertEquals(shadowOf(nm).getAllNotifications().get(0).getChannelId(), nm.getNotificationChannels().get(0).getId());
        assertEquals(0, detected.size());
        Intent opened = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Tapping it opens the class given to setMainActivityClass in setUp.
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theAppGoesToTheForegroundOnResumeAndToTheBackgroundASecondAfterPause() throws Exception {
        final List<String> transitions = new ArrayList<>();
        // Records each transition in the order it is reported.
        PMPApplication.getPmpApplication().setBackgroundDetectionNotifier(new PMPBackgroundDetectionNotifier() {
            public void onDidEnterBackground() { transitions.add("background"); }
            public void onDidEnterForeground() { transitions.add("foreground"); }
        });
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Setup resumes the activity, which reports foreground exactly once.
        assertEquals(Arrays.asList("foreground"), transitions);

        activity.pause();
        // Keeps idling and sleeping until the background report follows the pause.
        waitFor(() -> transitions.size() == 2);

        assertEquals("background", transitions.get(1));
        assertEquals(PMPBackgroundStatus.Background, PMPApplication.getPmpApplication().getBgStatus());
    }

    @Test
    public void playingARecordBackGivesTheRecordedFixesAndThenResumesScanning() throws Exception {
        PMPLocationManager manager = PMPLocationManager.getShared();
        // Recording captures the fixes from the two scans that follow.
        manager.startRecording();
        hearAlone(WAYFINDING_UUID, LIFT_L1);
        hearAlone(WAYFINDING_UUID, LIFT_L2);
        String record = manager.stopRecording();

        final List<PMPLocation> played = Collections.synchronizedList(new ArrayList<PMPLocation>());
        // An anonymous PMPIndoorLocationManager subclass, used only as a delegate to collect the
        // played-back fixes.
        manager.addDelegate(new PMPIndoorLocationManager() {
            @Override
            public void didIndoorLocationUpdated(PMPBeaconType type, PMPLocation location) { played.add(location); }
        });
        manager.startPlayBack(record);
        // Playback delivers the recorded fixes; waitFor keeps idling until both have arrived.
        waitFor(() -> played.size() >= 2);
        manager.stopPlayBack();

        assertEquals("1", played.get(0).getName());
        // The first played fix is the map 1 fix from LIFT_L1 at (500, 100), and the second is on
        // map 2 from LIFT_L2.
        assertEquals(500, played.get(0).getX(), 0.01);
        assertEquals(100, played.get(0).getY(), 0.01);
        assertEquals("2", played.get(1).getName());
        // After stopPlayBack the manager is running again.
        assertTrue(manager.isManagerStarted());
    }

    @Test
    public void aGpsFixIsTurnedIntoTheMapPixelAndGivenToTheEngine() {
        // GPS positioning is switched on with an accuracy threshold of 50, and the fix below
        // reports an accuracy of 10.
        PMPMapSDK.getConfiguration().setShouldEnableGPSPositioning(true);
        PMPMapSDK.getConfiguration().setGpsAccuracyThreshold(50);
        // Location updates are started with a built and set-up activity.
        LocationServiceHelper.getInstance(app).startLocationUpdates(Robolectric.buildActivity(Activity.class).setup().get());

        // The venue's 1000 x 600 map at 10 units a metre, centred on map_lat/map_lng: a fix 15 m
        // north and 25 m east of the centre is three quarters of the way up and across
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        // 111320 m to a degree of latitude, so 15 / 111320 degrees is 15 m north.
        fix.setLatitude(22.15 + 15 / 111320.0);
        // A degree of longitude shrinks by cos(latitude), so dividing by cos(22.15°) makes this 25
        // m east.
        fix.setLongitude(113.56 + 25 / (111320 * Math.cos(Math.toRadians(22.15))));
        fix.setAccuracy(10);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // x = 0.75 * 999 = 749.25 and y = 600 - 0.75 * 599 = 150.75, with y counted down from the
        // top.
        assertEquals(0.75 * 999, CoreEngine.getInstance().getLastLocation().getX(), 0.01);
        assertEquals(600 - 0.75 * 599, CoreEngine.getInstance().getLastLocation().getY(), 0.01);
    }

    @Test
    public void proximityMajorsReachTheCrowdSourceLoggerOnAZoneChange() {
        final List<Object> logged = new ArrayList<>();
        // Keeps only the majors of System_CrowdSource events.
        PMPMapSDK.setOnDataLoggingCallback((event, data) -> {
            if ("System_CrowdSource".equals(event)) logged.addAll((List<?>) data.get("majors"));
        });

        PMPApplication.getPmpApplication().notifyProximityEnterRegionCallback(PUSH_L1, 0, -70, 2, false);
        // Entering PUSH_L2 after PUSH_L1 is a zone change, which flushes both majors to the
        // logger.
        PMPApplication.getPmpApplication().notifyProximityEnterRegionCallback(PUSH_L2, 0, -70, 2, false);

        assertTrue(logged.containsAll(Arrays.asList(PUSH_L1, PUSH_L2)));
    }

    @Test
    public void aReadingInATopLevelAreaWithNoSubAreasIsLogged() {
        for (Areas area : PMPDataManager.getInstance(app).getResponseData().getAreas()) {
            // After this loop no area has sub-areas.
            area.setSubAreas(null);
        }

        PMPApplication.getPmpApplication().notifyProximityEnterRegionCallback(PUSH_L1, 0, -70, 2, false);

        // The location event is still logged when only top-level areas exist.
        assertTrue(events.contains("System_Location"));
    }
}
