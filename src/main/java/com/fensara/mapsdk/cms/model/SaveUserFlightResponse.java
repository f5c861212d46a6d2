package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the CMS to saving the user's flight: the flight record.
 */
public class SaveUserFlightResponse {
 @SerializedName("result") private Result result;

 public Result getResult() {
  return this.result;
 }
}
