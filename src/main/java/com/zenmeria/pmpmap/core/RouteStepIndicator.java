package com.zenmeria.pmpmap.core;

/**
 * A point where a route step begins (the start, each change of path type or floor, the end): its
 * position and map, the map the route goes on to from here, and the path type leaving it.
 */
public class RouteStepIndicator {
    private float x;
    private float y;
    private int mapId;
    private int nextMapId;
    private int pathType;

    public RouteStepIndicator(float x, float y, int mapId, int nextMapId, int pathType) {
        this.x = x;
        this.y = y;
        this.mapId = mapId;
        this.nextMapId = nextMapId;
        this.pathType = pathType;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getMapId() {
        return mapId;
    }

    public int getNextMapId() {
        return nextMapId;
    }

    public int getPathType() {
        return pathType;
    }
}
