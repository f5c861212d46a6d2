/*
 * Pairs a text value with a numeric language id, filled either by reflective parsing or from an
 * org.json object.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class Name {
    /**
     * Declared explicitly because adding the JSONObject constructor removes Java's implicit no-arg
     * one.
     */
    public Name(){

    }

    private String content;
    @SerializedName("language_id")
    private double languageId;

    /**
     * Missing keys do not throw here; an absent language_id becomes NaN through optDouble.
     */
    public Name(JSONObject jObj) {
        this.content = jObj.optString("content");
        this.languageId = jObj.optDouble("language_id");
    }

    public String getContent() {
        return content;
    }

    public double getLanguageId() {
        return languageId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setLanguageId(double languageId) {
        this.languageId = languageId;
    }
}
