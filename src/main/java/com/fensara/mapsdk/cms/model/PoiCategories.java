/*
 * Gson-filled POI category with one Name per language. Pois refer to it through poiCategoryIds,
 * which are Integers, while this id is a double.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Category of map POIs, with its icon URL.
 */
public class PoiCategories {
 @SerializedName("id") private double id;
 @SerializedName("name") private ArrayList<Name> name;
 @SerializedName("image") private String image;

 public double getId() {
  return this.id;
 }

 public ArrayList<Name> getName() {
  return this.name;
 }

 public String getImage() {
  return this.image;
 }
}
