/*
 * Turns ranged beacon readings into indoor location updates for registered delegates, and can
 * record and replay those updates. A lazily created singleton holds the settings, which are
 * persisted in SharedPreferences, along with the scanners and the smoothing state. Each ranging
 * batch enters through didRangeBeacons, which refreshes beaconsById and calls classifyBeacons;
 * that method groups beacons by type and zone, or handles a lift, shuttle bus or POI beacon
 * directly. tryOutdoorEntry may then place the user along an entry path; otherwise resolveLocation
 * votes for a zone and trilaterates. Results pass through smoothLocation and notifyLocation to
 * delegates, and each update re-arms a timer that reports an indoor exit once updates stop. start
 * needs a non-empty list from setProximityUUIDS, and Bluetooth state broadcasts start and stop
 * scanning while the manager runs.
 */
package com.fensara.mapsdk.location;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenmeria.stepcounter.StepCounter;
import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits.FPE16BitsDecoder;
import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving24bits.FPE24BitsDecoder;
import com.fensara.mapsdk.beacon.BeaconError;
import com.fensara.mapsdk.beacon.BeaconListener;
import com.fensara.mapsdk.beacon.BeaconScanner;
import com.fensara.mapsdk.location.Trilateration.KF;
import com.fensara.mapsdk.location.Trilateration.Location;
import com.fensara.mapsdk.location.Trilateration.NonLinear;
import com.fensara.mapsdk.logging.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import map.enterprise.keewee.com.locationmanager.R;

import org.altbeacon.beacon.Beacon;
import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Both scanners report to this listener. Error and proximity callbacks are relayed straight to the
 * delegates, while ranging callbacks feed the positioning pipeline.
 */
public class PMPLocationManager implements BeaconListener {

    public static final String LOG_TAG = "PMPLocationManager";
    /**
     * Declared volatile so that the double-checked creation in getShared(Context) publishes a
     * fully constructed instance to other threads.
     */
    private static volatile PMPLocationManager sharedInstance;
    public static FPE16BitsDecoder decoder16;
    public static FPE24BitsDecoder decoder24;
    /**
     * When set, notifyLocation blends each non-walking fix with lastLocation using lowPassFactor.
     */
    public boolean enableLowPass;
    /**
     * Weight that blendLocations gives to the newest point. With 0.3, a new fix moves the reported
     * position 30% of the way from the previous one.
     */
    public float lowPassFactor;
    /**
     * When true, didRangeBeacons does not clear beaconsById, so a beacon missing from one batch
     * keeps its last reading.
     */
    public boolean enableMovingAverage;
    public int movingAverageSamples;
    /**
     * When set, resolveLocation passes at most maxBeacons of the strongest readings in the active
     * zone to trilateration.
     */
    public boolean enableMaxBeacons;
    public int maxBeacons;
    /**
     * Configured beacons. start refuses to run while this is null or empty, and startScanning
     * splits their distinct UUIDs between the push scanner and the ranging scanner.
     */
    public List<PMPBeacon> proximityUuids;
    /**
     * Number of consecutive batches a newly top-voted zone must lead before resolveLocation makes
     * it activeZone.
     */
    public int floorBeaconDetection;
    public boolean kalmanEnabled;
    public Map<String, Integer> uidCache;
    /**
     * Integer uid values whose beacons are left out of zone voting while floor switching is
     * enabled. The list is persisted as a string set.
     */
    private ArrayList<Integer> floorFilters = new ArrayList<>();
    /**
     * Starts as Unknown. resolveLocation only checks it for EntryIndoor, which it switches to
     * Positioning while accepting a zone change at once.
     */
    private PMPBeaconType currentType;
    /**
     * Zone whose beacon list is used for trilateration.
     */
    private String activeZone;
    /**
     * Zone currently leading the vote and waiting to reach floorBeaconDetection consecutive wins.
     */
    private String candidateZone;
    private long lastUpdateTime;
    private boolean enableFloorSwitching;
    private boolean managerStarted;
    private PMPLocation lastLocation;
    private boolean enableLog;
    private int accuracyFilter;
    private boolean enableAccuracyFilter;
    private boolean blePowerSave = false;
    private boolean walkingDetectionEnabled;
    /**
     * Consecutive batches in which candidateZone has led with a positive weight.
     */
    private int stableCount;
    /**
     * While the user is stationary, the number of smoothed samples after which the held position
     * jumps to the blended one.
     */
    private int stationaryToResume = 5;
    /**
     * Counts stationary smoothing calls since the last jump. It is reset when walking starts and
     * when scanning stops.
     */
    private AtomicInteger walkCounter = new AtomicInteger(0);
    /**
     * Position reported while stationary. It stays fixed until walkCounter exceeds
     * stationaryToResume.
     */
    private PMPLocation walkLocationFirst = null;
    /**
     * Running blend of stationary fixes. It replaces walkLocationFirst at each jump.
     */
    private PMPLocation walkLocationSecond = null;
    /**
     * Plain list. It is iterated on scanner callbacks and on the playback thread.
     */
    private List<PMPLocationManagerNotifier> delegates;
    /**
     * Scratch list that startScanning refills so that each UUID is registered only once.
     */
    private ArrayList<PMPBeacon> beaconsSeen;
    /**
     * Latest reading per beacon, keyed by the id2 string. classifyBeacons reads its values on
     * every batch.
     */
    private Map<String, PMPBeacon> beaconsById;
    /**
     * Delay in seconds before exitRunnable fires after the last location update.
     */
    private int indoorTimeoutSeconds;

    private boolean walkReceiverRegistered = false;
    private AtomicBoolean walking = new AtomicBoolean(false);
    /**
     * Guards the walking flags and smoothing state that walkingReceiver, smoothLocation and
     * stopScanning share.
     */
    private Object lock = new Object();

    /**
     * While set, notifyLocation and exitRunnable append comma-separated records to recordBuffer.
     */
    private AtomicBoolean recording = new AtomicBoolean(false);
    private StringBuilder recordBuffer = null;
    /**
     * Each record stores the milliseconds since the previous event. This value is updated on every
     * notify and every exit, even when not recording.
     */
    private long lastRecordTime = 0;

    private AtomicBoolean playingBack = new AtomicBoolean(false);
    private PlaybackTask playbackTask = null;

    /**
     * Uptime of the last KF call, used to decide when trilaterate calls KF.init again.
     */
    private long lastKalmanTime = 0;

