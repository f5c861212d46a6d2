/*
 * Holds one area record from the map content data: its localized names, floors, nested sub-areas
 * and an outline. Gson can fill every annotated field by its JSON key. The JSONObject constructor
 * fills only the id and the names, so the other fields stay null or zero until their setters run.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Areas {

    public Areas() {
    }

    @SerializedName("id")
    private double id;

    @SerializedName("name")
    private ArrayList<Name> name;

    @SerializedName("external_id")
    private String external_id;

    @SerializedName("map_id")
    private double mapId;

    @SerializedName("floor_list")
    private ArrayList<Maps> maps;

    @SerializedName("sub_areas")
    private ArrayList<Areas> subAreas;

    /** The area's outline on its map as [x, y] points, for finding the area of a position. */
    @SerializedName("outline")
    private ArrayList<ArrayList<Double>> outline;

    /**
     * The id is read with optDouble, so a missing or non-numeric id becomes NaN. The name key may
     * hold either an array of name objects or a single object, and both forms end up in the list.
     * Array entries that are not objects are skipped, and a missing key leaves an empty list
     * rather than null.
     */
    public Areas(JSONObject obj) {
        this.id = obj.optDouble("id");
        this.name = new ArrayList<Name>();
        JSONArray nameArray = obj.optJSONArray("name");
        JSONObject nameObj;
        if (nameArray != null) {
            int arrayLength = nameArray.length();
            for (int nj = 0; nj < arrayLength; nj++) {
                nameObj = nameArray.optJSONObject(nj);
                if(nameObj != null) {
                    this.name.add(new Name(nameObj));
                }
            }
        } else {
            nameObj = obj.optJSONObject("name");
            if(nameObj != null) {
                this.name.add(new Name(nameObj));
            }
        }
    }

    public String getExternal_id() {
        return external_id;
    }

    public double getId() {
        return id;
    }

    public double getMapId() {
        return mapId;
    }

    public ArrayList<Maps> getMaps() {
        return maps;
    }

    public ArrayList<Name> getName() {
        return name;
    }

    public ArrayList<Areas> getSubAreas() {
        return subAreas;
    }

    public ArrayList<ArrayList<Double>> getOutline() {
        return outline;
    }

    public void setExternal_id(String external_id) {
        this.external_id = external_id;
    }

    public void setId(double id) {
        this.id = id;
    }

    /**
     * Takes an int but stores it in the double field, so 12 is kept as 12.0.
     */
    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public void setMaps(ArrayList<Maps> maps) {
        this.maps = maps;
    }

    public void setName(ArrayList<Name> name) {
        this.name = name;
    }

    public void setSubAreas(ArrayList<Areas> subAreas) {
        this.subAreas = subAreas;
    }
}
