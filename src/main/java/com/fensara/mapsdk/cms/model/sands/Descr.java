/*
 * One language's description entry for an Area, read from a JSONObject or filled through setters.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class Descr {
    private String content; // 内容
    @SerializedName("language_id")
    private double languageId; // 语言ID

    public Descr() {
    }

    public Descr(JSONObject result) {
        // Missing keys give an empty string and NaN rather than throwing, so every object in a
        // descr array produces an entry, even {}.
        this.content = result.optString("content");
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