    private SharedPreferences prefs;
    private Context context;
    /**
     * entryBeacon and the two counts are reset by classifyBeacons on every batch and then read by
     * tryOutdoorEntry.
     */
    private PMPBeacon entryBeacon;
    private int entryIndoorCount;
    private int indoorBeaconCount;

    /**
     * Bound to the looper of the thread that creates the manager, so exitRunnable runs on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Fires only when no location update has re-armed it within indoorTimeoutSeconds. It records a
     * type-2 event with the elapsed delay, tells delegates the user left the indoor region, and
     * clears lastLocation. Clearing it means the next fix is not blended with a stale one, and
     * onMapActivityResume won't re-arm the timer until a new fix arrives.
     */
    private Runnable exitRunnable = new Runnable() {
        public void run()
        {
            long now = System.currentTimeMillis();
            if (recording.get()) recordBuffer.append(String.format(Locale.US, "%d,%d\n", 2, now - lastRecordTime));
            for (PMPLocationManagerNotifier delegate : delegates) {
                delegate.didIndoorExitRegion();
            }
            lastRecordTime = now;
            lastLocation = null;
            handler.removeCallbacks(exitRunnable);
        }
    };

    /**
     * Registered by start. STATE_ON restarts scanning, and every other state stops it. The
     * scanningActive guards make repeated broadcasts harmless.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    startScanning();
                } else {
                    stopScanning();
                }
            }
        }
    };

    private boolean scanningActive = false;
    private BeaconScanner rangingScanner;
    private BeaconScanner pushScanner;
    private StepCounter stepCounter;

    /**
     * On step counter broadcasts, copies the walking state. When walking begins, the stationary
     * smoothing state is reset, so the next stationary period starts from a fresh anchor.
     */
    private BroadcastReceiver walkingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (lock) {
                walking.set(stepCounter.isWalking());
                LogManager.d(LOG_TAG, "isWalking %d", walking);
                if (walking.get()) {
                    walkCounter.set(0);
                    walkLocationFirst = null;
                    walkLocationSecond = null;
                }
            }
        }
    };

    /**
     * The context must be assigned before loadSettings, because that method reads preferences and
     * string resources through it.
     */
    private PMPLocationManager(Context context) {

        this.context = context.getApplicationContext();

        uidCache = new HashMap<>();

        loadSettings();

        PMPLocationManager.decoder16 = new FPE16BitsDecoder("YOUR_FPE_DECODER_KEY", context, null);
        PMPLocationManager.decoder24 = new FPE24BitsDecoder("YOUR_FPE_DECODER_KEY", context, null);
    }

    /**
     * Copies every stored reading, sorts the copies by beacon type, and returns lists keyed by
     * "allBeacons", "entryOutdoor", "entryIndoor" and each indoor zone's location name. It returns
     * null when a lift, shuttle bus or POI beacon has already produced the location for this
     * batch. The beacons argument serves only the lift check.
     */
    private Map<String, ArrayList<PMPBeacon>> classifyBeacons(ArrayList<PMPBeacon> beacons) {

        Map<String, ArrayList<PMPBeacon>> classification = new HashMap<>();

        // These per-batch counters must start from zero, or tryOutdoorEntry would see readings
        // from older batches.
        entryIndoorCount = 0;
        indoorBeaconCount = 0;
        entryBeacon = null;
        ArrayList<PMPBeacon> allBeacons = new ArrayList<>();
        boolean containLift = false;

        for (PMPBeacon src : beaconsById.values()) {
            // Works on a copy so that flags set here, such as usingForTrilateration, don't alter
            // the stored reading. Beacons for which transmissionWithCLBeacon returns null are
            // dropped.
            PMPBeacon beacon = new PMPBeacon(src);
            beacon = beacon.transmissionWithCLBeacon(beacon);

            if (beacon != null) {
                allBeacons.add(beacon);
            }
        }

        classification.put("allBeacons", allBeacons);

        for (PMPBeacon beacon : allBeacons) {
            // A lift or shuttle beacon counts only when the batch held exactly one reading with
            // the same id1 and the beacon is inside its threshold. Its fixed location is then
            // reported with isWalking true, which skips low-pass blending.
            if ((beacon.getBeaconType() == PMPBeaconType.LiftInside.getValue()
                    || beacon.getBeaconType() == PMPBeaconType.ShuttleBusInside.getValue())
                    && beacon.getDistance() < beacon.getThreshold()
                    && beacons.size() == 1 && beacon.getId1().equals(beacons.get(0).getId1())) {

                containLift = true;

                beacon.setUsingForTrilateration(true);

                notifyLocation(beacon.getLocation(), true, PMPBeaconType.values()[beacon.getBeaconType()]);
                LogManager.d(LOG_TAG, "Lift beacon detected");
            } else if (beacon.getBeaconType() == PMPBeaconType.Entry.getValue() && beacon.getOutdoorPath() != null && beacon.getOutdoorPath().size() >= 2) {
                entryBeacon = beacon;

                ArrayList<PMPBeacon> entryOutdoor = classification.get("entryOutdoor");
                if (entryOutdoor != null) {
                    entryOutdoor.add(beacon);
                } else {
                    classification.put("entryOutdoor", new ArrayList<>(Arrays.asList(beacon)));
                }
            } else if (beacon.getBeaconType() == PMPBeaconType.EntryIndoor.getValue()
                    && beacon.getDistance() < beacon.getThreshold()) {

                ArrayList<PMPBeacon> entryIndoor = classification.get("entryIndoor");
                if (entryIndoor != null) {
                    entryIndoor.add(beacon);
                } else {
                    classification.put("entryIndoor", new ArrayList<>(Arrays.asList(beacon)));
                }

                ++entryIndoorCount;

            } else if (beacon.getBeaconType() == PMPBeaconType.POI.getValue()) {

                // A threshold of 0 means no distance limit. Otherwise the beacon must be no
                // farther than its threshold.
                if (beacon.getThreshold() == 0 || !(beacon.getDistance() > beacon.getThreshold())) {

                    // select nearest poi beacon
                    ArrayList<PMPBeacon> poiBeacons = new ArrayList<>(allBeacons);
                    CollectionUtils.filter(poiBeacons, new Predicate<PMPBeacon>() {
                        @Override
                        public boolean evaluate(PMPBeacon beacon) {
                            return beacon.getBeaconType() == PMPBeaconType.POI.getValue();
                        }
                    });

                    Collections.sort(poiBeacons, new Comparator() {
                        private int compareRssi(Beacon beacon1, Beacon beacon2) {
                            if (beacon1.getRssi() > beacon2.getRssi()) {
                                return -1;
                            }

                            return beacon1.getRssi() == beacon2.getRssi() ? 0 : 1;
                        }

                        @Override
                        public int compare(Object obj1, Object obj2) {
                            return this.compareRssi((Beacon) obj1, (Beacon) obj2);
                        }
                    });
                    final PMPBeacon poiBeacon = poiBeacons.get(0);

                    // select the same beacon if found multiple poi beacons carry the same uid
                    CollectionUtils.forAllDo(allBeacons, new Closure<PMPBeacon>() {
                        @Override
                        public void execute(PMPBeacon beacon) {
                            if (beacon.checkCacheAndReturnUidIntValue() == poiBeacon.checkCacheAndReturnUidIntValue()) {
                                beacon.setUsingForTrilateration(true);
                            }
                        }
                    });

                    LogManager.d(LOG_TAG, "poi : rssi %f", poiBeacon.getDistance());

                    poiBeacon.setUsingForTrilateration(true);

                    // Unlike the lift case, this goes through updateLocation, so the low-pass
                    // blend applies.
                    updateLocation(poiBeacon.getLocation());
                    LogManager.d(LOG_TAG, "POI beacon detected");

                    // Reuses the lift flag so that the batch ends after the transmissions are
                    // reported.
                    containLift = true;
                }

            } else if (beacon.getBeaconType() != PMPBeaconType.LiftInside.getValue()
                    && beacon.getBeaconType() != PMPBeaconType.ShuttleBusInside.getValue()
                    && beacon.getBeaconType() != PMPBeaconType.Entry.getValue()
                    && beacon.getBeaconType() != PMPBeaconType.EntryIndoor.getValue()
                    && beacon.getBeaconType() != PMPBeaconType.Push.getValue()
                    && (beacon.getThreshold() == 0 || !(beacon.getDistance() > beacon.getThreshold()))) {

                ArrayList<PMPBeacon> store = classification.get(beacon.getLocation().getName());
                if (store != null) {
                    store.add(beacon);
                } else {
                    classification.put(beacon.getLocation().getName(), new ArrayList<>(Arrays.asList(beacon)));
                }

                ++indoorBeaconCount;
            }
        }

        // Returning null makes tryOutdoorEntry return false and resolveLocation return at once, so
        // nothing more is computed for this batch.
        if (containLift) {
            notifyTransmissions(allBeacons);
            return null;
        }

        return classification;
    }

    /**
     * Places the user on the entry beacon's outdoor path when an entry beacon exists and fewer
     * than three indoor or entry-indoor beacons are in range. It returns true when it has produced
     * a location.
     */
    private boolean tryOutdoorEntry(Map<String, ArrayList<PMPBeacon>> classification) {

        if (entryBeacon == null
                || entryIndoorCount >= 3
                || indoorBeaconCount >= 3
                || classification == null
                || classification.isEmpty()) {

            return false;
        }

        Point3D previousPt = Point3D.ORIGIN;
        Point3D nextPt = Point3D.ORIGIN;

        // walk along the entry beacon's outdoor path to place the location
        double pathDistance = entryBeacon.getDistance() * entryBeacon.getOutdoorPathRatio();
        double currentPathDistance = 0;

        for (int i = 0; i < entryBeacon.getOutdoorPath().size() - 1; ++i) {

            previousPt = new Point3D(entryBeacon.getOutdoorPath().get(i).x, entryBeacon.getOutdoorPath().get(i).y, 0);
            nextPt = new Point3D(entryBeacon.getOutdoorPath().get(i + 1).x, entryBeacon.getOutdoorPath().get(i + 1).y, 0);

            // Divides by mapScaleRatio to convert map units into the same units as the beacon
            // distance.
            currentPathDistance = previousPt.distanceTo(nextPt) / entryBeacon.getMapScaleRatio();

            LogManager.d(LOG_TAG, "currentPathDistance " + currentPathDistance);

            if (pathDistance <= currentPathDistance)
                break;
            else {
                pathDistance -= currentPathDistance;

                // If the distance runs past the end of the path, it is set to the full last
                // segment, so the point sits at the path's final vertex.
                if (i == entryBeacon.getOutdoorPath().size() - 2)
                    pathDistance = currentPathDistance;
            }
        }

        Point3D point = Point3D.interpolate(previousPt, nextPt, pathDistance * entryBeacon.getMapScaleRatio());

        PMPLocation location = new PMPLocation(point.getX(), point.getY(), 0, entryBeacon.getLocation().getName());

        entryBeacon.setUsingForTrilateration(true);

        notifyTransmissions(classification.get("allBeacons"));

        // Goes through the stationary smoothing like a trilaterated fix.
        smoothLocation(location);

        return true;
    }

    /**
     * Does nothing while already scanning. Each run creates new scanners and, when walking
     * detection is enabled, registers the walking receiver for the step-count and is-walking
     * actions.
     */
    private void startScanning() {

        if (scanningActive)
            return;

        scanningActive = true;

        if (walkingDetectionEnabled) {
            walkReceiverRegistered = true;
            LocalBroadcastManager.getInstance(context).registerReceiver(walkingReceiver, new IntentFilter("com.zenmeria.stepcounter.stepCountUpdate"));
            LocalBroadcastManager.getInstance(context).registerReceiver(walkingReceiver, new IntentFilter("com.zenmeria.stepcounter.isWalkingUpdate"));
            stepCounter.start();
        }

        rangingScanner = new BeaconScanner(context);
        rangingScanner.setListener(this);
        pushScanner = new BeaconScanner(context);
        pushScanner.setListener(this);

        List<String> pushUuids = new ArrayList<>();
        List<String> iBeaconUuids = new ArrayList<>();

        // Only the first configured beacon for each UUID is kept. Its type decides whether that
        // UUID goes to the push scanner or the ranging scanner.
        beaconsSeen.clear();
        for (final PMPBeacon beacon : proximityUuids) {
            PMPBeacon localBeacon = CollectionUtils.find(beaconsSeen, new Predicate<PMPBeacon>() {
                @Override
                public boolean evaluate(PMPBeacon object) {
                    return object.getId1().equals(beacon.getId1());
                }
            });

            if (localBeacon == null) {
                LogManager.d(LOG_TAG, "beacon.uuid " + beacon.getId1());

                if (beacon.getBeaconType() == PMPBeaconType.Push.getValue()) {
                    pushUuids.add(beacon.getId1().toString());
                } else {
                    iBeaconUuids.add(beacon.getId1().toString());
                }

                beaconsSeen.add(beacon);
            }
        }

        // The ranging scanner ranges the iBeacon UUIDs and the push scanner watches the push UUIDs.
        rangingScanner.startScan(new ArrayList<String>(), iBeaconUuids, this);
        pushScanner.startScan(pushUuids, new ArrayList<String>(), this);
    }

    /**
     * Drops fixes once scanning has stopped. While stationary with walking detection enabled, it
     * holds walkLocationFirst and blends new fixes into walkLocationSecond. With
     * stationaryToResume at 5, calls 1 to 5 report the held point and call 6 jumps to the blend.
     * Those reports pass isWalking true, so notifyLocation does not blend them again.
     */
    private void smoothLocation(PMPLocation location) {

        if (!scanningActive)
            return;

        synchronized (lock) {
            if (!walking.get() && walkingDetectionEnabled) {

                if (walkLocationSecond !=  null) {
                    walkLocationSecond = blendLocations(location, walkLocationSecond);
                } else if (walkLocationFirst ==  null) {
                    walkLocationFirst = location;
                } else {
                    walkLocationSecond = blendLocations(location, walkLocationFirst);
                }

                location = walkLocationFirst;
                walkCounter.incrementAndGet();
                if (walkCounter.get() > stationaryToResume) {
                    walkLocationFirst = walkLocationSecond;
                    location = walkLocationFirst;
                    walkCounter.set(0);
                }

                updateLocation(location, true);
            } else {
                updateLocation(location);
            }
        }
    }

    /**
     * Picks a zone by RSSI-weighted voting with hysteresis, then trilaterates from the active
     * zone's strongest beacons. Delegates receive the transmissions once voting has produced any
     * result.
     */
    private void resolveLocation(Map<String, ArrayList<PMPBeacon>> classification) {

        if (classification == null || classification.isEmpty())
            return;

        List<Map.Entry<String, Double>> sortedZoneWeights = null;

        ArrayList<PMPBeacon> allBeacons = new ArrayList<>();
        // With no stored readings, allBeacons stays empty, no vote is held, and the method ends
        // without notifying anyone.
        if (beaconsById.values().size() > 0) {

            // Joins every list in the map, including "allBeacons". Only numeric zone keys receive
            // votes below.
            for (ArrayList<PMPBeacon> store : classification.values()) {
                allBeacons.addAll(store);
            }

            Collections.sort(allBeacons, new Comparator() {
                private int compareRssi(Beacon beacon1, Beacon beacon2) {
                    if (beacon1.getRssi() > beacon2.getRssi()) {
                        return -1;
                    }

                    return beacon1.getRssi() == beacon2.getRssi() ? 0 : 1;
                }

                @Override
                public int compare(Object obj1, Object obj2) {
                    return this.compareRssi((Beacon) obj1, (Beacon) obj2);
                }
            });
        }

        // resolve location by vote system
        HashMap<String, Double> mapZoneWeights = new HashMap<>();

        for (String zoneName : classification.keySet()) {
            // only numeric zone names take part; predefined keys are excluded
            if (zoneName.matches("^[0-9]*$")) {
                mapZoneWeights.put(zoneName, 0.0);
            }
        }

        // At least two readings are needed before a vote is held.
        if (allBeacons.size() > 1) {

            // Weights decay by 0.9 per counted reading, with at most 10 counted. If the
            // RSSI-ordered readings fall in zones 3, 3 and 5, zone 3 gets 1 + 0.9 = 1.9 and zone 5
            // gets 0.81.
            double weight = 1.0;
            int numOfSample = 10;
            for (final PMPBeacon beacon : allBeacons) {
               Integer filterBeacon = null;

                if (enableFloorSwitching && floorFilters.size() > 0) {
                    filterBeacon = CollectionUtils.find(floorFilters, new Predicate<Integer>() {
                        @Override
                        public boolean evaluate(Integer object) {
                            return object.intValue() == beacon.checkCacheAndReturnUidIntValue();
                        }
                    });
                }

                // Filtered readings and readings without a numeric zone use up neither weight nor
                // samples.
                if (filterBeacon == null && mapZoneWeights.containsKey(beacon.getLocation().getName())) {
                    Double newWeight = mapZoneWeights.get(beacon.getLocation().getName()) + weight;
                    mapZoneWeights.put(beacon.getLocation().getName(), newWeight);
                    weight = weight * 0.9;
                    numOfSample--;
                }

                if (numOfSample <= 0) {
                    break;
                }
            }

            Set<Map.Entry<String, Double>> entryZones = mapZoneWeights.entrySet();
            sortedZoneWeights = new ArrayList<>(entryZones);

            // Sorts in descending order of weight, so index 0 is the winning zone.
            Collections.sort(sortedZoneWeights, new Comparator<Map.Entry<String, Double>>() {
                @Override
                public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
                    return -o1.getValue().compareTo(o2.getValue());
                }
            });
        }

        ArrayList<PMPBeacon> beacons = new ArrayList<>();

        if (sortedZoneWeights != null && sortedZoneWeights.size() > 0) {

            // Example with floorBeaconDetection 3: active zone 3 and winner 5 gives a count of 1.
            // Two more wins for 5 bring the count to 3, and zone 5 becomes active. A win for any
            // other zone in between restarts the count.
            if (candidateZone !=  null) {

                Double zoneWeight = mapZoneWeights.get(candidateZone);
                // A top zone whose weight is 0 means every vote was filtered out, so it does not
                // count as another win.
                if (sortedZoneWeights.get(0).getKey().equals(candidateZone) && zoneWeight != null && zoneWeight > 0) {
                    ++stableCount;
                } else {
                    stableCount = 1;

                    candidateZone = sortedZoneWeights.get(0).getKey();

                    if (currentType == PMPBeaconType.EntryIndoor) {
                        currentType = PMPBeaconType.Positioning;
                        stableCount = floorBeaconDetection;
                    }
                }
            } else {
                // The first vote ever is accepted immediately.
                stableCount = floorBeaconDetection;
                candidateZone = sortedZoneWeights.get(0).getKey();
                activeZone = candidateZone;
            }

            if (stableCount >= floorBeaconDetection) {
                activeZone = sortedZoneWeights.get(0).getKey();
                candidateZone = activeZone;
            }

            // Uses the active zone, which can differ from this batch's winner while a candidate is
            // still building up wins.
            beacons = classification.get(activeZone);

            if (beacons != null) {

                Collections.sort(beacons, new Comparator() {
                    private int compareRssi(Beacon beacon1, Beacon beacon2) {
                        if (beacon1.getRssi() > beacon2.getRssi()) {
                            return -1;
                        }

                        return beacon1.getRssi() == beacon2.getRssi() ? 0 : 1;
                    }

                    @Override
                    public int compare(Object obj1, Object obj2) {
                        return this.compareRssi((Beacon) obj1, (Beacon) obj2);
                    }
                });

                // Takes readings from strongest to weakest, skipping any not closer than
                // accuracyFilter, until maxBeacons are collected.
                if (enableMaxBeacons) {
                    ArrayList<PMPBeacon> sampleBeacons = new ArrayList<>();
                    int count = 0;
                    for (PMPBeacon beacon : beacons) {

                        if (enableAccuracyFilter && !(beacon.getDistance() < accuracyFilter))
                            continue;

                        sampleBeacons.add(beacon);

                        if (++count >= maxBeacons)
                            break;
                    }

                    beacons = sampleBeacons;
                } else if (enableAccuracyFilter)
                    CollectionUtils.filter(beacons, new Predicate<PMPBeacon>() {
                        @Override
                        public boolean evaluate(PMPBeacon beacon) {
                            return beacon.getDistance() < accuracyFilter;
                        }
                    });
            }

            // Trilateration needs at least three anchors. With fewer, no location is produced, but
            // transmissions are still reported.
            if (beacons != null && beacons.size() > 2) {
                for (PMPBeacon beacon : beacons) {
                    beacon.setUsingForTrilateration(true);
                }

                locateByBeacons(beacons);
            }

            notifyTransmissions(classification.get("allBeacons"));
        }
    }

    /**
     * Runs under the lock, so the smoothing state is not reset while smoothLocation or
     * walkingReceiver is using it. The scanners are stopped, and startScanning creates new ones.
     */
    private void stopScanning() {
        synchronized(lock) {
            if (!scanningActive)
                return;

            scanningActive = false;
            walkLocationFirst = null;
            walkLocationSecond = null;
            walkCounter.set(0);
            if (walkReceiverRegistered) {
                walkReceiverRegistered = false;
                LocalBroadcastManager.getInstance(context).unregisterReceiver(walkingReceiver);
                stepCounter.stop();
            }

            rangingScanner.stop();
            pushScanner.stop();
        }
    }

    /**
     * Stored as a string set, so duplicate values collapse and order is lost. commit writes
     * synchronously.
     */
    private void persistFloorFilters() {

        if (floorFilters != null) {
            ArrayList<String> filters = new ArrayList<>();
            for (Integer filter : floorFilters) {
                filters.add(filter.toString());
            }

            HashSet<String> filterSet = new HashSet<>(filters);
            prefs.edit().putStringSet(context.getString(R.string.Preference_FloorSwitchingFilters), filterSet).commit();
        }
    }

    /**
     * Returns null until getShared(Context) has run. PlaybackTask reaches the delegates through
     * this method.
     */
    public static PMPLocationManager getShared() {
        return sharedInstance;
    }

    /**
     * Double-checked locking: the lock is taken only while the instance may still be missing.
     */
    public static PMPLocationManager getShared(Context context) {
        if (sharedInstance == null) {
            synchronized (PMPLocationManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PMPLocationManager(context);

                    PMPLocationManager.decoder16 = new FPE16BitsDecoder("YOUR_FPE_DECODER_KEY", context, null);
                    PMPLocationManager.decoder24 = new FPE24BitsDecoder("YOUR_FPE_DECODER_KEY", context, null);
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Weighted mix in which src1 is the newest point. With a factor of 0.3, src2 x = 10 and src1 x
     * = 20, the result is x = 13. The result takes src1's name and z = 0.
     */
    PMPLocation blendLocations(PMPLocation src1, PMPLocation src2) {

        double x = src2.getX() * (1 - lowPassFactor) + src1.getX() * lowPassFactor;
        double y = src2.getY() * (1 - lowPassFactor) + src1.getY() * lowPassFactor;

        return new PMPLocation(x, y, 0, src1.getName());
    }

    /**
     * prefs must be assigned first, because every setter commits its value back. Stored defaults
     * are therefore written on first run. Floor filters are replaced only when a non-empty set is
     * stored. The method also resets the runtime state and creates the step counter.
     */
    void loadSettings() {
        this.prefs = context.getSharedPreferences("PREF_PMP_LOCATION_SETTINGS", Context.MODE_PRIVATE);
        setEnableMaxNumOfBeaconsDetection(this.prefs.getBoolean(context.getString(R.string.Preference_EnableMaxNumOfBeaconsDetection), false));
        setMaxNumOfBeaconsDetection(this.prefs.getInt(context.getString(R.string.Preference_MaxNumOfBeaconsDetection), 3));
        setEnableMovingAverage(this.prefs.getBoolean(context.getString(R.string.Preference_EnableMovingAverage), false));
        walkingDetectionEnabled = this.prefs.getBoolean(context.getString(R.string.Preference_EnableWalkingDetection), false);
        setNumOfStationaryToResume(this.prefs.getInt(context.getString(R.string.Preference_NumOfStationaryToResume), 5));
        setEnableLowPassFilter(this.prefs.getBoolean(context.getString(R.string.Preference_EnableLowPassFilter), false));
        setLowPassFilterFactor(this.prefs.getFloat(context.getString(R.string.Preference_LowPassFilterFactor), 0.3f));
        setNumOfMovingAverageSample(this.prefs.getInt(context.getString(R.string.Preference_NumOfMovingAverageSample), 3));
        setEnableBeaconAccuracyFilter(this.prefs.getBoolean(context.getString(R.string.Preference_EnableBeaconAccuracyFilter), false));
        setBeaconAccuracyFilter(this.prefs.getInt(context.getString(R.string.Preference_BeaconAccuracyFilter), 10));
        setIndoorLocationTimeOut(this.prefs.getInt(context.getString(R.string.Preference_IndoorLocationOutZoneTimer), 20));
        setEnableFloorSwitchingFilters(this.prefs.getBoolean(context.getString(R.string.Preference_EnableFloorSwitchingFilters), false));
        Set<String> filters = this.prefs.getStringSet(context.getString(R.string.Preference_FloorSwitchingFilters), null);
        if (filters != null && !filters.isEmpty()) {
            this.floorFilters = new ArrayList<>();
            for (String filter : filters) {
                this.floorFilters.add(Integer.valueOf(filter));
            }
        }
        setNumOfFloorBeaconDetection(this.prefs.getInt(context.getString(R.string.Preference_NumOfFloorBeaconDetection), 3));
        setEnableLog(this.prefs.getBoolean(context.getString(R.string.Preference_EnableLog), false));
        setEnableKalmanFilter(this.prefs.getBoolean(context.getString(R.string.Preference_EnableKalmanFilter), false));

        currentType = PMPBeaconType.Unknown;
        lastUpdateTime = 0;
        managerStarted = false;
        stableCount = 0;
        delegates = new ArrayList<>();
        beaconsSeen = new ArrayList<>();
        beaconsById = Collections.synchronizedMap(new HashMap<String, PMPBeacon>());

        this.stepCounter = StepCounter.create(this.context);
    }

    void updateLocation(PMPLocation location) {

        updateLocation(location, false);
    }

    void updateLocation(PMPLocation location, boolean isWalking) {

        notifyLocation(location, isWalking, PMPBeaconType.Positioning);
    }

    /**
     * Ignores null. Unless the fix is flagged as walking, it blends the fix with the previous one,
     * then records it as "0,delay,x,y,name,type", notifies delegates, and restarts the exit
     * countdown through onMapActivityResume.
     */
    void notifyLocation(PMPLocation location, boolean isWalking, PMPBeaconType type) {
        if (location == null)
            return;

        if (enableLowPass && !isWalking && lastLocation !=  null) {
            location = blendLocations(location, lastLocation);
        }

        lastLocation = location;

        long now = System.currentTimeMillis();

        if (recording.get())
            recordBuffer.append(String.format(Locale.US, "%d,%d,%f,%f,%s,%d\n", 0, now - lastRecordTime, location.getX(), location.getY(), location.getName(), type.getValue()));
        for (PMPLocationManagerNotifier delegate : delegates) {
            delegate.didIndoorLocationUpdated(type, location);
        }

        lastRecordTime = now;

        onMapActivityResume();
    }

    void locateByBeacons(List<PMPBeacon> beacons) {
        if (!beacons.isEmpty()) {
            trilaterate(beacons);
        }
    }

    /**
     * Duplicates are detected by identity, so the same object is never added twice.
     */
    public void addDelegate(final PMPLocationManagerNotifier delegate) {
        if (delegate != null) {
            PMPLocationManagerNotifier localDelegate = CollectionUtils.find(delegates, new Predicate<PMPLocationManagerNotifier>() {
                @Override
                public boolean evaluate(PMPLocationManagerNotifier object) {
                    return delegate == object;
                }
            });

            if (localDelegate == null) {
                delegates.add(delegate);
            }
        }
    }

    /**
     * Duplicates are detected by int value. The list is persisted only when it actually changes.
     */
    public void addFloorSwitchingFilter(final Integer filter) {
        if (filter != null) {
            Integer localFilter = CollectionUtils.find(floorFilters, new Predicate<Integer>() {
                @Override
                public boolean evaluate(Integer object) {
                    return object.intValue() == filter.intValue();
                }
            });

            if (localFilter == null) {
                floorFilters.add(filter);
                persistFloorFilters();
            }
        }
    }

    /**
     * Each anchor pairs a beacon's map position with its scaled distance. If NonLinear.determine
     * returns null, nothing is reported.
     */
    void trilaterate(List<PMPBeacon> beacons) {

        Location[] anchors = new Location[beacons.size()];
        int i = 0;
        for (PMPBeacon beacon : beacons) {
            anchors[i++] = new Location(beacon.getLocation().getX(), beacon.getLocation().getY(), 0, beacon.getScaleDistance());
        }

        Location location = NonLinear.determine(anchors);

        if (location != null) {

            if (kalmanEnabled) {
                // KF.init runs again when more than 5000 ms of uptime have passed since the last
                // KF call. Otherwise the new fix goes straight to KF.tracking.
                long nowTime = SystemClock.uptimeMillis();
                if ((nowTime - lastKalmanTime) > 5000) {
                    KF.init(location);
                }
                lastKalmanTime = SystemClock.uptimeMillis();
                location = KF.tracking(location);
            }

            // The location takes the name of the first beacon, the strongest after the caller's
            // sort.
            PMPLocation newLocation =new PMPLocation(location.getX(), location.getY(), 0, beacons.get(0).getLocation().getName());
            smoothLocation(newLocation);
        }
    }

    /**
     * The list can include beacons beyond their threshold. Delegates can read each beacon's
     * usingForTrilateration flag.
     */
    void notifyTransmissions(List<PMPBeacon> beacons) {

        for (PMPLocationManagerNotifier delegate : delegates) {
            delegate.didIndoorTransmissionsUpdated(beacons);
        }
    }

    @Override
    public void didError(BeaconError beaconError) {

        for (PMPLocationManagerNotifier delegate : delegates) {
            delegate.didError(PMPLocationManagerError.fromInt(beaconError.getCode()));
        }
    }

    @Override
    public void didProximityEnterRegion(int uid, int minor, double rssi, double distance) {

        for (PMPLocationManagerNotifier delegate : delegates) {
            delegate.didProximityEnterRegion(uid, minor, rssi, distance);
        }
    }

    @Override
    public void didProximityExitRegion(int uid) {

        for (PMPLocationManagerNotifier delegate : delegates) {
            delegate.didProximityExitRegion(uid);
        }
    }

    /**
     * Only readings with a negative RSSI are kept. A later reading with the same id2 overwrites an
     * earlier one. Processing runs in order: classification, then outdoor entry, then zone voting.
     * Zone voting is skipped when outdoor entry produced a location.
     */
    @Override
    public void didRangeBeacons(List<Beacon> rawbeacons) {

        if (!enableMovingAverage) {
            beaconsById.clear();
        }

        Log.e(LOG_TAG, "didRangeBeacons");

        ArrayList<PMPBeacon> beacons = new ArrayList<>();
        for (Beacon rawbeacon : rawbeacons) {
            if (rawbeacon.getRssi() < 0) {

                PMPBeacon beacon = new PMPBeacon(rawbeacon);
                beaconsById.put(beacon.getId2().toString(), beacon);
                beacons.add(beacon);
            }
        }

        Map<String, ArrayList<PMPBeacon>> classification = classifyBeacons(beacons);

        if (tryOutdoorEntry(classification))
            return;

        resolveLocation(classification);

        Log.e(LOG_TAG, "didRangeBeacons end");
    }

    public void setPowerSave(Boolean isInPowerSaveMode) {

    }

    public int getBeaconAccuracyFilter() {
        return accuracyFilter;
    }

    public List<Integer> getFloorSwitchingFilters() {
        return floorFilters;
    }

    public double getLowPassFilterFactor() {
        return lowPassFactor;
    }

    public int getNumOfFloorBeaconDetection() {
        return floorBeaconDetection;
    }

    public int getNumOfMovingAverageSample() {
        return movingAverageSamples;
    }

    public int getNumOfStationaryToResume() {
        return stationaryToResume;
    }

    public boolean isBlePowerSaveMode() {
        return blePowerSave;
    }

    public boolean isEnableBeaconAccuracyFilter() {
        return enableAccuracyFilter;
    }

    public boolean isEnableFloorSwitchingFilters() {
        return enableFloorSwitching;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public boolean isEnableLowPassFilter() {
        return enableLowPass;
    }

    public boolean isEnableMaxNumOfBeaconsDetection() {
        return enableMaxBeacons;
    }

    public boolean isEnableMovingAverage() {
        return enableMovingAverage;
    }

    public boolean isEnableWalkingDetection() {
        return walkingDetectionEnabled;
    }

    public boolean isManagerStarted() {
        return managerStarted;
    }

    public Boolean isPlayback() {
        return playingBack.get();
    }

    public Boolean isRecording() {
        return recording.get();
    }

    /**
     * Cancels the pending exit so that no exit is reported while paused.
     */
    public void onMapActivityPause() {
        handler.removeCallbacks(exitRunnable);
    }

    /**
     * Also called on every location update, which restarts the countdown. The default of 20
     * seconds posts the runnable 20000 ms ahead. Without a known location the timer is not armed.
     */
    public void onMapActivityResume() {
        if (lastLocation != null) {
            handler.removeCallbacks(exitRunnable);
            handler.postDelayed(exitRunnable, indoorTimeoutSeconds * 1000);
        }
    }

    /**
     * Persists only when there was something to clear.
     */
    public void removeAllFloorSwitchingFilter() {
        if (!floorFilters.isEmpty()) {
            floorFilters.clear();
            persistFloorFilters();
        }
    }

    /**
     * Removes by identity, matching addDelegate.
     */
    public void removeDelegate(final PMPLocationManagerNotifier delegate) {
        if (delegate != null) {
            PMPLocationManagerNotifier localDelegate = CollectionUtils.find(delegates, new Predicate<PMPLocationManagerNotifier>() {
                @Override
                public boolean evaluate(PMPLocationManagerNotifier object) {
                    return delegate == object;
                }
            });

            if (localDelegate != null) {
                delegates.remove(localDelegate);
            }
        }
    }

    public void removeFloorSwitchingFilter(final Integer filter) {
        if (filter != null) {
            Integer localFilter = CollectionUtils.find(floorFilters, new Predicate<Integer>() {
                @Override
                public boolean evaluate(Integer object) {
                    return object.intValue() == filter.intValue();
                }
            });

            if (localFilter != null) {
                floorFilters.remove(localFilter);
                persistFloorFilters();
            }
        }
    }

    /**
     * Like the other setters here, it applies the value at once and commits it synchronously to
     * preferences, so it survives restarts through loadSettings.
     */
    public void setBeaconAccuracyFilter(int accuracyFilter) {
        this.accuracyFilter = accuracyFilter;
        prefs.edit().putInt(context.getString(R.string.Preference_BeaconAccuracyFilter), accuracyFilter).commit();
    }

    /**
     * Not persisted. It applies to the scanners that exist now.
     */
    public void setBlePowerSaveMode(boolean blePowerSave) {
        this.blePowerSave = blePowerSave;
        if (rangingScanner != null) {
            rangingScanner.setPowerSave(blePowerSave);
        }
        if (pushScanner != null) {
            pushScanner.setPowerSave(blePowerSave);
        }
    }

    public void setEnableBeaconAccuracyFilter(final boolean enableAccuracyFilter) {
        this.enableAccuracyFilter = enableAccuracyFilter;
        prefs.edit().putBoolean(context.getString(R.string.Preference_EnableBeaconAccuracyFilter), enableAccuracyFilter).commit();
    }

    public void setEnableFloorSwitchingFilters(final boolean enableFloorSwitching) {
        this.enableFloorSwitching = enableFloorSwitching;
        prefs.edit().putBoolean(context.getString(R.string.Preference_EnableFloorSwitchingFilters), enableFloorSwitching).commit();
    }

    public void setEnableKalmanFilter(final boolean enableKalmanFilter) {
        this.kalmanEnabled = enableKalmanFilter;
        prefs.edit().putBoolean(context.getString(R.string.Preference_EnableKalmanFilter), enableKalmanFilter).commit();
    }

    public void setEnableLog(final boolean enableLog) {
        this.enableLog = enableLog;
        prefs.edit().putBoolean(context.getString(R.string.Preference_EnableLog), enableLog).commit();
        LogManager.setVerboseLoggingEnabled(this.enableLog);
    }

    public void setEnableLowPassFilter(final boolean enableLowPassFilter) {
        this.enableLowPass = enableLowPassFilter;
        prefs.edit().putBoolean(context.getString(R.string.Preference_EnableLowPassFilter), enableLowPassFilter).commit();
    }

    public void setEnableMaxNumOfBeaconsDetection(final boolean enableMaxBeaconsDetection) {
        this.enableMaxBeacons = enableMaxBeaconsDetection;
        prefs.edit().putBoolean(context.getString(R.string.Preference_EnableMaxNumOfBeaconsDetection), enableMaxBeaconsDetection).commit();
    }

    public void setEnableMovingAverage(final boolean enableMovingAverage) {
        this.enableMovingAverage = enableMovingAverage;
        prefs.edit().putBoolean(context.getString(R.string.Preference_EnableMovingAverage), enableMovingAverage).commit();
    }

    /**
     * Takes effect at the next startScanning, where the walking receiver is registered.
     */
    public void setEnableWalkingDetection(final boolean enableWalkingDetection) {
        this.walkingDetectionEnabled = enableWalkingDetection;
        prefs.edit().putBoolean(context.getString(R.string.Preference_EnableWalkingDetection), enableWalkingDetection).commit();
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it are seen here
     * too.
     */
    public void setFloorSwitchingFilters(final ArrayList<Integer> filters) {
        this.floorFilters = filters;
        persistFloorFilters();
    }

    /**
     * The value is in seconds. onMapActivityResume multiplies it by 1000.
     */
    public void setIndoorLocationTimeOut(final int indoorLocationTimeOut) {
        this.indoorTimeoutSeconds = indoorLocationTimeOut;
        prefs.edit().putInt(context.getString(R.string.Preference_IndoorLocationOutZoneTimer), indoorLocationTimeOut).commit();
    }

    public void setLowPassFilterFactor(final float lowPassFilterFactor) {
        this.lowPassFactor = lowPassFilterFactor;
        prefs.edit().putFloat(context.getString(R.string.Preference_LowPassFilterFactor), lowPassFilterFactor).commit();
    }

    public void setMaxNumOfBeaconsDetection(final int maxNumOfBeaconsDetection) {
        this.maxBeacons = maxNumOfBeaconsDetection;
        prefs.edit().putInt(context.getString(R.string.Preference_MaxNumOfBeaconsDetection), maxNumOfBeaconsDetection).commit();
    }

    public void setNumOfFloorBeaconDetection(final int numOfFloorBeaconDetection) {
        this.floorBeaconDetection = numOfFloorBeaconDetection;
        prefs.edit().putInt(context.getString(R.string.Preference_NumOfFloorBeaconDetection), numOfFloorBeaconDetection).commit();
    }

    public void setNumOfMovingAverageSample(final int numOfMovingAverageSample) {
        this.movingAverageSamples = numOfMovingAverageSample;
        prefs.edit().putInt(context.getString(R.string.Preference_NumOfMovingAverageSample), numOfMovingAverageSample).commit();
    }

    public void setNumOfStationaryToResume(final int numOfStationaryToResume) {
        this.stationaryToResume = numOfStationaryToResume;
        prefs.edit().putInt(context.getString(R.string.Preference_NumOfStationaryToResume), numOfStationaryToResume).commit();
    }

    /**
     * Read at the next startScanning. start refuses to run while this list is null or empty.
     */
    public void setProximityUUIDS(List<PMPBeacon> proximityUuids) {
        this.proximityUuids = proximityUuids;
    }

    /**
     * Ignored during playback, when already started, or with no configured beacons. It scans at
     * once, without waiting for a Bluetooth STATE_ON broadcast.
     */
    public void start() {
        if (isPlayback() || managerStarted)
            return;

        if (this.proximityUuids == null)
            return;

        if (this.proximityUuids.size() == 0)
            return;

        Log.e(LOG_TAG, "start");

        managerStarted = true;
        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        startScanning();
    }

    /**
     * Stops live positioning first, so replayed and live updates don't mix. content is text in the
     * format returned by stopRecording, one record per line.
     */
    public void startPlayBack(String content) {

        if (playingBack.get())
            return;

        playingBack.set(true);
        this.stop();

        String[] records = content.split("\n");
        playbackTask = new PlaybackTask(records);
        playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each record's delay is measured from this start time.
     */
    public void startRecording() {
        if (recording.get())
            return;

        recording.set(true);
        recordBuffer = new StringBuilder();
        lastRecordTime = System.currentTimeMillis();
    }

    /**
     * Does nothing unless started. It unregisters the Bluetooth receiver, then stops scanning.
     */
    public void stop() {
        if (managerStarted) {
            Log.e(LOG_TAG, "stop");
            managerStarted = false;
            context.unregisterReceiver(bluetoothReceiver);
            stopScanning();
        }
    }

    /**
     * cancel(true) interrupts a sleeping replay. start then resumes live positioning if beacons
     * are configured.
     */
    public void stopPlayBack() {

        if (!playingBack.get())
            return;

        playbackTask.cancel(true);
        playbackTask = null;
        playingBack.set(false);
        this.start();
    }

    /**
     * Returns the recorded text, or an empty string when not recording. The buffer stays in place
     * until the next startRecording.
     */
    public String stopRecording() {
        if (recording.get()) {
            recording.set(false);

            if (recordBuffer != null)
                return recordBuffer.toString();
        }

        return "";
    }

    /**
     * Replays recorded lines on a pool thread, so delegates receive these callbacks off the main
     * thread. It reaches the manager through getShared().
     */
    static class PlaybackTask extends AsyncTask {

        String[] records;

        public PlaybackTask(String[] records) {
            this.records = records;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Replays the whole recording again and again until cancelled. The interrupt from
            // cancel(true) is caught here, after which isCancelled ends the loop.
            while (!isCancelled()) {
                try {
                    for (String record : records) {
                        Log.e(PMPLocationManager.LOG_TAG, "playback record " + record);
                        String[] components  = record.split(",");
                        // The codes match the writers: 0 comes from notifyLocation, 2 from
                        // exitRunnable, and 1 is skipped.
                        switch (Integer.valueOf(components[0])){
                            case 0:{
                                long time = Long.valueOf(components[1]);
                                // Sleeps for the recorded gap, so the replay keeps the original
                                // timing.
                                Thread.sleep(time);

                                for (PMPLocationManagerNotifier delegate : PMPLocationManager.getShared().delegates) {
                                    // The stored type value is used as an index into
                                    // PMPBeaconType.values(). The coordinates were written with
                                    // Locale.US, so they parse with a dot as the decimal
                                    // separator.
                                    delegate.didIndoorLocationUpdated(PMPBeaconType.values()[Integer.valueOf(components[5])],
                                            new PMPLocation(
                                                    Float.valueOf(components[2]),
                                                    Float.valueOf(components[3]),
                                                    0.0,
                                                    components[4])
                                    );

                                    // Sends a one-element list holding a default PMPBeacon in
                                    // place of real transmissions.
                                    delegate.didIndoorTransmissionsUpdated(Arrays.asList(new PMPBeacon()));
                                }
                                break;
                            }
                            case 1:{
                                break;
                            }
                            case 2:{
                                long time = Long.valueOf(components[1]);
                                Thread.sleep(time);

                                for (PMPLocationManagerNotifier delegate : PMPLocationManager.getShared().delegates) {
                                    delegate.didIndoorExitRegion();
                                }
                                break;
                            }
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
