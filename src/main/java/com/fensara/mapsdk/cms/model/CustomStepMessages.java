/*
 * Gson-filled navigation text for the step between one start node and one end node, with one Name
 * per CMS language in message. A missing key leaves its id 0 and the message list null.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Navigation step text said on the path from one node to another.
 */
public class CustomStepMessages {
 @SerializedName("id") private double id;
 @SerializedName("start_node_id") private double startNodeId;
 @SerializedName("end_node_id") private double endNodeId;
 @SerializedName("message") private ArrayList<Name> message;

 public double getId() {
  return this.id;
 }

 public double getStartNodeId() {
  return this.startNodeId;
 }

 public double getEndNodeId() {
  return this.endNodeId;
 }

 public ArrayList<Name> getMessage() {
  return this.message;
 }
}
