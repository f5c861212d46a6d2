/*
 * Map POI record filled by Gson from the CMS payload and also passed between Android components as
 * a Parcelable. writeToParcel turns the whole object into one JSON string, and CREATOR reads that
 * string back with a new Gson. The parcel format is therefore the same set of keys as the payload.
 * ResponseData.build keys poisMap by this id cast to int, so a fractional id is truncated there.
 */
package com.fensara.mapsdk.cms.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Map POI: where it is (floor, x, y, the graph nodes it is reached at) and what it shows. Parcelled
 * as its JSON, so a copy read back carries every field.
 */
public class Pois implements Parcelable {
 @SerializedName("id") private double id;
 @SerializedName("external_id") private String externalId;
 @SerializedName("name") private ArrayList<Name> name;
 @SerializedName("map_id") private double mapId;
 @SerializedName("x") private double x;
 @SerializedName("y") private double y;
 @SerializedName("brand_id") private double brandId;
 @SerializedName("area_id") private double areaId;
 /**
  * Graph node ids where the POI is reached; Integers, while Nodes ids are doubles. A missing key
  * leaves null.
  */
 @SerializedName("node_ids") private ArrayList<Integer> nodeIds;
 @SerializedName("poi_category_ids") private ArrayList<Integer> poiCategoryIds;
 @SerializedName("url") private String url;
 @SerializedName("image") private String image;
 /**
  * Both flags read false when their key is absent.
  */
 @SerializedName("not_covered") private boolean notCovered;
 @SerializedName("restricted") private boolean restricted;
 @SerializedName("telephone") private String telephone;
 @SerializedName("business_hours") private ArrayList<Name> businessHours;
 @SerializedName("description") private ArrayList<Description> description;
 @SerializedName("location") private ArrayList<Name> location;

 public Pois() {
 }

 public static final Creator<Pois> CREATOR = new Creator<Pois>() {
  @Override
  public Pois createFromParcel(Parcel in) {
   // Reads back the single string written by writeToParcel. A null string makes Gson return null,
   // so the result can be null.
   return new Gson().fromJson(in.readString(), Pois.class);
  }

  @Override
  public Pois[] newArray(int size) {
   return new Pois[size];
  }
 };

 @Override
 public int describeContents() {
  // Only a string is written and no file descriptors, so 0.
  return 0;
 }

 @Override
 public void writeToParcel(Parcel dest, int flags) {
  // flags are not used. A field without a SerializedName would still travel, under its Java field
  // name.
  dest.writeString(new Gson().toJson(this));
 }

 /**
  * The telephone number as dialled: digits and a leading "+" only; "" when there is none.
  */
 public String prepareCalling() {
  // Example: "+1 (555) 010-2000" keeps only digits and plus signs and becomes "+15550102000".
  return telephone == null ? "" : telephone.replaceAll("[^0-9+]", "");
 }

 public double getId() {
  return this.id;
 }

 public String getExternalId() {
  return this.externalId;
 }

 public ArrayList<Name> getName() {
  return this.name;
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

 public double getBrandId() {
  return this.brandId;
 }

 public double getAreaId() {
  return this.areaId;
 }

 public ArrayList<Integer> getNodeIds() {
  return this.nodeIds;
 }

 public ArrayList<Integer> getPoiCategoryIds() {
  return this.poiCategoryIds;
 }

 public String getUrl() {
  return this.url;
 }

 public String getImage() {
  return this.image;
 }

 public boolean getNotCovered() {
  return this.notCovered;
 }

 public boolean getRestricted() {
  return this.restricted;
 }

 public String getTelephone() {
  return this.telephone;
 }

 public ArrayList<Name> getBusinessHours() {
  return this.businessHours;
 }

 public ArrayList<Description> getDescription() {
  return this.description;
 }

 public ArrayList<Name> getLocation() {
  return this.location;
 }

 /**
  * A poisMap built earlier keeps this POI under its old int key until ResponseData.build runs
  * again.
  */
 public void setId(double id) {
  this.id = id;
 }

 public void setExternalId(String externalId) {
  this.externalId = externalId;
 }

 public void setNodeIds(ArrayList<Integer> nodeIds) {
  this.nodeIds = nodeIds;
 }

 public void setName(ArrayList<Name> name) {
  this.name = name;
 }
}
