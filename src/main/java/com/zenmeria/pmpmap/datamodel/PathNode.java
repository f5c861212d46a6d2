package com.zenmeria.pmpmap.datamodel;

/**
 * One vertex of a found route, with the path type of the edge that leaves it (0 at the last node).
 */
public class PathNode {
	Vertex currentVertex;
	int nextPathType;

	public PathNode(Vertex currentVertex, int nextPathType) {
		this.currentVertex = currentVertex;
		this.nextPathType = nextPathType;
	}

	public Vertex getCurrentVertex() {
		return currentVertex;
	}
}
