package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;
import org.json.JSONObject;

/**
 * One tag type under Tags "types".
 */
public class Tag {
 @SerializedName("id") private double id;
 @SerializedName("name") private String name;

 public Tag() {
 }

 /**
  * A null object (an element that is not an object) leaves id 0 and name null.
  */
 public Tag(JSONObject obj) {
  if (obj != null) {
   this.id = obj.optDouble("id");
   this.name = obj.optString("name");
  }
 }

 public double getId() {
  return this.id;
 }

 public String getName() {
  return this.name;
 }
}
