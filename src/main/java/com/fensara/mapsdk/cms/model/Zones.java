package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Push zone that devices belong to (Devices zone_id).
 */
public class Zones {
 @SerializedName("id") private double id;
 @SerializedName("name") private ArrayList<Name> name;

 public double getId() {
  return this.id;
 }

 public ArrayList<Name> getName() {
  return this.name;
 }
}
