package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

/**
 * Image layer of a floor map, shown from the zoom threshold on.
 */
public class MapImage {
 @SerializedName("threshold") private float threshold;
 @SerializedName("image") private String image;

 public float getThreshold() {
  return this.threshold;
 }
}
