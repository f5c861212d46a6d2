package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Text said at the last step of a route to a POI.
 */
public class LastStepMessage {
 @SerializedName("id") private double id;
 @SerializedName("poi_id") private double poiId;
 @SerializedName("message") private ArrayList<Name> message;

 public double getId() {
  return this.id;
 }

 public double getPoiId() {
  return this.poiId;
 }

 public ArrayList<Name> getMessage() {
  return this.message;
 }
}
