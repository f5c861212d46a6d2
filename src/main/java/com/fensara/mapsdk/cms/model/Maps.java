/*
 * Holds one map's settings from the CMS data: colors, default location, size, tile size and
 * version, zoom range, duplicated tile ids and images. It is filled either through the
 * @SerializedName keys or by the JSONObject constructor. The constructor reads every key except
 * the default location and map_images, so on that path those keep 0 and null. defaultLocationX,
 * defaultLocationY and images have getters only. Two Maps are equal when their ids truncate to the
 * same int.
 */
package com.fensara.mapsdk.cms.model;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Maps {

 @SerializedName("background_color")
 private String backgroundColor;
 @SerializedName("default_location_x")
 private float defaultLocationX;
 @SerializedName("default_location_y")
 private float defaultLocationY;

 @SerializedName("default") private boolean defaultProperty;
 @SerializedName("duplicated_tile_ids")
 private ArrayList<String> duplicatedTileIds;
 @SerializedName("height") private double height;
 @SerializedName("id") private double id;
 @SerializedName("name") private String name;
 @SerializedName("map_images") private ArrayList<MapImage> images;

 @SerializedName("path_color") private String pathColor;
 @SerializedName("static_map") private boolean staticMap;
 @SerializedName("tile_size") private double tileSize;
 @SerializedName("tile_version") private String tileVersion;
 @SerializedName("width") private double width;
 @SerializedName("zoom_max") private double zoomMax;
 @SerializedName("zoom_min") private double zoomMin;

 public Maps() {}

 /**
  * Missing numeric keys come back from optDouble as NaN and missing booleans from optBoolean as
  * false, so a map built from sparse JSON can carry NaN sizes or zoom limits.
  */
 public Maps(JSONObject jsonObject) {
  id = jsonObject.optDouble("id");
  pathColor = jsonObject.optString("path_color");
  backgroundColor = jsonObject.optString("background_color");
  // The list is created on every call, so getDuplicatedTileIds is non-null after this constructor,
  // unlike after the no-arg one, where it stays null until the field is filled or
  // setDuplicatedTileIds is called.
  duplicatedTileIds = new ArrayList<String>();
  JSONArray duplicates = jsonObject.optJSONArray("duplicated_tile_ids");
  // When the key holds an array, each element is taken with optString, so a number such as 12 is
  // stored as the text "12".
  if(duplicates != null) {
   int duplicatesCount = duplicates.length();
   for(int i=0; i<duplicatesCount; i++) {
    String idString = duplicates.optString(i);
    if(idString != null) {
     duplicatedTileIds.add(idString);
    }
   }
  } else {
   // When the key holds no array, its value is read as one string and kept as the list's only
   // entry.
   String idString = jsonObject.optString("duplicated_tile_ids");
   if(idString != null) {
    duplicatedTileIds.add(idString);
   }
  }
  defaultProperty = jsonObject.optBoolean("default");
  width = jsonObject.optDouble("width");
  staticMap = jsonObject.optBoolean("static_map");
  zoomMin = jsonObject.optDouble("zoom_min");
  zoomMax = jsonObject.optDouble("zoom_max");
  height = jsonObject.optDouble("height");
  tileSize = jsonObject.optDouble("tile_size");
  tileVersion = jsonObject.optString("tile_version");
  name = jsonObject.optString("name");
 }

 @Override
 public boolean equals(Object o) {
  if (this == o) return true;
  if (o == null || getClass() != o.getClass()) return false;
  Maps maps = (Maps) o;
  // Ids are compared after truncation to int, so 12.0 and 12.9 both become 12 and count as equal.
  return Double.valueOf(maps.id).intValue() == Double.valueOf(this.id).intValue();
 }

 public String getBackgroundColor() {
  return backgroundColor;
 }

 public float getDefaultLocationX() {
  return defaultLocationX;
 }

 public float getDefaultLocationY() {
  return defaultLocationY;
 }

 public boolean getDefaultProperty() {
  return defaultProperty;
 }

 /**
  * Returns the stored list itself, so changes made by the caller show up in this map.
  */
 public ArrayList<String> getDuplicatedTileIds() {
  return duplicatedTileIds;
 }

 public double getHeight() {
  return height;
 }

 public double getId() {
  return id;
 }

 public ArrayList<MapImage> getImages() {
  return images;
 }

 public String getName() {
  return name;
 }

 public String getPathColor() {
  return pathColor;
 }

 public boolean getStaticMap() {
  return staticMap;
 }

 public double getTileSize() {
  return tileSize;
 }

 public String getTileVersion() {
  return tileVersion;
 }

 public double getWidth() {
  return width;
 }

 public double getZoomMax() {
  return zoomMax;
 }

 public double getZoomMin() {
  return zoomMin;
 }

 @RequiresApi(api = Build.VERSION_CODES.KITKAT)
 @Override
 public int hashCode() {
  // Objects.hash boxes the double id; java.util.Objects exists from API 19, which the annotation
  // states.
  return Objects.hash(id);
 }

 public void setBackgroundColor(String backgroundColor) {
  this.backgroundColor = backgroundColor;
 }

 public void setDefaultProperty(boolean defaultProperty) {
  this.defaultProperty = defaultProperty;
 }

 public void setDuplicatedTileIds(ArrayList<String> duplicatedTileIds) {
  this.duplicatedTileIds = duplicatedTileIds;
 }

 public void setHeight(double height) {
  this.height = height;
 }

 public void setId(double id) {
  this.id = id;
 }

 public void setName(String name) {
  this.name = name;
 }

 public void setPathColor(String pathColor) {
  this.pathColor = pathColor;
 }

 public void setStaticMap(boolean staticMap) {
  this.staticMap = staticMap;
 }

 public void setTileSize(double tileSize) {
  this.tileSize = tileSize;
 }

 public void setTileVersion(String tileVersion) {
  this.tileVersion = tileVersion;
 }

 public void setWidth(double width) {
  this.width = width;
 }

 public void setZoomMax(double zoomMax) {
  this.zoomMax = zoomMax;
 }

 public void setZoomMin(double zoomMin) {
  this.zoomMin = zoomMin;
 }
}
