package com.zenmeria.pmpmap.datamodel;

/**
 * The blue-dot location the engine shows: map coordinates and the map (floor) id.
 */
public class SPLocation {
	float x;
	float y;
	int mapId;

	public SPLocation(float x, float y, int mapId) {
		this.x = x;
		this.y = y;
		this.mapId = mapId;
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
}
