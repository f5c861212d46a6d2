package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

/**
 * Named group of devices, targeted by promotions (Promotions device_group_id).
 */
public class DeviceGroups {
 @SerializedName("id") private double id;
 @SerializedName("name") private String name;

 public double getId() {
  return this.id;
 }

 public String getName() {
  return this.name;
 }
}
