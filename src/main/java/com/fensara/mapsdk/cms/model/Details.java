/*
 * Gson-filled localized text. With no JSONObject constructor, a missing key leaves content null
 * and languageId 0, not "" and NaN.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

/**
 * Localized detail text of a promotion message.
 */
public class Details {
 @SerializedName("content") private String content;
 @SerializedName("language_id") private double languageId;

 public String getContent() {
  return this.content;
 }

 public double getLanguageId() {
  return this.languageId;
 }
}
