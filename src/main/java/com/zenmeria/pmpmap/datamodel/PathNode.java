package com.zenmeria.pmpmap.datamodel;

/**
 * One vertex of a found route, with the path type of the edge that leaves it (0 at the last node)
 * and the route distance from the start to it, in metres.
 */
public class PathNode {
	Vertex currentVertex;
	int nextPathType;
	float distanceFromStart;

	public PathNode(Vertex currentVertex, int nextPathType, float distanceFromStart) {
		this.currentVertex = currentVertex;
		this.nextPathType = nextPathType;
		this.distanceFromStart = distanceFromStart;
	}

	public Vertex getCurrentVertex() {
		return currentVertex;
	}

	public int getNextPathType() {
		return nextPathType;
	}

	public float getDistanceFromStart() {
		return distanceFromStart;
	}
}
