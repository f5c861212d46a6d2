/*
 * Sands POI record read by Gson. No SerializedName is used, so Gson takes the JSON keys from the
 * field names, and renaming a field stops that key from being read. Name, Address, Description and
 * BusinessInfo are not imported, so they resolve to types in this sands package, not the cms.model
 * ones. Only id, externalId, name and nodeIds have setters; Gson alone assigns every other field.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.util.ArrayList;

/**
 * A POI of the Sands data, matched to the map POI by externalId.
 * Note: Class can not be obfuse, due to gson parsing (field names are the JSON keys).
 */
public class Poi {
    private double id;
    /**
     * The value the map POI match is made on. It is null when the key is absent, and such a record
     * matches nothing by it.
     */
    private String externalId;
    private ArrayList<Name> name;
    private double catalogId; // category id
    private ArrayList<Integer> subcatalogId; // subcategory ids
    private double merchantAreaId;
    private String largeImgUrl;
    private String smallImgUrl;
    /**
     * A string, unlike the double mapId of Pois, so a floor match needs a conversion.
     */
    private String level; // floor
    private ArrayList<Address> address;
    private ArrayList<Description> description;
    private ArrayList<BusinessInfo> businessInfo;
    /**
     * Raw text as sent; there is no dialling helper here like Pois.prepareCalling.
     */
    private String phone;
    private ArrayList<Integer> tagsId;
    /**
     * Integer node ids like Pois.nodeIds, so the two can be compared directly. A missing key
     * leaves null.
     */
    private ArrayList<Integer> nodeIds;

    public double getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public ArrayList<Name> getName() {
        return name;
    }

    public double getCatalogId() {
        return catalogId;
    }

    public ArrayList<Integer> getSubcatalogId() {
        return subcatalogId;
    }

    public double getMerchantAreaId() {
        return merchantAreaId;
    }

    public String getLargeImgUrl() {
        return largeImgUrl;
    }

    public String getSmallImgUrl() {
        return smallImgUrl;
    }

    public String getLevel() {
        return level;
    }

    public ArrayList<Address> getAddress() {
        return address;
    }

    public ArrayList<Description> getDescription() {
        return description;
    }

    public ArrayList<BusinessInfo> getBusinessInfo() {
        return businessInfo;
    }

    public String getPhone() {
        return phone;
    }

    public ArrayList<Integer> getTagsId() {
        return tagsId;
    }

    public ArrayList<Integer> getNodeIds() {
        return nodeIds;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setName(ArrayList<Name> name) {
        this.name = name;
    }

    /**
     * The list is stored as given, so later changes by the caller show through getNodeIds.
     */
    public void setNodeIds(ArrayList<Integer> nodeIds) {
        this.nodeIds = nodeIds;
    }
}
