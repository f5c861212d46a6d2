/*
 * Holds a search tag's text, a hot-search flag and a list of Tag types, filled through the
 * @SerializedName keys or by the JSONObject constructor.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tags {

 @SerializedName("content") private String content;
 @SerializedName("is_hot_search") private boolean isHotSearch;

 @SerializedName("types") private ArrayList<Tag> tagArray;

 public Tags() {
 }

 /**
  * The constructor does not read is_hot_search, so it stays false; tagArray is always a new list,
  * empty when types is absent, and each array element becomes one Tag.
  */
 public Tags(JSONObject jsonObject) {
  this.content = jsonObject.optString("content");
  this.tagArray = new ArrayList<>();

  JSONArray types = jsonObject.optJSONArray("types");
  if (types != null) {
   for (int i = 0; i < types.length(); i++) {
    this.tagArray.add(new Tag(types.optJSONObject(i)));
   }
  }
 }

 public String getContent() {
  return this.content;
 }

 public boolean getIsHotSearch() {
  return this.isHotSearch;
 }

 public ArrayList<Tag> getTagArray() {
  return this.tagArray;
 }

 public void setContent(String content) {
  this.content = content;
 }

 public void setHotSearch(boolean isHotSearch) {
  this.isHotSearch = isHotSearch;
 }

 public void setTagArray(ArrayList<Tag> tagArray) {
  this.tagArray = tagArray;
 }
}
