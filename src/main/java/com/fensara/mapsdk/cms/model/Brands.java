/*
 * Holds one brand record: localized names, descriptions and online shop links, the POI category
 * ids it belongs to, and an external id. Gson can fill it from the annotated keys, and the
 * JSONObject constructor parses the same keys by hand. The category ids and the external id have
 * no setters, so only Gson or the constructor sets them.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Brands {

    public Brands() {
    }

    /**
     * 品牌ID
     */
    @SerializedName("id")
    private double id;

    /**
     * 品牌名稱
     */
    @SerializedName("name")
    private ArrayList<Name> name;

    /**
     * 品牌敘述
     */
    @SerializedName("description")
    private ArrayList<Description> description;

    /**
     * 品牌電商網址
     */
    @SerializedName("eshop_url")
    private ArrayList<EshopUrl> eshopUrl;

    /**
     * POI 分類 ID
     */
    @SerializedName("poi_category_ids")
    private ArrayList<Integer> poiCategoryIds;

    @SerializedName("external_id")
    private String externalId;

    /**
     * The id goes through optDouble, so a missing or non-numeric id becomes NaN instead of
     * throwing.
     */
    public Brands(JSONObject obj) {
        this.id = obj.optDouble("id");
        this.name = new ArrayList<Name>();
        // The name, eshop_url and description keys are each handled the same way. Each may be an
        // array of objects or a single object. The array form keeps only its object entries, the
        // single form adds one element, and a missing key leaves an empty, non-null list.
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

        this.eshopUrl = new ArrayList<EshopUrl>();
        JSONArray eshopArray = obj.optJSONArray("eshop_url");
        JSONObject eshopObj;
        if (eshopArray != null) {
            int arrayLength = eshopArray.length();
            for (int nj = 0; nj < arrayLength; nj++) {
                eshopObj = eshopArray.optJSONObject(nj);
                if(eshopObj != null) {
                    this.eshopUrl.add(new EshopUrl(eshopObj));
                }
            }
        } else {
            eshopObj = obj.optJSONObject("eshop_url");
            if(eshopObj != null) {
                this.eshopUrl.add(new EshopUrl(eshopObj));
            }
        }

        this.description = new ArrayList<Description>();
        JSONArray descriptionArray = obj.optJSONArray("description");
        JSONObject descriptionObj;
        if (descriptionArray != null) {
            int arrayLength = descriptionArray.length();
            for (int nj = 0; nj < arrayLength; nj++) {
                descriptionObj = descriptionArray.optJSONObject(nj);
                if(descriptionObj != null) {
                    this.description.add(new Description(descriptionObj));
                }
            }
        } else {
            descriptionObj = obj.optJSONObject("description");
            if(descriptionObj != null) {
                this.description.add(new Description(descriptionObj));
            }
        }

        // Each entry is read with optInt and a default of 0, so the list keeps the array's length
        // and order. For example, [4, true, 9] becomes [4, 0, 9], and a missing key leaves the
        // list empty.
        this.poiCategoryIds = new ArrayList<Integer>();
        JSONArray poiCategoryIdsArray = obj.optJSONArray("poi_category_ids");
        if (poiCategoryIdsArray != null) {
            int arrayLength = poiCategoryIdsArray.length();
            for (int nj = 0; nj < arrayLength; nj++) {
                this.poiCategoryIds.add(poiCategoryIdsArray.optInt(nj, 0));
            }
        }

        // optString falls back to a non-null default when external_id is absent, so this field
        // does not end up null through this constructor.
        this.externalId = obj.optString("external_id");
    }

    public ArrayList<Description> getDescription() {
        return description;
    }

    public ArrayList<EshopUrl> getEshopUrl() {
        return eshopUrl;
    }

    public String getExternalId() {
        return externalId;
    }

    public double getId() {
        return id;
    }

    public ArrayList<Name> getName() {
        return name;
    }

    public ArrayList<Integer> getPoiCategoryIds() {
        return poiCategoryIds;
    }

    public void setDescription(ArrayList<Description> description) {
        this.description = description;
    }

    public void setEshopUrl(ArrayList<EshopUrl> eshopUrl) {
        this.eshopUrl = eshopUrl;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setName(ArrayList<Name> name) {
        this.name = name;
    }
}
