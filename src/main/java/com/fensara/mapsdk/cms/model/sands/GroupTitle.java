/*
 * One language's title for a featured group, read from a JSONObject by Featured and HomeFeatured
 * or set through setters.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class GroupTitle {
    private String content;
    @SerializedName("language_id")
    private double languageId; // 语言ID

    public GroupTitle() {
    }

    public GroupTitle(JSONObject result) {
        this.content = result.optString("content");
        // Absent keys produce an empty string and NaN; NaN never equals any language id under ==.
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
