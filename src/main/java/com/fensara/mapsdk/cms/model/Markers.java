/*
 * Gson-filled marker record tied to one floor map by mapId. Missing keys leave the id and
 * coordinates 0 and the image null.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

/**
 * Marker drawn on a floor map at x, y.
 */
public class Markers {
 @SerializedName("id") private double id;
 @SerializedName("map_id") private double mapId;
 @SerializedName("x") private double x;
 @SerializedName("y") private double y;
 @SerializedName("image") private String image;

 public double getId() {
  return this.id;
 }

 public double getMapId() {
  return this.mapId;
 }

 public double getX() {
  return this.x;
 }

 public double getY() {
  return this.y;
 }

 public String getImage() {
  return this.image;
 }
}
