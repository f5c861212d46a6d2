/*
 * Groups suggested POI ids under a category, with an int id and localized titles.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.util.ArrayList;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class Suggested {

    private int categoryId;
    private int id;
    /**
     * The ids are boxed Double values, so lookups must use doubles: poiIds.contains(5) boxes an
     * Integer and returns false even when 5.0 is present, while contains(5.0) matches.
     */
    private ArrayList<Double> poiIds;
    private ArrayList<Title> title;

    public int getCategoryId() {
        return categoryId;
    }

    public int getId() {
        return id;
    }

    public ArrayList<Double> getPoiIds() {
        return poiIds;
    }

    public ArrayList<Title> getTitle() {
        return title;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPoiIds(ArrayList<Double> poiIds) {
        this.poiIds = poiIds;
    }

    public void setTitle(ArrayList<Title> title) {
        this.title = title;
    }
}
