package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

/**
 * Beacon UUID, referred to by id from Devices.
 */
public class Uuids {
 @SerializedName("id") private double id;
 @SerializedName("uuid") private String uuid;

 public double getId() {
  return this.id;
 }

 public String getUuid() {
  return this.uuid;
 }
}
