/*
 * Tests whether a point lies inside a polygon by even-odd ray casting: each polygon edge crossed
 * by a horizontal ray to the right of the point flips the result. An empty array gives false.
 */
package com.fensara.mapsdk.location;

import android.graphics.PointF;

public class GeoCoordinate {
    public static boolean isInsidePolygon(PointF pPoint, PointF[] pPolygon) {
        int i, j;
        boolean isInside = false;
        // J trails i, so each pass checks edge j→i, starting with the closing edge from the last
        // vertex to the first.
        for (i = 0, j = pPolygon.length - 1; i < pPolygon.length; j = i++) {
            // The straddle test runs first and && short-circuits, so the division only happens
            // when the two y values differ and cannot divide by zero.
            if (((pPolygon[i].y > pPoint.y) != (pPolygon[j].y > pPoint.y))
                    && (pPoint.x < (pPolygon[j].x - pPolygon[i].x)
                    * (pPoint.y - pPolygon[i].y)
                    / (pPolygon[j].y - pPolygon[i].y) + pPolygon[i].x)) {
                isInside = !isInside;
            }
        }
        return isInside;
    }
}
