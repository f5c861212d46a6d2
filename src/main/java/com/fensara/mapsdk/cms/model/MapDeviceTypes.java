package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

/**
 * Kind of device (positioning, entry, lift, push zone) with its detection threshold.
 */
public class MapDeviceTypes {
 @SerializedName("id") private double id;
 @SerializedName("name") private String name;
 @SerializedName("threshold") private double threshold;

 public double getId() {
  return this.id;
 }

 public String getName() {
  return this.name;
 }

 public double getThreshold() {
  return this.threshold;
 }
}
