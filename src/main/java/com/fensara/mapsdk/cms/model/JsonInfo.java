/*
 * Carries the download paths and file times for two JSON data files, filled by Gson from the
 * camel-case keys named in the annotations. Both times are stored as long. getMapsJsonFileTime and
 * setMapsJsonFileTime read and write the mapJsonFileTime field despite the extra s. The JSON key
 * therefore stays mapJsonFileTime, and renaming the field without its annotation would not change
 * the key.
 */
package com.fensara.mapsdk.cms.model;

import com.google.gson.annotations.SerializedName;

public class JsonInfo {
    public JsonInfo() {
    }

    @SerializedName("mapJsonDownloadPath")
    private String mapJsonDownloadPath;

    public String getMapJsonDownloadPath() {
        return mapJsonDownloadPath;
    }

    @SerializedName("sandsJsonDownloadPath")
    private String sandsJsonDownloadPath;

    public String getSandsJsonDownloadPath() {
        return sandsJsonDownloadPath;
    }

    @SerializedName("sandsJsonFileTime")
    private long sandsJsonFileTime;

    public long getSandsJsonFileTime() {
        return sandsJsonFileTime;
    }

    @SerializedName("mapJsonFileTime")
    private long mapJsonFileTime;

    public long getMapsJsonFileTime() {
        return mapJsonFileTime;
    }

    public void setMapJsonDownloadPath(String mapJsonDownloadPath) {
        this.mapJsonDownloadPath = mapJsonDownloadPath;
    }

    public void setMapsJsonFileTime(long mapsJsonFileTime) {
        this.mapJsonFileTime = mapsJsonFileTime;
    }

    public void setSandsJsonDownloadPath(String sandsJsonDownloadPath) {
        this.sandsJsonDownloadPath = sandsJsonDownloadPath;
    }

    public void setSandsJsonFileTime(long sandsJsonFileTime) {
        this.sandsJsonFileTime = sandsJsonFileTime;
    }
}
