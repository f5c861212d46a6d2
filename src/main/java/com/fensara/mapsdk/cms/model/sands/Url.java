package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

/**
 * Localized link of a news or promotion item. Filled by Gson.
 */
public class Url {
 @SerializedName("content") private String content;
 @SerializedName("language_id") private double languageId;

 public String getContent() {
  return this.content;
 }

 public double getLanguageId() {
  return this.languageId;
 }
}
