package com.zenmeria.pmpmap.datamodel;

/**
 * One instruction refresh: icon name, step text and POI text. The totals are whole ints here,
 * unlike the float time and distance passed to onStepStepMessageUpdate.
 */
public class PathMessage {
	String imgName;
	String stepMsg;
	String poiMsg;
	int totalDistance;
	int totalDuration;
	
	public String getImgName() {
		return imgName;
	}
	public String getPoiMsg() {
		return poiMsg;
	}
	public String getStepMsg() {
		return stepMsg;
	}
	
	public int getTotalDistance() {
		return totalDistance;
	}
	
	public int getTotalDuration() {
		return totalDuration;
	}
	
	public void setImgName(String imgName) {
		this.imgName = imgName;
	}
	public void setPoiMsg(String poiMsg) {
		this.poiMsg = poiMsg;
	}
	public void setStepMsg(String stepMsg) {
		this.stepMsg = stepMsg;
	}
	public void setTotalDistance(int distance) {
		this.totalDistance = distance;
	}
	public void setTotalDuration(int duration) {
		this.totalDuration = duration;
	}
	
}
