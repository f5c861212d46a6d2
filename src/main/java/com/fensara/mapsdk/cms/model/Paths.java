package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

/**
 * An edge of the walking graph between two nodes, of one path type. Paths are walkable both ways.
 */
public class Paths {
 @SerializedName("id") private double id;
 @SerializedName("start_node_id") private double startNodeId;
 @SerializedName("end_node_id") private double endNodeId;
 @SerializedName("path_type_id") private double pathTypeId;

 public double getId() {
  return this.id;
 }

 public double getStartNodeId() {
  return this.startNodeId;
 }

 public double getEndNodeId() {
  return this.endNodeId;
 }

 public double getPathTypeId() {
  return this.pathTypeId;
 }
}
