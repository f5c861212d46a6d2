/*
 * Holds a map position and the decimal id of its map, and passes between components as a
 * Parcelable. writeToParcel writes x, y, z, then name, and the Parcel constructor reads them back
 * in that same order; the two must stay matched.
 */
package com.fensara.mapsdk.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A position on a map in map units. The name is the decimal id of the map (floor) it lies on.
 */
public class PMPLocation implements Parcelable {
    private double x;
    private double y;
    private double z;
    private String name;

    public PMPLocation(double x, double y, double z, String name) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
    }

    /**
     * Used by CREATOR; reading in any other order than writeToParcel would swap coordinates or
     * misread the name.
     */
    protected PMPLocation(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
        z = in.readDouble();
        name = in.readString();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeDouble(z);
        dest.writeString(name);
    }

    /**
     * Android's unparceling looks up this public static field by the name CREATOR.
     */
    public static final Parcelable.Creator<PMPLocation> CREATOR = new Parcelable.Creator<PMPLocation>() {
        @Override
        public PMPLocation createFromParcel(Parcel source) {
            return new PMPLocation(source);
        }

        @Override
        public PMPLocation[] newArray(int size) {
            // The framework fills the returned array of nulls itself.
            return new PMPLocation[size];
        }
    };
}
