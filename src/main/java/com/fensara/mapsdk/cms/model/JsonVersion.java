/*
 * Gson reads a JsonInfo from the result key of the parsed object, and result stays null when that
 * key is absent.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

public class JsonVersion {
    public JsonVersion() {
    }

    @SerializedName("result")
    private JsonInfo result;

    public JsonInfo getResult() {
        return result;
    }

    public void setResult(JsonInfo result) {
        this.result = result;
    }
}
