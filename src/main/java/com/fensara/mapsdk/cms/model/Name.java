package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;
import org.json.JSONObject;

/**
 * Localized name: one text and the CMS language id it is written in.
 */
public class Name {
 @SerializedName("content") private String content;
 @SerializedName("language_id") private double languageId;

 public Name() {
 }

 /**
  * Missing keys give content "" and languageId NaN.
  */
 public Name(JSONObject obj) {
  this.content = obj.optString("content");
  this.languageId = obj.optDouble("language_id");
 }

 public String getContent() {
  return this.content;
 }

 public double getLanguageId() {
  return this.languageId;
 }

 public void setContent(String content) {
  this.content = content;
 }

 public void setLanguageId(double languageId) {
  this.languageId = languageId;
 }
}
