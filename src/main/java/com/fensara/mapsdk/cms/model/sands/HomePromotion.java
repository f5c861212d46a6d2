/*
 * Holds a home-page promotion with per-language title, tagline, link, and large and small images,
 * plus the catalog and merchant-area ids it targets, a store id, a type and a status. It has only
 * the default constructor and no parsing code, so it is filled by setters or field-name mapping,
 * and every list stays null until then.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.util.ArrayList;

public class HomePromotion {
    /**
     * Boxed Integer values, so compare items with equals rather than ==.
     */
    private ArrayList<Integer> catalogId;
    /**
     * id and status are doubles, while storeId and type are ints.
     */
    private double id;
    /**
     * Large and small images are separate per-language lists, so a language can have one size
     * without the other.
     */
    private ArrayList<LargeImg> largeImg; // 大图
    private ArrayList<Integer> merchantAreaId;
    private ArrayList<SmallImg> smallImg; // 小图
    private double status; // 状态
    private int storeId;
    /**
     * Per-language tagline entries, null until set.
     */
    private ArrayList<Tagline> tagline;
    private ArrayList<Title> title;
    private int type;
    /**
     * Per-language link entries, null until set.
     */
    private ArrayList<Url> url;

    public ArrayList<Integer> getCatalogId() {
        return catalogId;
    }

    public double getId() {
        return id;
    }

    public ArrayList<LargeImg> getLargeImg() {
        return largeImg;
    }

    public ArrayList<Integer> getMerchantAreaId() {
        return merchantAreaId;
    }

    public ArrayList<SmallImg> getSmallImg() {
        return smallImg;
    }

    public double getStatus() {
        return status;
    }

    public int getStoreId() {
        return storeId;
    }

    public ArrayList<Tagline> getTagline() {
        return tagline;
    }

    public ArrayList<Title> getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public ArrayList<Url> getUrl() {
        return url;
    }

    public void setCatalogId(ArrayList<Integer> catalogId) {
        this.catalogId = catalogId;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setLargeImg(ArrayList<LargeImg> largeImg) {
        this.largeImg = largeImg;
    }

    public void setMerchantAreaId(ArrayList<Integer> merchantAreaId) {
        this.merchantAreaId = merchantAreaId;
    }

    public void setSmallImg(ArrayList<SmallImg> smallImg) {
        this.smallImg = smallImg;
    }

    public void setStatus(double status) {
        this.status = status;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public void setTagline(ArrayList<Tagline> tagline) {
        this.tagline = tagline;
    }

    public void setTitle(ArrayList<Title> title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(ArrayList<Url> url) {
        this.url = url;
    }
}
