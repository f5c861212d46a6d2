/*
 * Holds one home-page carousel banner: images and names per language, a display window given by
 * start and end times, ordering and status numbers, a type, and an external web address. It has no
 * parsing code. Every field carries an explicit serialized name equal to its own name, so the JSON
 * keys must match exactly, and renaming a field keeps its key.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HomeBanner {  //首页轮播图
    /**
     * endTime and startTime are plain longs; nothing here checks that the start comes before the
     * end.
     */
    @SerializedName("endTime")
    private long endTime; //结束时间
    @SerializedName("id")
    private double id;
    /**
     * Per-language image entries, null until set.
     */
    @SerializedName("img")
    private ArrayList<Img> img; // 图片
    /**
     * Read through getInappOpen rather than an is-prefixed getter.
     */
    @SerializedName("inappOpen")
    private boolean inappOpen;
    @SerializedName("name")
    private ArrayList<Name> name;
    /**
     * Kept as a double, so ordering by it needs Double.compare rather than int subtraction.
     */
    @SerializedName("sortOrder")
    private double sortOrder; // 排序
    @SerializedName("startTime")
    private long startTime; // 开始时间
    @SerializedName("status")
    private double status; // 状态
    /**
     * An int, unlike id and status, which are doubles.
     */
    @SerializedName("type")
    private int type;
    @SerializedName("webUrl")
    private String webUrl; // 外链 web地址


    public long getEndTime() {
        return endTime;
    }

    public double getId() {
        return id;
    }

    public ArrayList<Img> getImg() {
        return img;
    }

    public boolean getInappOpen() {
        return inappOpen;
    }

    public ArrayList<Name> getName() {
        return name;
    }

    public double getSortOrder() {
        return sortOrder;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setImg(ArrayList<Img> img) {
        this.img = img;
    }

    public void setInappOpen(boolean inappOpen) {
        this.inappOpen = inappOpen;
    }

    public void setName(ArrayList<Name> name) {
        this.name = name;
    }

    public void setSortOrder(double sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStatus(double status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
