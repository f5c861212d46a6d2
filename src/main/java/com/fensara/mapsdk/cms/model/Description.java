package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;
import org.json.JSONObject;

/**
 * Localized description text of a brand.
 */
public class Description {
 @SerializedName("content") private String content;
 @SerializedName("language_id") private double languageId;

 public Description() {
 }

 /**
  * Missing keys give content "" and languageId NaN.
  */
 public Description(JSONObject obj) {
  this.content = obj.optString("content");
  this.languageId = obj.optDouble("language_id");
 }

 public String getContent() {
  return this.content;
 }

 public double getLanguageId() {
  return this.languageId;
 }
}
