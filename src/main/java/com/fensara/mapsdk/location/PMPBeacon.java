/*
 * Wraps an AltBeacon Beacon with indoor-map data (location, type, threshold, map scale, outdoor
 * path) and resolves a scanned beacon to its configured counterpart. Configured beacons are built
 * from BaseDevices records, with the device major number split into a major and minor pair.
 * Scanned beacons are decoded into a UID through the shared 16-bit decoder in PMPLocationManager.
 * Decoded UIDs are cached in the manager's uidCache under a "major:minor" key, so
 * checkCacheAndReturnUidIntValue decodes once per key and reads the cache afterwards.
 * transmissionWithCLBeacon and findBeaconByCLBeacon match that UID against the manager's
 * proximityUuids list and copy the configured fields onto the scanned beacon via
 * combineWithLocation.
 */
package com.fensara.mapsdk.location;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zenmeria.starbeacon.beaconsdk.decoder.BeaconDecodeResultListener;
import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits.FPE16BitsDecoder;
import com.fensara.mapsdk.beacon.BaseDevices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

/**
 Main Model for retrieving indoor location
 */
public class PMPBeacon extends Beacon {
    /**
     * Raw major and minor copied from the source beacon's second and third identifiers; the
     * getters read the identifiers, not these fields.
     */
    private int major;
    private int minor;
    private PMPLocation location;
    /**
     * Defaults to false and is only read back through getUsingForTrilateration.
     */
    private boolean usingForTrilateration = false;
    private int beaconType;
    private double threshold;
    /**
     * Filled from bits 8 to 11 of the raw minor by the Beacon constructor; the other constructors
     * leave it at 0.
     */
    private int batteryLevel = 0;
    /**
     * Written by the decode callbacks in getMajorUidValue and returned cast to int; stays -1 if no
     * callback assigns it.
     */
    private long decodedUID = -1;
    /**
     * Sentinel meaning no UID; checkCacheAndReturnUidIntValue starts from it, and onFailure stores
     * it in decodedUID.
     */
    private static int FAIL_INDEX = -1000;
    /**
     * Stored in uidCache while a major:minor key is being decoded. Later lookups return this
     * value as the UID and do not decode again until onSuccess overwrites it.
     */
    private static int Decrypting = -10;

    /**
     * Multiplier from raw distance to map units, used by getScaleDistance.
     */
    private double mapScaleRatio;
    private double outdoorPathRatio;
    private List<PointF> outdoorPath;

    private FPE16BitsDecoder decoder;

