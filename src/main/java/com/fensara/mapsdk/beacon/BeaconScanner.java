/*
 * Wraps the app-wide AltBeacon BeaconManager for one caller. startScan checks device and
 * permission state, registers this object as a range notifier and starts ranging one Region per
 * UUID; stop undoes all of that and clears push state. Push and ranging UUIDs are both ranged, and
 * didRangeBeaconsInRegion tells them apart by which list holds the Region. Push results become
 * enter and exit events through the last-heard times in pushInRange.
 */
package com.fensara.mapsdk.beacon;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fensara.mapsdk.location.PMPBeacon;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Scans iBeacons through AltBeacon's BeaconManager, one Region per UUID. Ranging UUIDs report
 * every cycle's beacons; push UUIDs report enter (first heard) and exit (silent for the region
 * exit period) per beacon, by decoded UID. The BeaconManager is shared by all scanners, so each
 * one only handles callbacks for its own Regions.
 */
public class BeaconScanner implements RangeNotifier {
    public static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * The application context is kept instead of the one passed in.
     */
    private final Context context;
    private final BeaconManager beaconManager;
    private BeaconListener listener;
    private final List<Region> rangingRegions = new ArrayList<>();
    private final List<Region> pushRegions = new ArrayList<>();
    /** decoded UID of each push beacon in range → time it was last heard */
    private final Map<Integer, Long> pushInRange = new HashMap<>();

    public BeaconScanner(Context context) {
        this.context = context.getApplicationContext();
        beaconManager = BeaconManager.getInstanceForApplication(this.context);
        // The parser list belongs to the shared manager, so a later scanner finds the layout
        // already there and returns early instead of adding it twice.
        for (BeaconParser parser : beaconManager.getBeaconParsers()) {
            if (IBEACON_LAYOUT.equals(parser.getLayout()))
                return;
        }
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
    }

    public void setListener(BeaconListener listener) {
        this.listener = listener;
    }

    public void setPowerSave(boolean powerSave) {
        // Changes the scan timing of the shared manager, so it affects every scanner.
        beaconManager.setBackgroundMode(powerSave);
    }

    public void startScan(List<String> pushUuids, List<String> rangingUuids, BeaconListener listener) {
        // A null listener keeps the one set earlier.
        if (listener != null)
            this.listener = listener;
        // Stopping first means a repeated start replaces this scanner's regions and push state
        // instead of adding to them.
        stop();

        BeaconError error = checkScanPossible(pushUuids, rangingUuids);
        // On any failed check nothing is started; the error goes to the listener if there is one.
        if (error != null) {
            if (this.listener != null)
                this.listener.didError(error);
            return;
        }

        beaconManager.addRangeNotifier(this);
        for (String uuid : rangingUuids) {
            // hashCode() in the region id keeps this scanner's Regions distinct from another
            // scanner's Regions for the same UUID.
            rangingRegions.add(new Region("pmp-ranging-" + uuid + "-" + hashCode(), Identifier.parse(uuid), null, null));
        }
        for (String uuid : pushUuids) {
            pushRegions.add(new Region("pmp-push-" + uuid + "-" + hashCode(), Identifier.parse(uuid), null, null));
        }
        for (Region region : rangingRegions) {
            beaconManager.startRangingBeacons(region);
        }
        for (Region region : pushRegions) {
            beaconManager.startRangingBeacons(region);
        }
    }

    public void stop() {
        beaconManager.removeRangeNotifier(this);
        for (Region region : rangingRegions) {
            beaconManager.stopRangingBeacons(region);
        }
        for (Region region : pushRegions) {
            beaconManager.stopRangingBeacons(region);
        }
        rangingRegions.clear();
        pushRegions.clear();
        pushInRange.clear();
    }

    private BeaconError checkScanPossible(List<String> pushUuids, List<String> rangingUuids) {
        // Checks run in order and the first failure is reported; e.g. Bluetooth off and permission
        // missing gives BLUETOOTH_POWER_OFF.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return BeaconError.BLE_NOT_SUPPORTED;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        if (adapter == null)
            return BeaconError.BLE_NOT_FOUND;
        if (!adapter.isEnabled())
            return BeaconError.BLUETOOTH_POWER_OFF;
        // On Android 12 (API 31) and later BLUETOOTH_SCAN is also needed; a missing one is
        // reported as LOCATION_PERMISSION_DENIED too.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED))
            return BeaconError.LOCATION_PERMISSION_DENIED;
        // The empty-UUID check comes last, so it is only reported when Bluetooth and permissions
        // are fine.
        if (pushUuids.isEmpty() && rangingUuids.isEmpty())
            return BeaconError.UUID_IS_EMPTY;
        return null;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // Results that arrive with no listener are dropped, and push state is not updated for
        // them.
        if (listener == null)
            return;
        // Regions of other scanners on the shared manager are in neither list and are ignored.
        if (rangingRegions.contains(region)) {
            // The listener gets its own copy of the collection.
            listener.didRangeBeacons(new ArrayList<>(beacons));
        } else if (pushRegions.contains(region)) {
            long now = System.currentTimeMillis();
            for (Beacon beacon : beacons) {
                int uid = new PMPBeacon(beacon).checkCacheAndReturnUidIntValue();
                // A beacon whose UID cannot be decoded (negative) is skipped and never enters.
                if (uid < 0)
                    continue;
                // put returns the previous time; null means this UID was not in range, so enter
                // fires once per stay and later sightings only refresh the time.
                if (pushInRange.put(uid, now) == null) {
                    listener.didProximityEnterRegion(uid, beacon.getId3().toInt(), beacon.getRssi(), beacon.getDistance());
                }
            }
            Iterator<Map.Entry<Integer, Long>> it = pushInRange.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Long> entry = it.next();
                // Exits are only checked when a push region reports; e.g. with an exit period of
                // 10000 ms, an entry last heard 10001 ms ago is removed and reported, and its next
                // sighting enters again.
                if (now - entry.getValue() > BeaconManager.getRegionExitPeriod()) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the map.
                    it.remove();
                    listener.didProximityExitRegion(entry.getKey());
                }
            }
        }
    }
}
