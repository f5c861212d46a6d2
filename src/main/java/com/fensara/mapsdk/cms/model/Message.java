/*
 * Holds one piece of text with the id of its language, filled through the @SerializedName keys or
 * by the JSONObject constructor.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class Message {
 @SerializedName("content") private String content;
 @SerializedName("language_id") private double languageId;

 public Message() {
 }

 public Message(JSONObject jsonObject) {
  this.languageId = jsonObject.optDouble("language_id");
  String contentValue = "";
  // A missing or JSON-null content is stored as the empty string, while a missing language id
  // falls back to NaN from optDouble.
  if (!jsonObject.isNull("content")) {
   contentValue = jsonObject.optString("content");
  }
  this.content = contentValue;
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
