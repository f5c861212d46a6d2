package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Kind of path (walkway, escalator, lift, security check, immigration check...).
 * speed is in metres per second and duration the fixed seconds added per use (waiting, checks).
 * disability false: not usable in disability mode; ageRestricted: closed in age-restrict mode;
 * lift: the path changes floor by lift.
 */
public class PathTypes {
 @SerializedName("id") private double id;
 @SerializedName("name") private ArrayList<Name> name;
 @SerializedName("speed") private double speed;
 @SerializedName("duration") private double duration;
 @SerializedName("disability") private boolean disability;
 @SerializedName("age_restricted") private boolean ageRestricted;
 @SerializedName("lift") private boolean lift;

 public double getId() {
  return this.id;
 }

 public ArrayList<Name> getName() {
  return this.name;
 }

 public double getSpeed() {
  return this.speed;
 }

 public double getDuration() {
  return this.duration;
 }

 public boolean getDisability() {
  return this.disability;
 }

 public boolean getAgeRestricted() {
  return this.ageRestricted;
 }

 public boolean getLift() {
  return this.lift;
 }
}
