/*
 * Holds a full content response as lists of categories, areas, POIs, merchants, promotions and
 * other sections, each bound to an explicit JSON key. After parsing, build() walks the category
 * tree once: it flattens the tree into a list, indexes every category by integer id in a map and
 * links each subcategory to its parent. Until build() runs, getFlattenPoiCategories returns null
 * and the map stays empty, so build() must follow parsing or setCategory.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class SandsResponseData {
    @SerializedName("category")
    private ArrayList<Category> category;
    @SerializedName("area")
    private ArrayList<Area> area;
    @SerializedName("poi")
    private ArrayList<Poi> poi;
    @SerializedName("platformId")
    private double platformId;
    @SerializedName("homeFeatured")
    private ArrayList<HomeFeatured> homeFeatured;
    @SerializedName("featured")
    private ArrayList<Featured> featured;
    @SerializedName("homeBanner")
    private ArrayList<HomeBanner> homeBanner;
    @SerializedName("merchant")
    private ArrayList<Merchant> merchant;
    @SerializedName("tags")
    private ArrayList<Tags> tags;
    @SerializedName("termsAndCondition")
    private ArrayList<TermsAndCondition> termsAndCondition;
    @SerializedName("privacyPolicy")
    private ArrayList<PrivacyPolicy> privacyPolicy;
    @SerializedName("aboutUs")
    private ArrayList<AboutUs> aboutUs;
    @SerializedName("homeNews")
    private ArrayList<HomeNews> homeNews;
    @SerializedName("homePromotion")
    private ArrayList<HomePromotion> homePromotion;
    @SerializedName("language")
    private ArrayList<Language> language;
    @SerializedName("suggested")
    private ArrayList<Suggested> suggested;
    @SerializedName("promotion")
    private ArrayList<Promotion> promotion;

    /**
     * Null means build() has not run yet.
     */
    private ArrayList<Category> flattenPoiCategories = null;
    /**
     * TreeMap keeps the keys in ascending id order. The map is created with the object and is
     * filled only by build().
     */
    private Map<Integer, Category> poiCategoryMap = new TreeMap<Integer, Category>();

    /**
     * Walks the tree recursively, depth-first, visiting each parent before its children. For a
     * tree A(1) with children B(2) and C(3), where B has child D(4), the list becomes A, B, D, C,
     * and D's parent link is set while B is visited. A category whose id repeats replaces the
     * earlier one in the map, but both stay in the list.
     */
    private ArrayList<Category> appendFlattenPoiCategories(Collection<Category> listCategories, ArrayList<Category> finalCategories) {
        // A null collection ends the recursion, so leaf categories need no empty subcategory list.
        if (listCategories != null) {
            for (Category c : listCategories) {
                poiCategoryMap.put((int) c.getId(), c);
                finalCategories.add(c);
                assignParentRole(c);
                appendFlattenPoiCategories(c.getSubcategory(), finalCategories);

            }
        }
        return finalCategories;
    }

    /**
     * Reaches only direct children; deeper levels get their parent link when the recursion visits
     * their own parent.
     */
    private void assignParentRole(Category category) {
        if (category.getSubcategory() != null) {
            for (Category subC : category.getSubcategory()) {
                subC.setParentPoiCategory(category);
            }
        }
    }

    /**
     * Calling build() again rebuilds the list from scratch but reuses the map, so keys from
     * categories that have since been removed remain in it.
     */
    public void build() {
        flattenPoiCategories = appendFlattenPoiCategories(this.getCategory(), new ArrayList<Category>());
    }

    public ArrayList<AboutUs> getAboutUs() {
        return aboutUs;
    }

    public ArrayList<Area> getArea() {
        return area;
    }

    public ArrayList<Category> getCategory() {
        return category;
    }

    public ArrayList<Featured> getFeatured() {
        return featured;
    }

    public ArrayList<Category> getFlattenPoiCategories() {
        return flattenPoiCategories;
    }

    public ArrayList<HomeBanner> getHomeBanner() {
        return homeBanner;
    }

    public ArrayList<HomeFeatured> getHomeFeatured() {
        return homeFeatured;
    }

    public ArrayList<HomeNews> getHomeNews() {
        return homeNews;
    }

    public ArrayList<HomePromotion> getHomePromotion() {
        return homePromotion;
    }

    public ArrayList<Language> getLanguage() {
        return language;
    }

    public ArrayList<Merchant> getMerchant() {
        return merchant;
    }

    public double getPlatformId() {
        return platformId;
    }

    public ArrayList<Poi> getPoi() {
        return poi;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect later lookups.
     */
    public Map<Integer, Category> getPoiCategoryMap() {
        return poiCategoryMap;
    }

    public ArrayList<PrivacyPolicy> getPrivacyPolicy() {
        return privacyPolicy;
    }

    public ArrayList<Promotion> getPromotion() {
        return promotion;
    }

    /**
     * The getter and setter spell the name Suggestd, while the field and its JSON key are
     * suggested.
     */
    public ArrayList<Suggested> getSuggestd() {
        return suggested;
    }

    public ArrayList<Tags> getTags() {
        return tags;
    }

    public ArrayList<TermsAndCondition> getTermsAndCondition() {
        return termsAndCondition;
    }

    public void setArea(ArrayList<Area> area) {
        this.area = area;
    }

    public void setCategory(ArrayList<Category> category) {
        this.category = category;
    }

    public void setFeatured(ArrayList<Featured> featured) {
        this.featured = featured;
    }

    public void setHomeBanner(ArrayList<HomeBanner> homeBanner) {
        this.homeBanner = homeBanner;
    }

    public void setHomeFeatured(ArrayList<HomeFeatured> homeFeatured) {
        this.homeFeatured = homeFeatured;
    }

    public void setHomeNews(ArrayList<HomeNews> homeNews) {
        this.homeNews = homeNews;
    }

    public void setHomePromotion(ArrayList<HomePromotion> homePromotion) {
        this.homePromotion = homePromotion;
    }

    public void setLanguage(ArrayList<Language> language) {
        this.language = language;
    }

    public void setMerchant(ArrayList<Merchant> merchant) {
        this.merchant = merchant;
    }

    public void setPlatformId(double platformId) {
        this.platformId = platformId;
    }

    public void setPoi(ArrayList<Poi> poi) {
        this.poi = poi;
    }

    public void setPromotion(ArrayList<Promotion> promotion) {
        this.promotion = promotion;
    }

    public void setSuggestd(ArrayList<Suggested> suggestd) {
        this.suggested = suggestd;
    }

    public void setTags(ArrayList<Tags> tags) {
        this.tags = tags;
    }
}
