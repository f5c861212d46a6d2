package com.zenmeria.pmpmap;

/**
 * The map view's coordinate: the map point at the view centre (x, y), the scale (pixels per map
 * unit) and the rotation in degrees. Mutable: callers change a copy and hand it back through
 * PMPMapController.setMapCoord.
 */
public class Coord {
    public float x;
    public float y;
    public float scale;
    public float rotation;
}
