/*
 * One language's large image entry, built from a JSONObject or filled through setters, and listed
 * by HomePromotion.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class LargeImg {
    private String content;
    @SerializedName("language_id")
    private double languageId;

    public LargeImg() {
    }

    public LargeImg(JSONObject result) { // 原生的方式 解析
        // optString returns an empty string when content is missing, and optDouble returns NaN for
        // a missing language_id.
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
