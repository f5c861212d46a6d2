/*
 * Gson-filled graph vertex whose getters and setters all override BaseNodes members and read or
 * write only the fields declared here. ResponseData.build keys its nodesMap by this id cast to int
 * and hands the whole node list to each device, so these objects are shared, not copied.
 */
package com.fensara.mapsdk.cms.model;

import com.fensara.mapsdk.beacon.BaseNodes;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A vertex of the walking graph: its floor (map_id), position, and the POIs reached at it.
 */
public class Nodes extends BaseNodes {
 @SerializedName("id") private double id;
 @SerializedName("map_id") private double mapId;
 @SerializedName("x") private double x;
 @SerializedName("y") private double y;
 @SerializedName("z") private double z;
 @SerializedName("status") private double status;
 /**
  * Integer ids, unlike the double ids elsewhere; a missing key leaves null, not an empty list.
  */
 @SerializedName("poi_ids") private ArrayList<Integer> poiIds;

 @Override
 public double getId() {
  return this.id;
 }

 @Override
 public void setId(double id) {
  // A nodesMap built earlier by ResponseData.build keeps this node under its old int key until
  // build runs again.
  this.id = id;
 }

 @Override
 public double getMapId() {
  return this.mapId;
 }

 @Override
 public void setMapId(double mapId) {
  this.mapId = mapId;
 }

 @Override
 public double getX() {
  return this.x;
 }

 @Override
 public void setX(double x) {
  this.x = x;
 }

 @Override
 public double getY() {
  return this.y;
 }

 @Override
 public void setY(double y) {
  this.y = y;
 }

 @Override
 public double getZ() {
  return this.z;
 }

 @Override
 public void setZ(double z) {
  this.z = z;
 }

 @Override
 public double getStatus() {
  return this.status;
 }

 @Override
 public void setStatus(double status) {
  this.status = status;
 }

 @Override
 public ArrayList<Integer> getPoiIds() {
  return this.poiIds;
 }

 @Override
 public void setPoiIds(ArrayList<Integer> poiIds) {
  this.poiIds = poiIds;
 }
}
