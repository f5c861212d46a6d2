/*
 * Holds one language's text as a content string plus its language id, both bound to explicit JSON
 * keys.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class OffersType {

    /**
     * The annotation fixes the key to content, so renaming this field does not change what is
     * read.
     */
    @SerializedName("content")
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
