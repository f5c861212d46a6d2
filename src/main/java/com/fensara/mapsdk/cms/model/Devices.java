/*
 * Represents one device placed on a map, with its coordinates, group, major number, status and
 * options. It derives its two BLE UUID strings and its threshold from lookup maps keyed by id. The
 * JSONObject constructor does this at once from the maps it receives. A Gson-filled instance needs
 * setUuidMap, setDeviceTypes and setNodes, then build(): build copies the UUID strings and the
 * threshold into fields and hands the nodes to its DeviceOptions so the nearby points resolve. The
 * UUID and threshold getters also re-derive their values from the maps whenever the maps are set.
 */
package com.fensara.mapsdk.cms.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.fensara.mapsdk.beacon.BaseDevices;
import com.fensara.mapsdk.beacon.BaseNodes;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Devices extends BaseDevices implements Parcelable {

    public Devices() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Only the fields written there
     * are restored; id, aaZoneId, zoneId, the maps and the nodes keep their defaults.
     */
    private Devices(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
        z = in.readDouble();
        deviceOptions = in.readParcelable(DeviceOptions.class.getClassLoader());
        bleZonalPushUuidId = in.readDouble();
        mapDeviceTypeId = in.readDouble();
        deviceName = in.readString();
        deviceGroupId = in.readDouble();
        majorNo = in.readDouble();
        mapId = in.readDouble();
        bleWayFindingUuidId = in.readDouble();
        status = in.readDouble();
        bleWayFindingUuid = in.readString();
        bleZonalPushUuid = in.readString();
        threshold = in.readDouble();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Devices createFromParcel(Parcel in) {
            return new Devices(in);
        }

        @Override
        public Devices[] newArray(int size) {
            return new Devices[size];
        }
    };

    @SerializedName("id")
    private double id;

    @SerializedName("aa_zone_id")
    private double aaZoneId;

    @SerializedName("x")
    private double x;

    @SerializedName("y")
    private double y;

    @SerializedName("z")
    private double z;

    @SerializedName("area_id")
    private double zoneId;

    @SerializedName("device_options")
    private DeviceOptions deviceOptions;

    @SerializedName("ble_zonal_push_uuid_id")
    private double bleZonalPushUuidId;

    @SerializedName("map_device_type_id")
    private double mapDeviceTypeId;

    @SerializedName("device_name")
    private String deviceName;

    @SerializedName("device_group_id")
    private double deviceGroupId;

    @SerializedName("major_no")
    private double majorNo;

    @SerializedName("map_id")
    private double mapId;

    @SerializedName("ble_way_finding_uuid_id")
    private double bleWayFindingUuidId;

    /**
     * status carries no annotation, so Gson matches it by the field name "status".
     */
    private double status;

    /**
     * uuidMap maps a UUID id to its UUID string, and deviceTypes maps a device type id to its
     * threshold. Both are looked up with this device's double ids as keys.
     */
    private HashMap<Double, String> uuidMap;
    private HashMap<Double, Double> deviceTypes;
    private String bleWayFindingUuid;
    private String bleZonalPushUuid;
    private double threshold;

    private ArrayList<? extends BaseNodes> nodes;

    public double getAaZoneId() {
        return aaZoneId;
    }

    public HashMap<Double, Double> getDeviceTypes() {
        return deviceTypes;
    }

    public ArrayList<? extends BaseNodes> getNodes() {
        return nodes;
    }

    @Override
    public double getBleWayFindingUuidId() {
        if (uuidMap != null) {
            this.bleWayFindingUuid = uuidMap.get(this.bleWayFindingUuidId);
        }
        return bleWayFindingUuidId;
    }

    @Override
    public double getBleZonalPushUuidId() {
        return bleZonalPushUuidId;
    }

    @Override
    public double getDeviceGroupId() {
        return deviceGroupId;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public DeviceOptions getDeviceOptions() {
        return deviceOptions;
    }

    @Override
    public double getId() {
        return id;
    }

    @Override
    public double getMajorNo() {
        return majorNo;
    }

    @Override
    public double getMapDeviceTypeId() {
        return mapDeviceTypeId;
    }

    @Override
    public double getMapId() {
        return mapId;
    }

    @Override
    public double getStatus() {
        return status;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    public double getZoneId() {
        return zoneId;
    }

    public void setAaZoneId(double aaZoneId) {
        this.aaZoneId = aaZoneId;
    }

    public void setBleWayFindingUuidId(double bleWayFindingUuidId) {
        this.bleWayFindingUuidId = bleWayFindingUuidId;
    }

    public void setBleZonalPushUuidId(double bleZonalPushUuidId) {
        this.bleZonalPushUuidId = bleZonalPushUuidId;
    }

    public void setDeviceGroupId(double deviceGroupId) {
        this.deviceGroupId = deviceGroupId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceOptions(DeviceOptions deviceOptions) {
        this.deviceOptions = deviceOptions;
    }

    public void setDeviceTypes(HashMap<Double, Double> deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setMajorNo(double majorNo) {
        this.majorNo = majorNo;
    }

    public void setMapDeviceTypeId(double mapDeviceTypeId) {
        this.mapDeviceTypeId = mapDeviceTypeId;
    }

    public void setMapId(double mapId) {
        this.mapId = mapId;
    }

    @Override
    public void setNodes(ArrayList<? extends BaseNodes> nodes) {
        this.nodes = nodes;
    }

    public void setStatus(double status) {
        this.status = status;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setZoneId(double zoneId) {
        this.zoneId = zoneId;
    }

    public double getZ() {
        return z;
    }

    public HashMap<Double, String> getUuidMap() {
        return uuidMap;
    }

    public void setUuidMap(HashMap<Double, String> uuidMap) {
        this.uuidMap = uuidMap;
    }

    /**
     * Requires non-null uuidMap and deviceTypes, and deviceTypes must contain mapDeviceTypeId
     * because its value is unboxed directly. Numeric keys are read with optDouble, so missing ones
     * become NaN. A UUID id absent from uuidMap leaves that string null. device_options is parsed
     * only when it is a JSON object, and it uses the given nodes.
     */
    public Devices(JSONObject obj, HashMap<Double, String> uuidMap, HashMap<Double, Double> deviceTypes, ArrayList<Nodes> nodes) {
        this.id = obj.optDouble("id");
        this.x = obj.optDouble("x");
        if (obj.optJSONObject("device_options") != null) {
            this.deviceOptions = new DeviceOptions(obj.optJSONObject("device_options"), nodes);
        }
        this.y = obj.optDouble("y");
        this.z = obj.optDouble("z");
        this.bleZonalPushUuidId = obj.optDouble("ble_zonal_push_uuid_id");
        this.mapDeviceTypeId = obj.optDouble("map_device_type_id");
        this.deviceName = obj.optString("device_name");
        this.deviceGroupId = obj.optDouble("device_group_id");
        this.majorNo = obj.optDouble("major_no");
        this.mapId = obj.optDouble("map_id");
        this.bleWayFindingUuidId = obj.optDouble("ble_way_finding_uuid_id");
        this.status = obj.optDouble("status");
        this.bleWayFindingUuid = uuidMap.get(bleWayFindingUuidId);
        this.bleZonalPushUuid = uuidMap.get(bleZonalPushUuidId);

        this.threshold = deviceTypes.get(mapDeviceTypeId).doubleValue();
    }

    /**
     * When deviceTypes is set, the threshold is looked up again on every call, so changing
     * mapDeviceTypeId or the map changes the result. Otherwise the value stored by the
     * constructor, build or the parcel is returned.
     */
    public double getThreshold() {
        if (deviceTypes != null) {
            this.threshold = deviceTypes.get(mapDeviceTypeId).doubleValue();
        }
        return threshold;
    }

    /**
     * Follows the same refresh rule as the threshold. With a map set, the string tracks the
     * current id; without one, the stored value is returned, such as the one restored from a
     * parcel.
     */
    public String getBleWayFindingUuid() {
        if (uuidMap != null) {
            this.bleWayFindingUuid = uuidMap.get(bleWayFindingUuidId);
        }
        return bleWayFindingUuid;
    }

    public String getBleZonalPushUuid() {
        if (uuidMap != null) {
            this.bleZonalPushUuid = uuidMap.get(bleZonalPushUuidId);
        }
        return bleZonalPushUuid;
    }

    /**
     * Call this after the maps and nodes are set on a Gson-created instance. Each step runs only
     * when its input is set. Passing the nodes on lets DeviceOptions resolve its nearby points,
     * which only works if that list was not read earlier.
     */
    public void build() {
        if (uuidMap != null) {
            this.bleWayFindingUuid = uuidMap.get(bleWayFindingUuidId);
            this.bleZonalPushUuid = uuidMap.get(bleZonalPushUuidId);
        }

        if (deviceTypes != null) {
            this.threshold = deviceTypes.get(mapDeviceTypeId).doubleValue();
        }

        if (this.deviceOptions != null) {
            this.deviceOptions.setNodes(this.nodes);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order defines the format. The Parcel constructor reads the same fields in this
        // order, so adding or moving one needs the matching change there.
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeDouble(z);
        dest.writeParcelable(deviceOptions, flags);
        dest.writeDouble(bleZonalPushUuidId);
        dest.writeDouble(mapDeviceTypeId);
        dest.writeString(deviceName);
        dest.writeDouble(deviceGroupId);
        dest.writeDouble(majorNo);
        dest.writeDouble(mapId);
        dest.writeDouble(bleWayFindingUuidId);
        dest.writeDouble(status);
        dest.writeString(bleWayFindingUuid);
        dest.writeString(bleZonalPushUuid);
        dest.writeDouble(threshold);
    }
}
