/*
 * Checks GeoCoordinate.isInsidePolygon on a concave L-shaped polygon and on an empty one.
 */
package com.fensara.mapsdk.location;

import static org.junit.Assert.*;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoCoordinateTest {
    @Test
    public void pointsInsideAndOutsideAConcavePolygon() {
        // An L shape: the notch at the top right is outside.
        PointF[] l = {new PointF(0, 0), new PointF(10, 0), new PointF(10, 5), new PointF(5, 5),
                new PointF(5, 10), new PointF(0, 10)};
        assertTrue(GeoCoordinate.isInsidePolygon(new PointF(2, 8), l));
        assertTrue(GeoCoordinate.isInsidePolygon(new PointF(8, 2), l));
        // (8, 8) lies in the notch, above y 5 and right of x 5; (-1, 2) is left of the shape; an
        // empty polygon contains no point.
        assertFalse(GeoCoordinate.isInsidePolygon(new PointF(8, 8), l));
        assertFalse(GeoCoordinate.isInsidePolygon(new PointF(-1, 2), l));
        assertFalse(GeoCoordinate.isInsidePolygon(new PointF(1, 1), new PointF[0]));
    }
}
