/*
 * Holds the whole CMS response for a site as one object: lists of maps, nodes, paths, pois,
 * devices, promotions and other records, plus map settings and timeouts. After parsing, getPoisMap
 * and getNodesMap stay empty until build() runs. build() also hands each device the uuid and
 * device-type lookups and the node list. getJsonObject turns the object back into a JSONObject
 * with the same keys. The setters let callers replace lists, and build() has to run again for the
 * lookups to follow.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseData {

 @SerializedName("aa_zones") private ArrayList<AaZones> aaZones;
 @SerializedName("aos_change_floor_filters") private ArrayList<Integer> aosChangeFloorFilters;

 @SerializedName("areas") private ArrayList<Areas> areas;

 @SerializedName("brands") private ArrayList<Brands> brands;

 @SerializedName("custom_step_messages") private ArrayList<CustomStepMessages> customStepMessages;

 @SerializedName("device_groups") private ArrayList<DeviceGroups> deviceGroups;

 @SerializedName("devices") private ArrayList<Devices> devices;

 /**
  * This key is camelCase, unlike the others, so changing it to match them would stop the field
  * from being filled.
  */
 @SerializedName("errorCode") private double errorCode;
 @SerializedName("featured_pois") private ArrayList<FeaturedPois> featuredPois;

 @SerializedName("gate_ids") private ArrayList<Integer> gateIds;
 @SerializedName("ios_change_floor_filters") private ArrayList<Integer> iosChangeFloorFilters;

 @SerializedName("languages") private ArrayList<Languages> languages;

 @SerializedName("last_step_message") private ArrayList<LastStepMessage> lastStepMessages;
 /**
  * Map position, zoom, scale and direction values are doubles, and a key missing from the data
  * leaves 0.
  */
 @SerializedName("map_default_zoom") private double mapDefaultZoom;

 @SerializedName("map_device_types") private ArrayList<MapDeviceTypes> mapDeviceTypes;
 @SerializedName("map_direction") private double mapDirection;
 @SerializedName("map_lat") private double mapLat;
 @SerializedName("map_lng") private double mapLng;
 @SerializedName("map_num_recent_search") private double mapNumRecentSearch;
 @SerializedName("map_num_search_paths") private double mapNumSearchPaths;
 @SerializedName("map_scale") private double mapScale;

 /**
  * When Gson fills this list, each Maps comes from its no-arg constructor and field keys, not from
  * its JSONObject constructor.
  */
 @SerializedName("maps") private ArrayList<Maps> maps;

 @SerializedName("markers") private ArrayList<Markers> markers;

 /**
  * Indexed by build() into nodesMap and also handed as a list to each device.
  */
 @SerializedName("nodes") private ArrayList<Nodes> nodes;
 @SerializedName("notifications") private ArrayList<String> notifications;

 @SerializedName("path_types") private ArrayList<PathTypes> pathTypes;

 @SerializedName("paths") private ArrayList<Paths> paths;

 @SerializedName("poi_categories") private ArrayList<PoiCategories> poiCategories;

 @SerializedName("pois") private ArrayList<Pois> pois;

 @SerializedName("promotions") private ArrayList<Promotions> promotions;

 /**
  * Timeouts are ints, so Gson needs whole numbers here; a fractional value such as 1.5 makes
  * parsing fail.
  */
 @SerializedName("push_message_timeout") private int pushMessageTimeout;

 @SerializedName("step_messages") private ArrayList<StepMessages> stepMessages;
 @SerializedName("tags") private ArrayList<Tags> tags;

 @SerializedName("tile_url_prefix") private String tileUrlPrefix;

 /**
  * Feeds the id-to-uuid map that build() gives every device.
  */
 @SerializedName("uuids") private ArrayList<Uuids> uuids;

 @SerializedName("zone_did_change_logging_timeout") private int zoneDidChangeLoggingTimeout;
 @SerializedName("zone_logging_timeout") private int zoneLoggingTimeout;

 @SerializedName("zones") private ArrayList<Zones> zones;

 /** Lookups by id, made by build() after parsing. */
 private transient Map<Integer, Pois> poisMap = new HashMap<>();
 /**
  * Marked transient so Gson neither reads nor writes them; after parsing they are the empty maps
  * these initializers create, and getJsonObject leaves them out.
  */
 private transient Map<Integer, Nodes> nodesMap = new HashMap<>();

 /**
  * Indexes the pois and nodes by id and hands each device the uuids, the thresholds of the map
  * device types and the nodes it resolves its values from.
  */
 public void build() {
  // Each call builds fresh maps, so rebuilding after setPois or setNodes drops entries from
  // earlier data instead of mixing them in.
  poisMap = new HashMap<>();
  if (pois != null) {
   for (Pois poi : pois) {
    // Ids are cast from double to int, so 7.0 and 7.6 share key 7, and when two pois share a key
    // the later one in the list wins.
    poisMap.put((int) poi.getId(), poi);
   }
  }
  nodesMap = new HashMap<>();
  if (nodes != null) {
   for (Nodes node : nodes) {
    nodesMap.put((int) node.getId(), node);
   }
  }
  // Uuids are keyed by their double id with no cast, and a repeated id keeps the last uuid.
  HashMap<Double, String> uuidMap = new HashMap<>();
  if (uuids != null) {
   for (Uuids uuid : uuids) {
    uuidMap.put(uuid.getId(), uuid.getUuid());
   }
  }
  // Maps each device type id to its threshold; as above, a repeated id keeps the last value.
  HashMap<Double, Double> deviceTypes = new HashMap<>();
  if (mapDeviceTypes != null) {
   for (MapDeviceTypes type : mapDeviceTypes) {
    deviceTypes.put(type.getId(), type.getThreshold());
   }
  }
  // Every device receives the same three objects, set before its own build() call so that call
  // sees them; a device added later through setDevices gets them only when build() runs again.
  if (devices != null) {
   for (Devices device : devices) {
    device.setUuidMap(uuidMap);
    device.setDeviceTypes(deviceTypes);
    // Devices get the raw nodes list rather than nodesMap.
    device.setNodes(nodes);
    device.build();
   }
  }
 }

 /**
  * Returns the live map, empty until build() has run; its keys are the int-truncated poi ids.
  */
 public Map<Integer, Pois> getPoisMap() {
  return this.poisMap;
 }

 /**
  * Live map of nodes by int-truncated id, empty until build() runs.
  */
 public Map<Integer, Nodes> getNodesMap() {
  return this.nodesMap;
 }

 /**
  * The data as a JSON object in the CMS keys, for the map engine's own parser.
  */
 public JSONObject getJsonObject() {
  try {
   // Gson writes the object out under the @SerializedName keys, leaving out the transient lookups
   // and, under its default settings, any null field; a JSONException while reparsing returns an
   // empty object instead of failing.
   return new JSONObject(new Gson().toJson(this));
  } catch (JSONException e) {
   return new JSONObject();
  }
 }

 public ArrayList<AaZones> getAaZones() {
  return this.aaZones;
 }

 public ArrayList<Integer> getAosChangeFloorFilters() {
  return this.aosChangeFloorFilters;
 }

 public ArrayList<Areas> getAreas() {
  return this.areas;
 }

 public ArrayList<Brands> getBrands() {
  return this.brands;
 }

 public ArrayList<CustomStepMessages> getCustomStepMessages() {
  return this.customStepMessages;
 }

 public ArrayList<DeviceGroups> getDeviceGroups() {
  return this.deviceGroups;
 }

 public ArrayList<Devices> getDevices() {
  return this.devices;
 }

 public double getErrorCode() {
  return this.errorCode;
 }

 public ArrayList<FeaturedPois> getFeaturedPois() {
  return this.featuredPois;
 }

 public ArrayList<Integer> getGateIds() {
  return this.gateIds;
 }

 public ArrayList<Languages> getLanguages() {
  return this.languages;
 }

 public ArrayList<LastStepMessage> getLastStepMessages() {
  return this.lastStepMessages;
 }

 public double getMapDefaultZoom() {
  return this.mapDefaultZoom;
 }

 public ArrayList<MapDeviceTypes> getMapDeviceTypes() {
  return this.mapDeviceTypes;
 }

 public double getMapDirection() {
  return this.mapDirection;
 }

 public double getMapLat() {
  return this.mapLat;
 }

 public double getMapLng() {
  return this.mapLng;
 }

 public double getMapNumRecentSearch() {
  return this.mapNumRecentSearch;
 }

 public double getMapNumSearchPaths() {
  return this.mapNumSearchPaths;
 }

 public double getMapScale() {
  return this.mapScale;
 }

 public ArrayList<Maps> getMaps() {
  return this.maps;
 }

 public ArrayList<Markers> getMarkers() {
  return this.markers;
 }

 public ArrayList<Nodes> getNodes() {
  return this.nodes;
 }

 public ArrayList<String> getNotifications() {
  return this.notifications;
 }

 public ArrayList<PathTypes> getPathTypes() {
  return this.pathTypes;
 }

 public ArrayList<Paths> getPaths() {
  return this.paths;
 }

 public ArrayList<PoiCategories> getPoiCategories() {
  return this.poiCategories;
 }

 public ArrayList<Pois> getPois() {
  return this.pois;
 }

 public ArrayList<Promotions> getPromotions() {
  return this.promotions;
 }

 public int getPushMessageTimeout() {
  return this.pushMessageTimeout;
 }

 public ArrayList<StepMessages> getStepMessages() {
  return this.stepMessages;
 }

 public ArrayList<Tags> getTags() {
  return this.tags;
 }

 public String getTileUrlPrefix() {
  return this.tileUrlPrefix;
 }

 public ArrayList<Uuids> getUuids() {
  return this.uuids;
 }

 public int getZoneDidChangeLoggingTimeout() {
  return this.zoneDidChangeLoggingTimeout;
 }

 public int getZoneLoggingTimeout() {
  return this.zoneLoggingTimeout;
 }

 public ArrayList<Zones> getZones() {
  return this.zones;
 }

 public void setAreas(ArrayList<Areas> areas) {
  this.areas = areas;
 }

 public void setBrands(ArrayList<Brands> brands) {
  this.brands = brands;
 }

 public void setCustomStepMessages(ArrayList<CustomStepMessages> customStepMessages) {
  this.customStepMessages = customStepMessages;
 }

 public void setDevices(ArrayList<Devices> devices) {
  this.devices = devices;
 }

 public void setErrorCode(double errorCode) {
  this.errorCode = errorCode;
 }

 public void setFeaturedPois(ArrayList<FeaturedPois> featuredPois) {
  this.featuredPois = featuredPois;
 }

 public void setGateIds(ArrayList<Integer> gateIds) {
  this.gateIds = gateIds;
 }

 public void setLanguages(ArrayList<Languages> languages) {
  this.languages = languages;
 }

 public void setLastStepMessages(ArrayList<LastStepMessage> lastStepMessages) {
  this.lastStepMessages = lastStepMessages;
 }

 public void setMapDeviceTypes(ArrayList<MapDeviceTypes> mapDeviceTypes) {
  this.mapDeviceTypes = mapDeviceTypes;
 }

 public void setMapDirection(double mapDirection) {
  this.mapDirection = mapDirection;
 }

 public void setMapLat(double mapLat) {
  this.mapLat = mapLat;
 }

 public void setMapLng(double mapLng) {
  this.mapLng = mapLng;
 }

 public void setMapNumRecentSearch(double mapNumRecentSearch) {
  this.mapNumRecentSearch = mapNumRecentSearch;
 }

 public void setMapNumSearchPaths(double mapNumSearchPaths) {
  this.mapNumSearchPaths = mapNumSearchPaths;
 }

 public void setMapScale(double mapScale) {
  this.mapScale = mapScale;
 }

 public void setMaps(ArrayList<Maps> maps) {
  this.maps = maps;
 }

 public void setMarkers(ArrayList<Markers> markers) {
  this.markers = markers;
 }

 public void setNodes(ArrayList<Nodes> nodes) {
  this.nodes = nodes;
 }

 public void setNotifications(ArrayList<String> notifications) {
  this.notifications = notifications;
 }

 public void setPathTypes(ArrayList<PathTypes> pathTypes) {
  this.pathTypes = pathTypes;
 }

 public void setPaths(ArrayList<Paths> paths) {
  this.paths = paths;
 }

 public void setPoiCategories(ArrayList<PoiCategories> poiCategories) {
  this.poiCategories = poiCategories;
 }

 /**
  * Replacing pois leaves poisMap as it was until build() runs again.
  */
 public void setPois(ArrayList<Pois> pois) {
  this.pois = pois;
 }

 public void setPromotions(ArrayList<Promotions> promotions) {
  this.promotions = promotions;
 }

 public void setStepMessages(ArrayList<StepMessages> stepMessages) {
  this.stepMessages = stepMessages;
 }

 public void setTags(ArrayList<Tags> tags) {
  this.tags = tags;
 }

 public void setTileUrlPrefix(String tileUrlPrefix) {
  this.tileUrlPrefix = tileUrlPrefix;
 }

 public void setUuids(ArrayList<Uuids> uuids) {
  this.uuids = uuids;
 }
}
