/*
 * Holds a featured POI group: an id, localized names and the ids of the POIs it lists. Gson fills
 * it from the id, name and poi_id_list keys. The accessor names differ from the field names; for
 * example, getPoiIdArrayList returns poiIds.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FeaturedPois {

    @SerializedName("id")
    private double id;

    @SerializedName("name")
    private ArrayList<Name> names;

    @SerializedName("poi_id_list")
    private ArrayList<Integer> poiIds;

    public double getId() {
        return id;
    }

    public ArrayList<Name> getNameArrayList() {
        return names;
    }

    public ArrayList<Integer> getPoiIdArrayList() {
        return poiIds;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setNameArrayList(ArrayList<Name> names) {
        this.names = names;
    }

    public void setPoiIdArrayList(ArrayList<Integer> poiIds) {
        this.poiIds = poiIds;
    }
}
