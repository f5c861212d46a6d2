package com.zenmeria.pmpmap.datamodel;

import java.util.ArrayList;

/**
 * A route between two vertices, with its ordered path nodes and total distance.
 * hasAgeRestrictedPath is kept as the int it was given.
 */
public class PathResult
{
	float totalDistance;
	ArrayList<PathNode> pathNodes;
	Vertex fromVertex;
	Vertex toVertex;
	int hasAgeRestrictedPath;
	
	public PathResult(Vertex fromVertex, Vertex toVertex, ArrayList<PathNode> pathNodes, float totalDistance , int hasAgeRestrictedPath)
	{
		this.fromVertex = fromVertex;
		this.pathNodes = pathNodes;
		this.totalDistance = totalDistance;
		this.toVertex = toVertex;
		this.hasAgeRestrictedPath = hasAgeRestrictedPath;
	}
	
	public Vertex getFromVertex() {
		return fromVertex;
	}
	
	public int getHasAgeRestrictedPath() {
		return hasAgeRestrictedPath;
	}
	
	public ArrayList<PathNode> getPathNodes()
	{
		return pathNodes;
	}
	
	public Vertex getToVertex() {
		return toVertex;
	}
	
	public float getTotalDistance()
	{
		return totalDistance;
	}
	
	/***
	 * Checks whether any node of the path continues with the given path type
	 * @param pathType the path type to look for
	 * @return true if a node's next path type matches
	 */
	public boolean isIntersectPathType(int pathType) {
		// pathNodes must be non-null here. An empty list returns false.
		for(PathNode node: pathNodes) {
			if (node.nextPathType == pathType)
				return true;
		}
		return false;
	}
}
