/*
 * Drives the indoor location manager end to end. setUp loads a CMS response with six positioning
 * devices, forming the same triangle on maps 2 and 3, and registers a listener that records every
 * callback. The tests then make BleRadio advertise those beacons with encrypted majors, each at
 * the rssi for the user's distance from it. scan() runs one radio scan cycle between main-looper
 * idles and returns the latest fix. The cases cover a fix's position and floor, an unknown beacon,
 * a beacon's parcel round trip, leaving the region after silence, floor-switching filters,
 * Bluetooth off and walking detection.
 */
package com.fensara.mapsdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Parcel;

import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.zenmeria.pmpmap.BeaconReadinessChecker;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.TestVenue;
import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits.internal.FPE16BitsDecrypt;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.ble.BleRadio;

/**
 * Indoor positioning from the CMS devices to the location listener, with the BLE radio stand-in
 * advertising the venue's beacons (encrypted majors) and AltBeacon ranging them.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconPositioningTest {
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * Used by standAt to turn map units into metres, so the triangle's 100-unit sides are 10 m
     * long.
     */
    private static final double MAP_SCALE = 10; // map units per metre
    /** Beacons {major_no, map id, x, y}: a triangle on map 2 and the same one on map 3. */
    private static final int[][] DEVICES = {{101, 2, 0, 0}, {102, 2, 100, 0}, {103, 2, 0, 100},
            {201, 3, 0, 0}, {202, 3, 100, 0}, {203, 3, 0, 100}};

    /**
     * Filled by hex2bin in setUp and used to encrypt every major the radio advertises, so the
     * manager receives encrypted majors as it would from real beacons.
     */
    private final byte[] key = new byte[16];
    private Application app;
    private PMPIndoorLocationManager manager;
    private final List<PMPLocation> fixes = new ArrayList<>();
    /**
     * Each entry is the beacon list from one didIndoorTransmissionsUpdated call.
     */
    private final List<List<PMPBeacon>> transmissions = new ArrayList<>();
    private int exits;
    private final List<PMPLocationManagerError> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears these singletons so each test builds its manager, ranging and server data afresh
        // on this test's application.
        TestVenue.clearStatics(PMPLocationManager.class, "sharedInstance", PMPIndoorLocationManager.class, "instance",
                BeaconManager.class, "sInstance", BeaconReadinessChecker.class, "appContext", PMPServerManager.class, "shared");
        BleRadio.clear();
        app = RuntimeEnvironment.getApplication();
        // Sets up BLE support, the two permissions and an enabled adapter so beacon detection can
        // start; scanningWithBluetoothOffReportsItInsteadOfRanging turns the adapter off again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FPE16BitsDecrypt.hex2bin("YOUR_FPE_DECODER_KEY", key);

        StringBuilder devices = new StringBuilder();
        for (int[] d : DEVICES) {
            // Each device's id and major_no are both its major, with map id, x and y taken from
            // DEVICES; type 1 and uuid 1 match the single device type and uuid in the response
            // below.
            devices.append(devices.length() > 0 ? "," : "").append(String.format("{\"id\":%d,\"major_no\":%d,\"map_id\":%d,\"x\":%d,\"y\":%d,\"z\":0,"
                    + "\"map_device_type_id\":1,\"ble_way_finding_uuid_id\":1}", d[0], d[0], d[1], d[2], d[3]));
        }
        PMPServerManager server = PMPServerManager.getShared(app);
        // map_scale comes from MAP_SCALE, so the manager's scale matches the one standAt uses;
        // device type 1 has threshold 0.
        server.setMapResponseData(server.parseJson("{\"map_scale\":" + MAP_SCALE + ",\"uuids\":[{\"id\":1,\"uuid\":\"" + UUID + "\"}],"
                + "\"map_device_types\":[{\"id\":1,\"name\":\"Positioning\",\"threshold\":0}],\"devices\":[" + devices + "]}", ResponseData.class));

        manager = PMPIndoorLocationManager.getSharedPMPManager(app);
        // Records fixes, transmissions, exits and errors for the assertions, and ignores compass
        // and outdoor updates.
        manager.setLocationListener(new PMPIndoorLocationManager.LocationListener2() {
            public void didIndoorExitRegion() { exits++; }
            public void didOutdoorLocationsUpdated() { }
            public void didIndoorTransmissionsUpdated(List<PMPBeacon> beacons) { transmissions.add(beacons); }
            public void didCompassUpdated(double heading) { }
            public void didError(PMPLocationManagerError error) { errors.add(error); }
            public void didIndoorLocationUpdated(PMPBeaconType type, PMPLocation location) { fixes.add(location); }
        });
    }

    /** rssi of a beacon metres away, by the radio's distance model. */
    private static int rssiAt(double metres) {
        // Inverts the model metres = 0.42093 * (rssi / TX_POWER)^6.9476 + 0.54992. At 5 m the
        // ratio is ((5 - 0.54992) / 0.42093)^(1/6.9476) = 10.572^0.1439, about 1.40, which is then
        // multiplied by TX_POWER. Below 0.54992 m the base is negative, pow gives NaN and the
        // result rounds to 0.
        return (int) Math.round(Math.pow((metres - 0.54992) / 0.42093, 1 / 6.9476) * BleRadio.TX_POWER);
    }

    /** The user stands at (x, y) on map 2 (height 0) or map 3 (height 1): every beacon is heard. */
    private void standAt(double x, double y, int height) {
        for (int[] d : DEVICES) {
            // Zero for beacons on the user's own map and ±8 m for the other map; at height 0, a
            // map 3 beacon gives (3 - 2 - 0) * 8 = 8, and the sign vanishes once squared.
            double dz = (d[1] - 2 - height) * 8; // floors 8 m apart
            // At (30, 40) on height 0, beacon 101 at (0, 0) is sqrt(3² + 4²) = 5 m away and beacon
            // 201 is sqrt(25 + 64), about 9.4 m.
            double metres = Math.sqrt(Math.pow((d[2] - x) / MAP_SCALE, 2) + Math.pow((d[3] - y) / MAP_SCALE, 2) + dz * dz);
            BleRadio.advertise(UUID, FPE16BitsDecrypt.encrypt(key, d[0]), 0, rssiAt(metres));
        }
    }

    private PMPLocation scan() {
        // The first idle runs work posted by initBeacon or a setting, the scan cycle delivers the
        // advertised beacons, and the second idle runs the ranging callbacks; the result is null
        // until some fix has arrived.
        shadowOf(Looper.getMainLooper()).idle();
        BleRadio.scanCycle(app);
        shadowOf(Looper.getMainLooper()).idle();
        return fixes.isEmpty() ? null : fixes.get(fixes.size() - 1);
    }

    @Test
    public void aFixFromThreeBeaconsLandsNearTheTruePointOnTheRightFloor() {
        manager.initBeacon();
        standAt(30, 40, 0);

        PMPLocation fix = scan();

        assertEquals("2", fix.getName());
        // The tolerance of 10 map units is 1 m, which leaves room for the rssi being rounded to an
        // int.
        assertEquals(30, fix.getX(), 10);
        assertEquals(40, fix.getY(), 10);
    }

    @Test
    public void aBeaconThatNoDeviceMatchesIsIgnored() {
        manager.initBeacon();
        standAt(30, 40, 0);
        BleRadio.advertise(UUID, FPE16BitsDecrypt.encrypt(key, 999), 0, -60); // the strongest, unknown

        PMPLocation fix = scan();

        // The last transmission holds six beacons, the venue's own: the seventh, major 999,
        // matches no device and is left out, and the fix still lands near x 30.
        assertEquals(6, transmissions.get(transmissions.size() - 1).size());
        assertEquals(30, fix.getX(), 10);
    }

    @Test
    public void aBeaconReadBackFromAParcelKeepsItsSettingsAndItsUid() {
        // The second identifier is the encrypted value of 102; checkCacheAndReturnUidIntValue
        // recovers 102 after the parcel round trip.
        PMPBeacon beacon = new PMPBeacon(new Beacon.Builder().setId1(UUID).setId2(Integer.toString(FPE16BitsDecrypt.encrypt(key, 102)))
                .setId3("0").setRssi(-60).build());
        beacon.setLocation(new PMPLocation(100, 0, 0, "2"));
        beacon.setThreshold(2.5);
        beacon.setOutdoorPath(Arrays.asList(new PointF(0, 0), new PointF(10, 0)));
        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);

        PMPBeacon read = (PMPBeacon) PMPBeacon.CREATOR.createFromParcel(parcel);

        assertEquals("2", read.getLocation().getName());
        assertEquals(2.5, read.getThreshold(), 0);
        assertEquals(10, read.getOutdoorPath().get(1).x, 0);
        assertEquals(102, read.checkCacheAndReturnUidIntValue());
    }

    @Test
    public void theRegionIsExitedAfterTheSilenceTimeout() {
        manager.initBeacon();
        standAt(30, 40, 0);
        scan();
        // From here no beacon is heard.
        BleRadio.clear();

        // After 19 s of silence there is no exit, and after 2 s more (21 s) there is one, so the
        // silence timeout lies between 19 s and 21 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(0, exits);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, exits);
    }

    @Test
    public void floorFiltersKeepTheFilteredBeaconsOutOfTheFloorVote() {
        // Majors 201 to 203 are map 3's beacons; the filter and its flag are both set before
        // initBeacon.
        manager.setFloorSwitchingFilters(new ArrayList<>(Arrays.asList(201, 202, 203)));
        manager.setEnableFloorSwitchingFilters(true);
        manager.initBeacon();
        standAt(30, 40, 1); // on map 3, whose beacons are filtered out

        // On map 3 its own beacons are the nearest, so a fix named "2" shows that the filtered
        // majors took no part in the floor vote.
        assertEquals("2", scan().getName());
    }

    @Test
    public void scanningWithBluetoothOffReportsItInsteadOfRanging() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.initBeacon(); // not ready: detection waits for Bluetooth
        PMPLocationManager.getShared().start(); // as the kill-app service does

        // Each of the two calls above gives one BLUETOOTH_POWER_OFF, and no region is being
        // ranged.
        assertEquals(Arrays.asList(PMPLocationManagerError.BLUETOOTH_POWER_OFF, PMPLocationManagerError.BLUETOOTH_POWER_OFF), errors);
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangedRegions().isEmpty());
    }

    @Test
    public void whileStillTheFixStaysPinnedUntilTheStepCounterSeesWalking() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer with the sensor manager before walking detection is enabled,
        // so the step reading below has a sensor to come from.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        manager.setEnableWalkingDetection(true);
        manager.initBeacon();
        standAt(30, 40, 0);
        PMPLocation pinned = scan();

        standAt(70, 40, 0);
        // The user has moved to x 70, but with no step the fix keeps the pinned x exactly.
        assertEquals(pinned.getX(), scan().getX(), 0.001);

        // A second passes before the step reading; after it, the next scan follows the user to
        // about x 70.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 14}).build()); // a step
        assertEquals(70, scan().getX(), 10);
    }
}
