/*
 * Holds one flight-related record with its gate, transfer desk, aisle and status and two time
 * values. It is filled through the @SerializedName keys or by the JSONObject constructor. It also
 * formats the best-of time as an HH:mm departure string.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;
import com.fensara.mapsdk.utils.PMPUtil;

import org.json.JSONObject;

public class Result
{
	/**
	 * Every string field is kept as given, with no trimming or case change here.
	 */
	@SerializedName("aisle") private String aisle;
	@SerializedName("bestOfTime") private long bestOfTime;
	@SerializedName("flightNo") private String flightNo;
	@SerializedName("flightStatus") private String flightStatus;
	@SerializedName("gate") private String gate;
	@SerializedName("gateCode") private String gateCode;
	@SerializedName("mtelRecordId") private String mtelRecordId;
	@SerializedName("preferredIdentifier") private String preferredIdentifier;
	@SerializedName("transferDesk") private String transferDesk;
	/**
	 * Both times are longs; getDepartureTime passes bestOfTime on only when it is positive.
	 */
	@SerializedName("travelTime") private long travelTime;

	public Result() {
	}

	/**
	 * Reads every field except mtelRecordId, which stays null on this path; missing string keys
	 * fall back through optString and missing time keys become 0 through optLong.
	 */
	public Result(JSONObject jsonObject) {
		this.preferredIdentifier = jsonObject.optString("preferredIdentifier");
		this.gateCode = jsonObject.optString("gateCode");
		// Times are read as longs, so a value such as 12.9 in the data becomes 12.
		this.travelTime = jsonObject.optLong("travelTime");
		this.gate = jsonObject.optString("gate");
		this.flightNo = jsonObject.optString("flightNo");
		this.bestOfTime = jsonObject.optLong("bestOfTime");
		this.transferDesk = jsonObject.optString("transferDesk");
		this.aisle = jsonObject.optString("aisle");
		this.flightStatus = jsonObject.optString("flightStatus");
	}

	public String getAisle() {
		return this.aisle;
	}

	public long getBestOfTime() {
		return this.bestOfTime;
	}

	public String getDepartureTime() {
		// A bestOfTime of 0 or less, including the 0 a missing key gives, returns the empty
		// string. Otherwise the value is passed to PMPUtil.formatTime with the pattern "HH:mm".
		return getBestOfTime() > 0 ? PMPUtil.formatTime(getBestOfTime(), "HH:mm") : "";
	}

	public String getFlightNo() {
		return this.flightNo;
	}

	public String getFlightStatus() {
		return this.flightStatus;
	}

	public String getGate() {
		return this.gate;
	}

	public String getGateCode() {
		return this.gateCode;
	}

	public String getMtelRecordId() {
		return this.mtelRecordId;
	}

	public String getPreferredIdentifier() {
		return this.preferredIdentifier;
	}

	public String getTransferDesk() {
		return this.transferDesk;
	}

	public long getTravelTime() {
		return this.travelTime;
	}

	public void setAisle(String aisle) {
		this.aisle = aisle;
	}

	public void setBestOfTime(long bestOfTime) {
		this.bestOfTime = bestOfTime;
	}

	public void setFlightNo(String flightNo) {
		this.flightNo = flightNo;
	}

	public void setFlightStatus(String flightStatus) {
		this.flightStatus = flightStatus;
	}

	public void setGate(String gate) {
		this.gate = gate;
	}

	public void setGateCode(String gateCode) {
		this.gateCode = gateCode;
	}

	public void setMtelRecordId(String mtelRecordId) {
		this.mtelRecordId = mtelRecordId;
	}

	public void setPreferredIdentifier(String preferredIdentifier) {
		this.preferredIdentifier = preferredIdentifier;
	}

	public void setTransferDesk(String transferDesk) {
		this.transferDesk = transferDesk;
	}

	public void setTravelTime(long travelTime) {
		this.travelTime = travelTime;
	}
}
