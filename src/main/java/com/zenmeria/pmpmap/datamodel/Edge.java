package com.zenmeria.pmpmap.datamodel;

/**
 * A routing graph edge from one vertex to another, built from a map-data path. The path type is
 * the data's path type id.
 */
public class Edge {

	/**
	 * Path type ids the screens ask about (the same ids toggleInteractionBlocker switches on).
	 */
	public enum PathType {
		Immigration_Check(24),
		Security_Check(28);

		private final int value;

		PathType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	Vertex from;
	Vertex to;
	float distance;
	int pathType;
	boolean disabilityExcluded;
	boolean ageRestricted;

	public Edge(Vertex from, Vertex to, float distance, int pathType, boolean disabilityExcluded, boolean ageRestricted) {
		this.from = from;
		this.to = to;
		this.distance = distance;
		this.pathType = pathType;
		this.disabilityExcluded = disabilityExcluded;
		this.ageRestricted = ageRestricted;
	}

	public Vertex getFrom() {
		return from;
	}

	public Vertex getTo() {
		return to;
	}

	public float getDistance() {
		return distance;
	}

	public int getPathType() {
		return pathType;
	}

	public boolean isDisabilityExcluded() {
		return disabilityExcluded;
	}

	public boolean isAgeRestricted() {
		return ageRestricted;
	}
}
