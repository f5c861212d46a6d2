package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;
import org.json.JSONObject;

/**
 * Localized e-shop address of a brand.
 */
public class EshopUrl {
 @SerializedName("content") private String content;
 @SerializedName("language_id") private double languageId;

 public EshopUrl() {
 }

 /**
  * Missing keys give content "" and languageId NaN.
  */
 public EshopUrl(JSONObject obj) {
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
