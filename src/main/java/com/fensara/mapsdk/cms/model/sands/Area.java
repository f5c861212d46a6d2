/*
 * Builds a map area from a JSONObject with its id, an external identifier, and two per-language
 * lists, areaInfo and descr, each of which accepts an array or a single object. Identity rests on
 * the integer part of id: equals compares truncated ids, and hashCode hashes the id. The setters
 * replace whole lists, and the no-argument constructor leaves every field at its default.
 */
package com.fensara.mapsdk.cms.model.sands;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Area {

    private ArrayList<AreaInfo> areaInfo;
    private ArrayList<Descr> descr;
    private double id;
    private String externalId;

    public Area() {
    }

    public Area(JSONObject result) {
        // NaN when id is missing; see equals for how that compares.
        this.id = result.optDouble("id");

        this.areaInfo = new ArrayList<>();
        // Same array-or-object handling as descr below: non-object array items are dropped, and a
        // missing key gives an empty list.
        JSONArray areaInfoArray = result.optJSONArray("areaInfo");
        if (areaInfoArray != null) {
            int itemCount = areaInfoArray.length();
            for (int i = 0; i < itemCount; i ++ ) {
                JSONObject areaInfo = areaInfoArray.optJSONObject(i);
                if (areaInfo != null) {
                    this.areaInfo.add(new AreaInfo(areaInfo));
                }
            }
        } else {
            // Reached when areaInfo is a single object or missing; one object becomes a
            // one-element list.
            JSONObject areaInfo = result.optJSONObject("areaInfo");
            if (areaInfo != null) {
                this.areaInfo.add(new AreaInfo(areaInfo));
            }
        }

        this.descr = new ArrayList<>();
        JSONArray descrArray = result.optJSONArray("descr");
        if (descrArray != null) {
            int itemCount = descrArray.length();
            for (int i = 0; i < itemCount; i ++ ) {
                JSONObject descr = descrArray.optJSONObject(i);
                if (descr != null) {
                    this.descr.add(new Descr(descr));
                }
            }
        } else {
            JSONObject descr = result.optJSONObject("descr");
            if (descr != null) {
                this.descr.add(new Descr(descr));
            }
        }

        // optString gives an empty string rather than null when externalId is absent.
        this.externalId = result.optString("externalId");

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        Area area = (Area) o;

        // Both ids are cut to int before comparing, so 4.0 and 4.9 count as equal, and a NaN id
        // truncates to 0 and matches an id of 0.
        return Double.valueOf(area.id).intValue() == Double.valueOf(id).intValue();
    }

    public ArrayList<AreaInfo> getAreaInfo() {
        return areaInfo;
    }

    public ArrayList<Descr> getDescr() {
        return descr;
    }

    public String getExternalId() {
        return externalId;
    }

    public double getId() {
        return id;
    }

    /**
     * Objects.hash needs API level 19 (KitKat), hence the annotation; it hashes id boxed as a
     * Double.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public void setAreaInfo(ArrayList<AreaInfo> areaInfo) {
        this.areaInfo = areaInfo;
    }

    public void setDescr(ArrayList<Descr> descr) {
        this.descr = descr;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setId(double id) {
        this.id = id;
    }

}
