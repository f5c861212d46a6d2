package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

/**
 * Localized image URL of a home banner. Filled by Gson.
 */
public class Img {
 @SerializedName("content") private String content;
 @SerializedName("language_id") private double languageId;

 public String getContent() {
  return this.content;
 }

 public double getLanguageId() {
  return this.languageId;
 }
}
