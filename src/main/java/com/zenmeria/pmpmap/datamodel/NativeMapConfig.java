/*
 * Three float thresholds passed in together through the constructor and read back one per getter;
 * the fields are package-visible and not final, so code in this package can change them without a
 * setter.
 */
package com.zenmeria.pmpmap.datamodel;

/**
 * The engine's navigation thresholds, in metres, as the legacy settings read them.
 */
public class NativeMapConfig {
	float destinationThreshold;
	float passDestinationAlertThreadhols;
	float rerouteThreshold;

	/**
	 * Values are stored as given, with no range check.
	 */
	public NativeMapConfig(float destinationThreshold, float passDestinationAlertThreadhols, float rerouteThreshold) {
		this.destinationThreshold = destinationThreshold;
		this.passDestinationAlertThreadhols = passDestinationAlertThreadhols;
		this.rerouteThreshold = rerouteThreshold;
	}

	public float getDestinationThreshold() {
		return destinationThreshold;
	}

	public float getPassDestinationAlertThreadhols() {
		return passDestinationAlertThreadhols;
	}

	public float getRerouteThreshold() {
		return rerouteThreshold;
	}
}
