/*
 * Describes a promotion with localized images, titles, taglines and links, plus numeric ids,
 * accessed through plain getters and setters. Equality and hashing use the id alone, so
 * collections treat two promotions with the same id as one entry even when every other field
 * differs.
 */
package com.fensara.mapsdk.cms.model.sands;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class Promotion {
    private ArrayList<Integer> merchantAreaId;
    private double id;
    private ArrayList<SmallImg> smallImg;
    private ArrayList<LargeImg> largeImg;
    private ArrayList<Title> title;
    private double status;
    private ArrayList<Tagline> tagline;
    private double storeId;
    /**
     * type is an int here, unlike the double-typed id and status.
     */
    private int type;
    private ArrayList<Integer> catalogId;
    private ArrayList<Url> url;

    /**
     * Double.compare makes NaN ids equal to each other and treats 0.0 and -0.0 as different. This
     * matches how Double hashes, which keeps equals and hashCode consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Promotion promotion = (Promotion) o;
        return Double.compare(promotion.id, id) == 0;
    }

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

    public double getStoreId() {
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

    /**
     * java.util.Objects is available only from API level 19, hence the annotation. Objects.hash
     * wraps id in a one-element array, so an id of 7.0 hashes as 31 + Double.hashCode(7.0).
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {

        return Objects.hash(id);
    }

    public void setCatalogId(ArrayList<Integer> catalogId) {
        this.catalogId = catalogId;
    }

    /**
     * Changing the id of a promotion already held in a HashSet, or used as a HashMap key, leaves
     * it in the wrong bucket, because its hash comes from id.
     */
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

    public void setStoreId(double storeId) {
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
