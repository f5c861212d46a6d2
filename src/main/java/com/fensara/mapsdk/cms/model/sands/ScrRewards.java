/*
 * Holds one language's reward text as a content string plus its language id, parsed from the
 * content and language_id keys.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class ScrRewards {
    private String content;
    @SerializedName("language_id")
    private double languageId;

    /**
     * Leaves content null and languageId 0.0 until they are set.
     */
    public ScrRewards() {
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
