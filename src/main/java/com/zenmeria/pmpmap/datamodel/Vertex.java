package com.zenmeria.pmpmap.datamodel;

/**
 * A routing graph vertex: one map-data node with its map (floor) and coordinates in map units.
 */
public class Vertex {
	int node_id;
	int mapId;
	float x;
	float y;

	public Vertex(int node_id, int mapId, float x, float y) {
		this.node_id = node_id;
		this.mapId = mapId;
		this.x = x;
		this.y = y;
	}

	public int getNode_id() {
		return node_id;
	}

	public int getMapId() {
		return mapId;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
