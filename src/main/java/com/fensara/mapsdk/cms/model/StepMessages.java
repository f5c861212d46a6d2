/*
 * Gson-filled navigation text for one kind of path, matched to PathTypes through pathTypeId. It
 * holds one Name per language and an icon name. Missing keys leave the ids 0 and the message and
 * icon null.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Navigation step text (with icon name) said for a path type.
 */
public class StepMessages {
 @SerializedName("id") private double id;
 @SerializedName("path_type_id") private double pathTypeId;
 @SerializedName("message") private ArrayList<Name> message;
 @SerializedName("icon") private String icon;

 public double getId() {
  return this.id;
 }

 public double getPathTypeId() {
  return this.pathTypeId;
 }

 public ArrayList<Name> getMessage() {
  return this.message;
 }

 public String getIcon() {
  return this.icon;
 }
}
