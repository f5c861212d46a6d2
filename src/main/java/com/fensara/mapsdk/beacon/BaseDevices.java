/*
 * Defines an abstract Parcelable device record with numeric ids for the device, map, group and
 * type, a name, x, y and z coordinates, a threshold, BLE wayfinding and zonal-push UUIDs with
 * their ids, a major number and a status. Every numeric field, ids included, is a double. It links
 * to node lists and to a BaseDeviceOptions object and leaves a no-argument build step to
 * subclasses.
 */
package com.fensara.mapsdk.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public abstract class BaseDevices implements Parcelable{

    public abstract double getId();

    public abstract void setId(double id);

    public abstract double getMapId();

    public abstract void setMapId(double mapId);

    public abstract double getDeviceGroupId();

    public abstract void setDeviceGroupId(double deviceGroupId);

    public abstract double getMapDeviceTypeId();

    public abstract void setMapDeviceTypeId(double mapDeviceTypeId);

    public abstract String getDeviceName();

    public abstract void setDeviceName(String deviceName);

    public abstract double getX();

    public abstract void setX(double x);

    public abstract double getY();

    public abstract void setY(double y);

    public abstract double getZ();

    public abstract void setZ(double z);

    /**
     * The threshold, like the two UUID strings below, has only a getter in this contract.
     */
    public abstract double getThreshold();

    public abstract double getBleWayFindingUuidId();

    public abstract void setBleWayFindingUuidId(double bleWayFindingUuidId);

    public abstract String getBleWayFindingUuid();

    public abstract double getBleZonalPushUuidId();

    public abstract void setBleZonalPushUuidId(double bleZonalPushUuidId);

    public abstract String getBleZonalPushUuid();

    public abstract double getMajorNo();

    public abstract void setMajorNo(double majorNo);

    public abstract double getStatus();

    public abstract void setStatus(double status);

    /**
     * Nodes can be set here, but this contract exposes reading them only through getDeviceOptions.
     */
    public abstract void setNodes(ArrayList<? extends BaseNodes> nodes);

    public abstract BaseDeviceOptions getDeviceOptions();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing by default, so a subclass must override this for its fields to survive
     * parcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    public abstract void build();
}
