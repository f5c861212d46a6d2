/*
 * Defines an abstract Parcelable contract for device options: a list of nodes, an outdoor path
 * ratio held as text, and the points of nearby outdoor nodes. The default parcel write stores
 * nothing, so a subclass has to override it to carry any of its data.
 */
package com.fensara.mapsdk.beacon;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public abstract class BaseDeviceOptions implements Parcelable {

    public abstract ArrayList<? extends BaseNodes> getNodes();
    public abstract void setNodes(ArrayList<? extends BaseNodes> nodes);
    public abstract String getOutdoorPathRatio();
    public abstract void setOutdoorPathRatio(String outdoorPathRatio);
    public abstract ArrayList<PointF> getNearbyOutdoorNodes();
    public abstract void setNearbyOutdoorNodes(ArrayList<PointF> nearbyOutdoorNodes);

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
