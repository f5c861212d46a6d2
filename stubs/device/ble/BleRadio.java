// Stand-in for the device's BLE radio and AltBeacon's scan service (see the class comment below).
package device.ble;

import android.content.Context;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's BLE radio and AltBeacon's scan service, which can't run off a device:
 * it holds the iBeacons currently "on the air" (UUID, encrypted major, minor, rssi) and, on each
 * scanCycle, hands every Region that BeaconManager is ranging the advertised beacons it matches,
 * through the RangeNotifiers registered with BeaconManager, as the library's scan service does.
 */
public class BleRadio {
    /** Calibrated transmit power (rssi at 1 m) of the advertised beacons. */
    public static final int TX_POWER = -59;

    private static final Map<String, int[]> onAir = new LinkedHashMap<>();
    private static final Map<String, String> uuids = new LinkedHashMap<>();

    /** Starts (or updates) a beacon's advertisement. */
    public static synchronized void advertise(String uuid, int encryptedMajor, int minor, int rssi) {
        String key = uuid.toLowerCase() + ":" + encryptedMajor + ":" + minor;
        onAir.put(key, new int[]{encryptedMajor, minor, rssi});
        uuids.put(key, uuid);
    }

    /** Ends every advertisement. */
    public static synchronized void clear() {
        onAir.clear();
        uuids.clear();
    }

    /** One scan cycle: each ranged Region gets the beacons on the air that it matches. */
    public static void scanCycle(Context context) {
        // the scan service gives beacons a distance model before it reports them
        if (Beacon.getDistanceCalculator() == null)
            Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        List<Beacon> heard = new ArrayList<>();
        synchronized (BleRadio.class) {
            for (Map.Entry<String, int[]> entry : onAir.entrySet()) {
                int[] v = entry.getValue();
                heard.add(new Beacon.Builder().setId1(uuids.get(entry.getKey()))
                        .setId2(Integer.toString(v[0])).setId3(Integer.toString(v[1]))
                        .setRssi(v[2]).setTxPower(TX_POWER).setBeaconTypeCode(0x0215).build());
            }
        }
        for (Region region : new ArrayList<>(beaconManager.getRangedRegions())) {
            List<Beacon> inRegion = new ArrayList<>();
            for (Beacon beacon : heard) {
                if (region.matchesBeacon(beacon))
                    inRegion.add(beacon);
            }
            for (RangeNotifier notifier : new ArrayList<>(beaconManager.getRangingNotifiers())) {
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
    }
}
