/*
 * Holds one language's small-image value as a content string with its language id, filled
 * reflectively or from an org.json object.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class SmallImg {

    public SmallImg(){
    }

    /**
     * Absent keys do not throw; a missing language_id becomes NaN, which compares equal to no
     * language id under ==.
     */
    public SmallImg(JSONObject jObj) {

        this.content = jObj.optString("content");
        this.languageId = jObj.optDouble("language_id");
    }

    private String content;
    @SerializedName("language_id")
    private double languageId;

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
