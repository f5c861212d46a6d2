/*
 * Defines an abstract map node with double-typed ids, x, y and z coordinates and a status, plus a
 * list of integer POI ids. Unlike the device classes in this package, it is not Parcelable.
 */
package com.fensara.mapsdk.beacon;

import java.util.ArrayList;

public abstract class BaseNodes {
    public abstract double getId();

    public abstract void setId(double id);

    public abstract double getMapId();

    public abstract void setMapId(double mapId);

    public abstract double getX();

    public abstract void setX(double x);

    public abstract double getY();

    public abstract void setY(double y);

    public abstract double getZ();

    public abstract void setZ(double z);

    public abstract double getStatus();

    public abstract void setStatus(double status);

    /**
     * POI ids use Integer, while every other id in this contract is a double.
     */
    public abstract ArrayList<Integer> getPoiIds();

    public abstract void setPoiIds(ArrayList<Integer> poiIds);
}
