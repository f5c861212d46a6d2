/*
 * Holds one merchant's settings as a plain data object. Every field has a matching getter and
 * setter, with no validation, defaults or derived values, so a read returns exactly what the
 * parser or a setter last stored. No field carries a @SerializedName annotation, so each field
 * name is also the JSON key it is read from. Renaming any field, including a misspelled one,
 * changes which key fills it.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.util.ArrayList;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class Merchant {
    /**
     * Identifiers, status, type and map type are held as double, while categoryId and similar
     * codes are int. An id of 42 therefore reads back as 42.0, and a cast with (int) before using
     * it as an integer key drops any fraction, so 42.9 becomes 42.
     */
    private double id;
    private int categoryId;
    private String merchantCode;
    /**
     * Localized names, each entry pairing text with a language id. The field starts as null and
     * stays null until a parse or setName fills it, so check it before iterating.
     */
    private ArrayList<Name> name;
    private double status;
    private double type;
    private double parentId;
    private String hoursFormat;
    private String timeZone;
    private String dateFormat;
    private String webUrl;
    private double mapType;
    private int reservationType;
    private String securityKey;
    private String homePage;
    private int loginMethod;
    private double beaconPushQtyBg;
    private double beaconSystemPushQty;
    private double merchantPushMaxQty;
    private double beaconCouponEffectiveDistance;
    private String homePageDraft;
    private int currencyUnitId;
    /**
     * The is-prefixed booleans start as false, so a flag that is never set reads the same as an
     * explicit false.
     */
    private boolean isIssueReferralCoupon;
    private boolean isCouponManagement;
    private boolean isCampaignManagement;
    private boolean isRequiredMobile;
    private int phoneDistrictCode;
    private boolean isRedeemAtSands;
    private int issueStampMethod;
    /**
     * Spelled couponCodeIdentfier in the field, the getter and the setter alike. Keep all three in
     * step, because the field name is also the key it is read from.
     */
    private int couponCodeIdentfier;
    private double couponEndNotifiDay;

    public double getBeaconCouponEffectiveDistance() {
        return beaconCouponEffectiveDistance;
    }

    public double getBeaconPushQtyBg() {
        return beaconPushQtyBg;
    }

    public double getBeaconSystemPushQty() {
        return beaconSystemPushQty;
    }

    /**
     * categoryId is an int, unlike the double-typed id, so it can be used as an Integer key
     * without a cast.
     */
    public int getCategoryId() {
        return categoryId;
    }

    public int getCouponCodeIdentfier() {
        return couponCodeIdentfier;
    }

    public double getCouponEndNotifiDay() {
        return couponEndNotifiDay;
    }

    public int getCurrencyUnitId() {
        return currencyUnitId;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getHomePage() {
        return homePage;
    }

    public String getHomePageDraft() {
        return homePageDraft;
    }

    public String getHoursFormat() {
        return hoursFormat;
    }

    public double getId() {
        return id;
    }

    public boolean getIsCampaignManagement() {
        return isCampaignManagement;
    }

    public boolean getIsCouponManagement() {
        return isCouponManagement;
    }

    public boolean getIsIssueReferralCoupon() {
        return isIssueReferralCoupon;
    }

    public boolean getIsRedeemAtSands() {
        return isRedeemAtSands;
    }

    public boolean getIsRequiredMobile() {
        return isRequiredMobile;
    }

    public int getIssueStampMethod() {
        return issueStampMethod;
    }

    public int getLoginMethod() {
        return loginMethod;
    }

    public double getMapType() {
        return mapType;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public double getMerchantPushMaxQty() {
        return merchantPushMaxQty;
    }

    /**
     * Returns the stored list itself rather than a copy, so adding to or clearing the result
     * changes this merchant's names.
     */
    public ArrayList<Name> getName() {
        return name;
    }

    public double getParentId() {
        return parentId;
    }

    public int getPhoneDistrictCode() {
        return phoneDistrictCode;
    }

    public int getReservationType() {
        return reservationType;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public double getStatus() {
        return status;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public double getType() {
        return type;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setBeaconCouponEffectiveDistance(double beaconCouponEffectiveDistance) {
        this.beaconCouponEffectiveDistance = beaconCouponEffectiveDistance;
    }

    public void setBeaconPushQtyBg(double beaconPushQtyBg) {
        this.beaconPushQtyBg = beaconPushQtyBg;
    }

    public void setBeaconSystemPushQty(double beaconSystemPushQty) {
        this.beaconSystemPushQty = beaconSystemPushQty;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCouponCodeIdentfier(int couponCodeIdentfier) {
        this.couponCodeIdentfier = couponCodeIdentfier;
    }

    public void setCouponEndNotifiDay(double couponEndNotifiDay) {
        this.couponEndNotifiDay = couponEndNotifiDay;
    }

    public void setCurrencyUnitId(int currencyUnitId) {
        this.currencyUnitId = currencyUnitId;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public void setHomePageDraft(String homePageDraft) {
        this.homePageDraft = homePageDraft;
    }

    public void setHoursFormat(String hoursFormat) {
        this.hoursFormat = hoursFormat;
    }

    /**
     * Setters assign without range or null checks, so a negative or NaN id is stored as given.
     */
    public void setId(double id) {
        this.id = id;
    }

    public void setIsCampaignManagement(boolean isCampaignManagement) {
        this.isCampaignManagement = isCampaignManagement;
    }

    public void setIsCouponManagement(boolean isCouponManagement) {
        this.isCouponManagement = isCouponManagement;
    }

    public void setIsIssueReferralCoupon(boolean isIssueReferralCoupon) {
        this.isIssueReferralCoupon = isIssueReferralCoupon;
    }

    public void setIsRedeemAtSands(boolean isRedeemAtSands) {
        this.isRedeemAtSands = isRedeemAtSands;
    }

    public void setIsRequiredMobile(boolean isRequiredMobile) {
        this.isRequiredMobile = isRequiredMobile;
    }

    public void setIssueStampMethod(int issueStampMethod) {
        this.issueStampMethod = issueStampMethod;
    }

    public void setLoginMethod(int loginMethod) {
        this.loginMethod = loginMethod;
    }

    public void setMapType(double mapType) {
        this.mapType = mapType;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public void setMerchantPushMaxQty(double merchantPushMaxQty) {
        this.merchantPushMaxQty = merchantPushMaxQty;
    }

    /**
     * Keeps a reference to the caller's list, so later changes the caller makes to that list show
     * through getName.
     */
    public void setName(ArrayList<Name> name) {
        this.name = name;
    }

    public void setParentId(double parentId) {
        this.parentId = parentId;
    }

    public void setPhoneDistrictCode(int phoneDistrictCode) {
        this.phoneDistrictCode = phoneDistrictCode;
    }

    public void setReservationType(int reservationType) {
        this.reservationType = reservationType;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public void setStatus(double status) {
        this.status = status;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setType(double type) {
        this.type = type;
    }

    /**
     * Stores the address string as given; no URL parsing or trimming happens here.
     */
    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
