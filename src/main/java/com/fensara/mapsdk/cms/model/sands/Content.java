/*
 * One language's piece of text for a parent record, built from a JSONObject by AboutUs and
 * HomeNews or filled through setters.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class Content {
    private String content;
    @SerializedName("language_id")
    private double languageId;


    public Content() {
    }

    public Content(JSONObject result) {
        this.content = result.optString("content");
        // NaN when language_id is missing, while optString above yields an empty string when
        // content is missing, so parsing {} does not fail.
        this.languageId = result.optDouble("language_id");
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
