/*
 * Holds one language's address text, filled through setters or annotation-driven mapping, where
 * the JSON key language_id feeds languageId.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

public class Address { // 地址
    private String content; // 地址内容
    @SerializedName("language_id")
    private double languageId; // 语言ID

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
