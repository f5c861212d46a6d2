package com.fensara.mapsdk.location;

/**
 * A point in map units, used to walk an entry beacon's outdoor path.
 */
public class Point3D {
    public static final Point3D ORIGIN = new Point3D(0, 0, 0);

    private final double x;
    private final double y;
    private final double z;

    public Point3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double distanceTo(Point3D other) {
        double dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The point dist map units from a towards b (a itself when a and b coincide).
     */
    public static Point3D interpolate(Point3D a, Point3D b, double dist) {
        double length = a.distanceTo(b);
        if (length == 0)
            return a;
        double t = dist / length;
        return new Point3D(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    }
}
