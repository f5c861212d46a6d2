package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the CMS to saving the user's location.
 */
public class SaveUserLocationResponse {
 @SerializedName("result") private LocationResult result;

 public LocationResult getResult() {
  return this.result;
 }

 /** Until when promotions are shown (ms since the epoch). */
 public static class LocationResult {
  @SerializedName("promotionDisplayUntilTimestamp") private long promotionDisplayUntilTimestamp;

  public long getPromotionDisplayUntilTimestamp() {
   return this.promotionDisplayUntilTimestamp;
  }
 }
}