    /**
     * 256-entry lookup table for crc8_arr, indexed by the running CRC XOR the next byte.
     */
    private int crcTable[] = {0, 213, 127, 170, 254, 43, 129, 84, 41, 252, 86, 131, 215, 2, 168, 125, 82,
            135, 45, 248, 172, 121, 211, 6, 123, 174, 4, 209, 133, 80,
            250, 47, 164, 113, 219, 14, 90, 143, 37, 240, 141, 88,
            242, 39, 115, 166, 12, 217, 246, 35, 137, 92, 8, 221, 119,
            162, 223, 10, 160, 117, 33, 244, 94, 139, 157, 72, 226, 55,
            99, 182, 28, 201, 180, 97, 203, 30, 74, 159, 53, 224, 207,
            26, 176, 101, 49, 228, 78, 155, 230, 51, 153, 76, 24, 205,
            103, 178, 57, 236, 70, 147, 199, 18, 184, 109, 16, 197,
            111, 186, 238, 59, 145, 68, 107, 190, 20, 193, 149, 64,
            234, 63, 66, 151, 61, 232, 188, 105, 195, 22, 239, 58, 144,
            69, 17, 196, 110, 187, 198, 19, 185, 108, 56, 237, 71, 146,
            189, 104, 194, 23, 67, 150, 60, 233, 148, 65, 235, 62, 106,
            191, 21, 192, 75, 158, 52, 225, 181, 96, 202, 31, 98, 183,
            29, 200, 156, 73, 227, 54, 25, 204, 102, 179, 231, 50, 152,
            77, 48, 229, 79, 154, 206, 27, 177, 100, 114, 167, 13, 216,
            140, 89, 243, 38, 91, 142, 36, 241, 165, 112, 218, 15, 32,
            245, 95, 138, 222, 11, 161, 116, 9, 220, 118, 163, 247, 34,
            136, 93, 214, 3, 169, 124, 40, 253, 87, 130, 255, 42, 128,
            85, 1, 212, 126, 171, 132, 81, 251, 46, 122, 175, 5, 208,
            173, 120, 210, 7, 83, 134, 44, 249};
    private int keyStore[] = {0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    /**
     Default constructor
     */
    public PMPBeacon() {
    }

    /**
     Initialize from parcel data

     @param in    The parcel data to initialize
     */
    protected PMPBeacon(Parcel in) {
        super(in);
        // Fields are read in this fixed order after the base Beacon data, as writeToParcel writes
        // them. major, minor, outdoorPathRatio and batteryLevel are not restored and keep their
        // defaults.
        location = in.readParcelable(PMPLocation.class.getClassLoader());
        beaconType = in.readInt();
        threshold = in.readDouble();
        mapScaleRatio = in.readDouble();
        outdoorPath = in.readArrayList(PointF.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the base Beacon data first, then the extra fields in the same order the parcel
        // constructor reads them; changing one order without the other misreads the parcel.
        super.writeToParcel(out, flags);
        out.writeParcelable(location, flags);
        out.writeInt(beaconType);
        out.writeDouble(threshold);
        out.writeDouble(mapScaleRatio);
        out.writeList(outdoorPath);
    }

    /**
     * Wraps a raw scanned beacon; location and map fields stay unset until combineWithLocation
     * copies them from a configured beacon.
     */
    public PMPBeacon(org.altbeacon.beacon.Beacon beacon) {
        super(beacon);
        major = beacon.getId2().toInt();
        minor = beacon.getId3().toInt();

        // Battery level is the low nibble of the minor's high byte; for minor 0x0A05, (0x0A05 >>
        // 8) & 0xF = 10.
        batteryLevel = (minor >> 8) & 0xF;
        mIdentifiers.set(1, Identifier.fromInt(major));
    }

    /**
     * Copies identifiers through the base class and map fields through combineWithLocation, so
     * batteryLevel is not carried over.
     */
    public PMPBeacon(PMPBeacon beacon) {
        super(beacon);
        major = beacon.getId2().toInt();
        minor = beacon.getId3().toInt();

        combineWithLocation(beacon);
    }

    /**
     * Builds a configured beacon from a settings record with the device major number as major, a
     * fixed minor of 0 and RSSI 0.
     */
    public PMPBeacon(BaseDevices beaconDevice, String proximityUuid, double scaleRatio) {

        this.mIdentifiers.add(Identifier.parse(proximityUuid));
        this.mIdentifiers.add(Identifier.fromInt((int) beaconDevice.getMajorNo()));
        this.mIdentifiers.add(Identifier.fromInt(0));
        this.mRssi = 0;

        // set location
        this.location = new PMPLocation(beaconDevice.getX(), beaconDevice.getY(), beaconDevice.getZ(), String.format(Locale.US, "%d", (int)beaconDevice.getMapId()));

        // set beacon
        this.beaconType = (int)beaconDevice.getMapDeviceTypeId();
        this.threshold = beaconDevice.getThreshold();
        if (beaconDevice.getDeviceOptions() != null) {
            if (beaconDevice.getDeviceOptions().getOutdoorPathRatio() != null) {
                try {
                    // An unparseable ratio leaves outdoorPathRatio at 0.0; null device options
                    // leave both outdoor fields unset.
                    this.outdoorPathRatio = Double.valueOf(beaconDevice.getDeviceOptions().getOutdoorPathRatio());
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            this.outdoorPath = beaconDevice.getDeviceOptions().getNearbyOutdoorNodes();
        }

        this.mapScaleRatio = scaleRatio;
    }

    private native PMPBeacon decryptBeacon(Beacon beacon);

    /**
     * Reduces a raw value to its part below 65535, e.g. 70000 - 70000/65535*65535 = 70000 - 65535
     * = 4465; values up to 65535 pass through unchanged.
     */
    private int getUIDMajor(int rawMajor){
        return rawMajor > 65535 ? rawMajor - rawMajor / 65535 * 65535 : rawMajor;
    }

    /**
     * Returns the quotient by 65535, e.g. 70000/65535 = 1; values up to 65535 give 0. Together
     * with getUIDMajor this splits one UID into a major and minor pair.
     */
    private int getUIDMinor(int rawMajor){
        return rawMajor > 65535 ? rawMajor / 65535 : 0;
    }


    /**
     * Builds a configured beacon whose major and minor are the getUIDMajor/getUIDMinor split of
     * the device major number, so it can match a scanned beacon's decoded UID in
     * findBeaconByCLBeacon; the type comes from deviceTypeId, not the record.
     */
    public PMPBeacon(BaseDevices beaconDevice, String proximityUuid, int deviceTypeId, double scaleRatio) {

        this.mIdentifiers.add(Identifier.parse(proximityUuid));
        this.mIdentifiers.add(Identifier.fromInt(getUIDMajor((int) beaconDevice.getMajorNo())));
        this.mIdentifiers.add(Identifier.fromInt(getUIDMinor((int) beaconDevice.getMajorNo())));
        this.mRssi = 0;

        // set location
        this.location = new PMPLocation(beaconDevice.getX(), beaconDevice.getY(), beaconDevice.getZ(), String.format(Locale.US, "%d", (int)beaconDevice.getMapId()));

        // set beacon
        this.beaconType = deviceTypeId;
        this.threshold = beaconDevice.getThreshold();
        if (beaconDevice.getDeviceOptions() != null) {
            if (beaconDevice.getDeviceOptions().getOutdoorPathRatio() != null) {
                try {
                    this.outdoorPathRatio = Double.valueOf(beaconDevice.getDeviceOptions().getOutdoorPathRatio());
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            this.outdoorPath = beaconDevice.getDeviceOptions().getNearbyOutdoorNodes();
        }

        this.mapScaleRatio = scaleRatio;
    }

    /**
     * Returns the decoded UID for this beacon's reduced major and raw minor, decoding through
     * getMajorUidValue only when the cache has no entry for that key.
     */
    public int checkCacheAndReturnUidIntValue() {
        int retUID = FAIL_INDEX;
        int decOrginalMajor = getOrginalMajor();
        int decOrginalMinor = getMinorIntValue();
        if (PMPLocationManager.getShared().uidCache.containsKey(decOrginalMajor + ":" + decOrginalMinor)) {
            retUID = PMPLocationManager.getShared().uidCache.get(decOrginalMajor + ":" + decOrginalMinor);
        }
        // A missing key leaves retUID at FAIL_INDEX. The key is marked Decrypting before decoding;
        // getMajorUidValue's onSuccess replaces the mark with the UID, while a failed decode
        // leaves the mark in place.
        if (retUID == FAIL_INDEX) {
            Log.d("beacon Log", "beacon log: no Mapping uid= " + retUID
                    + " major=" + decOrginalMajor +
                    " minor=" + decOrginalMinor);
            PMPLocationManager.getShared().uidCache.put(decOrginalMajor + ":" + decOrginalMinor, Decrypting);
            retUID = getMajorUidValue();
        }
        return retUID;
    }

    /**
     Call after TransmissionWithCLBeacon

     @param beacon    PMPBeacon to combine
     @return Combined PMPBeacon
     */
    public PMPBeacon combineWithLocation(PMPBeacon beacon) {
        // Copies the map fields from the configured beacon onto this scanned beacon, keeping this
        // beacon's identifiers, RSSI and distance; the location and path objects are shared by
        // reference.
        this.location = beacon.getLocation();

        this.beaconType = beacon.getBeaconType();
        this.threshold = beacon.getThreshold();
        this.mapScaleRatio = beacon.getMapScaleRatio();
        this.outdoorPathRatio = beacon.getOutdoorPathRatio();
        this.outdoorPath = beacon.getOutdoorPath();

        return this;
    }

    /**
     * Splits sdata into bitLength/8 bytes, most significant first, then runs crc8_arr; with
     * bitLength 16 and sdata 0x1234 the bytes are 0x12 and 0x34. A bitLength below 8 gives an
     * empty array and a CRC of 0.
     */
    int crc8Bit(int sdata, int bitLength) {
        int[] arr = new int[bitLength / 8];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (sdata >> (((arr.length - i) - 1) * 8)) & 255;
        }
        return crc8_arr(arr, arr.length);
    }

    /**
     * Table-driven CRC-8 starting from 0; each entry of sdata must be within 0..255, or the table
     * index goes out of bounds.
     */
    int crc8_arr(int[] sdata, int length) {
        int crc_result = 0;

        for (int j = 0; j < length; j++) {
            crc_result = crcTable[crc_result ^ sdata[j]];
        }
        return crc_result;
    }

    /**
     Find nearby PMPBeacon by using CLBeacon
     @param clBeacon The CLBeacon to match the raw iBeacon in the settings.
     @return The settings PMPBeacon filled with CLBeacon data
     */
    public PMPBeacon findBeaconByCLBeacon(final PMPBeacon clBeacon) {
        // Returns the first beacon in the manager's proximityUuids list that satisfies the
        // predicate, or null.
        PMPBeacon beacon = CollectionUtils.find(PMPLocationManager.getShared().proximityUuids, new Predicate<PMPBeacon>() {
            @Override
            public boolean evaluate(PMPBeacon object) {
                return matchesMajorMinor(object);
            }

            private boolean matchesMajorMinor(PMPBeacon anyBeacon) {
                // Both split values come from clBeacon's cached UID; the first call for a new key
                // may decode, and later calls read whatever uidCache now holds for that key.
                int uid = getUIDMajor(clBeacon.checkCacheAndReturnUidIntValue());
                int uidMajor = anyBeacon.getOrginalMajor();
                int uidMinor = getUIDMinor(clBeacon.checkCacheAndReturnUidIntValue());
                int minorInt = anyBeacon.getMinorIntValue();

                // A UID of 70000 matches a configured beacon with major 4465 and minor 1.
                return (uidMajor == uid && minorInt == uidMinor);
            }
        });
        // A match returns the scanned beacon filled with the configured beacon's fields.
        if (beacon != null) {
            return clBeacon.combineWithLocation(beacon);
        } else {
            return null;
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getBeaconType() {
        return beaconType;
    }

    /**
     Get PMPLocation of the beacon

     @return PMPLocation of the beacon
     */
    public PMPLocation getLocation() {
        return location;
    }

    public int getMajorUidValue() {
        List<Beacon> beaconList = new ArrayList<Beacon>();
        // The decoder receives a fresh Beacon with an empty first identifier and this beacon's raw
        // major and minor as strings.
        beaconList.add(new Beacon.Builder()
                .setId1("")
                .setId2(Integer.toString(getId2().toInt()))
                .setId3(Integer.toString(getId3().toInt())).build());
        // The shared decoder has no handler, so the listener runs before decodeBeacons returns and
        // decodedUID holds this beacon's UID.
        PMPLocationManager.decoder16.decodeBeacons(beaconList, new BeaconDecodeResultListener<Beacon>() {
            @Override
            public void onSuccess(Collection<com.zenmeria.starbeacon.beaconsdk.Beacon> collection, Collection<Beacon> collection1) {
                // Only the first decoded result is used; a null or empty collection leaves
                // decodedUID unchanged.
                if (collection  != null && collection.size() > 0)  {
                    long galaxisBeaconUID = CollectionUtils.get(collection, 0).getUID();
                    decodedUID = galaxisBeaconUID;
                    int decOrginalMajor = getOrginalMajor();
                    int decOrginalMinor = getMinorIntValue();
                    // Stores the UID, narrowed to int, under the same reduced-major:minor key that
                    // checkCacheAndReturnUidIntValue reads.
                    PMPLocationManager.getShared().uidCache.put(decOrginalMajor + ":" + decOrginalMinor, (int)galaxisBeaconUID);
                }
            }

            @Override
            public void onFailure(Collection<Beacon> collection) {
                decodedUID = FAIL_INDEX;
            }
        });
        // Returns the UID narrowed to int, FAIL_INDEX on failure, or the earlier decodedUID if no
        // result arrived.
        return (int)decodedUID;
    }

    public double getMapScaleRatio() {
        return mapScaleRatio;
    }

    public int getMinorIntValue() {
        return getId3().toInt();
    }

    /**
     * Reduced through getUIDMajor, matching how the four-argument constructor stores a configured
     * beacon's major.
     */
    public int getOrginalMajor() {
        return getUIDMajor(getId2().toInt());
    }

    public List<PointF> getOutdoorPath() {
        return this.outdoorPath;
    }

    public double getOutdoorPathRatio() {
        return this.outdoorPathRatio;
    }

    public int getRssiIntValue() {
        return getRssi();
    }

    /**
     Get scaled range

     @return Scaled range
     */
    public double getScaleDistance() {
        // A distance of 2.5 with mapScaleRatio 40 gives 100; the default mapScaleRatio of 0 gives
        // 0.
        return getDistance() * mapScaleRatio;
    }

    public double getThreshold() {
        return this.threshold;
    }

    public boolean getUsingForTrilateration() {
        return usingForTrilateration;
    }

    /**
     * Matches beacons whose decoded UIDs are equal; each apply call may trigger a decode for
     * either beacon through checkCacheAndReturnUidIntValue.
     */
    public com.android.internal.util.Predicate<PMPBeacon> majorEqualsTo() {
        return new com.android.internal.util.Predicate<PMPBeacon>() {
            @Override
            public boolean apply(PMPBeacon beacon) {
                return sameUidAs(beacon);
            }

            private boolean sameUidAs(PMPBeacon beacon) {
                return beacon.checkCacheAndReturnUidIntValue() == checkCacheAndReturnUidIntValue();
            }
        };
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBeaconType(int beaconType) {
        this.beaconType = beaconType;
    }

    /**
     Set new PMPLocation to the beacon

     @param location Location to set
     */
    public void setLocation(PMPLocation location) {
        this.location = location;
    }

    public void setMapScaleRatio(double mapScaleRatio) {
        this.mapScaleRatio = mapScaleRatio;
    }

    public void setOutdoorPath(List<PointF> nearbyNodes) {
        this.outdoorPath = nearbyNodes;

    }

    public void setOutdoorPathRatio(double ratio) {
        this.outdoorPathRatio = ratio;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void setUsingForTrilateration(boolean usingForTrilateration) {
        this.usingForTrilateration = usingForTrilateration;
    }

    @Override
    public String toString() {
        return "{" + getId1() + " :, major=" + getId2() + ", minor=" + getId3() + ", RSSI " + getRssi() + ", accuracy " + getDistance() + "}";
    }


    /**
     Find and matched with the PMPBeacon according to the settings, then fill in the CLBeacon data and returns

     @param clBeacon The CLBeacon to match the raw iBeacon in the settings.
     @return The settings PMPBeacon filled with CLBeacon data
     */
    public PMPBeacon transmissionWithCLBeacon(PMPBeacon clBeacon) {
        // An RSSI of 0 counts as no reading, so such beacons, including configured ones built with
        // RSSI 0, are not matched.
        if (clBeacon.getRssi() == 0)
            return null;

        // Matching uses only clBeacon and the shared proximityUuids list, and on success the
        // result is clBeacon itself.
        return this.findBeaconByCLBeacon(clBeacon);
    }

    public com.android.internal.util.Predicate<PMPBeacon> uuidEqualsTo() {
        return new com.android.internal.util.Predicate<PMPBeacon>() {
            @Override
            public boolean apply(PMPBeacon beacon) {
                return sameUuidAs(beacon);
            }

            private boolean sameUuidAs(PMPBeacon beacon) {
                // Compares first identifiers by their string forms.
                return beacon.getId1().toString().equals(getId1().toString());
            }
        };
    }

    /**
     * Typed as a Beacon creator, but produces PMPBeacon instances through the parcel constructor.
     */
    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public PMPBeacon createFromParcel(final Parcel source) {
            return new PMPBeacon(source);
        }

        @Override
        public PMPBeacon[] newArray(final int size) {
            return new PMPBeacon[size];
        }
    };
}
