package com.zenmeria.pmpmap.datamodel;

import java.io.Serializable;

/**
 * The map screen's state handed between screens (fragment argument "MAP_STATE") and to the engine:
 * indoor or not, map mode and the selected POI id.
 */
public class MapState implements Serializable {
	private boolean indoor;
	private int mapMode;
	private int selectedPOIId;

	public boolean isIndoor() {
		return indoor;
	}

	public void setIndoor(boolean indoor) {
		this.indoor = indoor;
	}

	public int getMapMode() {
		return mapMode;
	}

	public void setMapMode(int mapMode) {
		this.mapMode = mapMode;
	}

	public int getSelectedPOIId() {
		return selectedPOIId;
	}

	public void setSelectedPOIId(int selectedPOIId) {
		this.selectedPOIId = selectedPOIId;
	}
}
