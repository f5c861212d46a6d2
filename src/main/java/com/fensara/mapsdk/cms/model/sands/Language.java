/*
 * Describes one supported language: an id, a langCode and a separate mapLangCode, whether it is
 * the default, and a sort position. It has no parsing code, and each serialized name matches its
 * field name.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

public class Language {
    @SerializedName("id")
    private double id;
    /**
     * Read through getIsDefault; the JSON key stays isDefault.
     */
    @SerializedName("isDefault")
    private boolean isDefault;
    @SerializedName("langCode")
    private String langCode;
    @SerializedName("mapLangCode")
    private String mapLangCode;
    /**
     * A double like id, so sort with Double.compare.
     */
    @SerializedName("sortOrder")
    private double sortOrder;

    public double getId() {
        return id;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getMapLangCode() {
        return mapLangCode;
    }

    public double getSortOrder() {
        return sortOrder;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public void setMapLangCode(String mapLangCode) {
        this.mapLangCode = mapLangCode;
    }

    public void setSortOrder(double sortOrder) {
        this.sortOrder = sortOrder;
    }
}
