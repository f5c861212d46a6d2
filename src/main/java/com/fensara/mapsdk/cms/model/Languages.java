package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

/**
 * A language the CMS data is written in; code is en, zh-hk, zh-cn, jp or ko.
 */
public class Languages {
 @SerializedName("id") private double id;
 @SerializedName("code") private String code;

 public double getId() {
  return this.id;
 }

 public String getCode() {
  return this.code;
 }
}
