package com.fensara.mapsdk.location.Trilateration;

/**
 * A beacon anchor (position and measured range, in map units) or a computed position.
 */
public class Location {
    private final double x;
    private final double y;
    private final double z;
    private final double range;

    public Location(double x, double y, double z, double range) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.range = range;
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

    public double getRange() {
        return range;
    }
}
