/*
 * Carries one message with its text, title, website link, type codes and store id. It is built
 * either reflectively through the no-arg constructor or from an org.json object, and it is
 * Serializable so it can pass through Java serialization.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class Result implements Serializable {
    private String websiteUrl;
    private String message;
    private double actionType;
    private double messageType;
    private double messageId;
    private String title;
    private Integer storeId;

    public Result(){

    }

    /**
     * Missing keys do not throw: absent numeric type and id keys become NaN, and an absent storeId
     * becomes 0 through optInt, so this path never leaves storeId null.
     */
    public Result(JSONObject jObj) {
        this.websiteUrl = jObj.optString("websiteUrl");
        this.message = jObj.optString("message");
        this.actionType = jObj.optDouble("actionType");
        this.messageType = jObj.optDouble("messageType");
        this.messageId = jObj.optDouble("messageId");
        this.title = jObj.optString("title");
        this.storeId = jObj.optInt("storeId");

    }

    public double getActionType() {
        return actionType;
    }

    public String getMessage() {
        return message;
    }

    public double getMessageId() {
        return messageId;
    }

    public double getMessageType() {
        return messageType;
    }

    /**
     * storeId is a boxed Integer so that an unset value can be told apart from a real one. Null
     * reads as -1, as happens after the no-arg constructor when no storeId has been set.
     */
    public int getStoreId() {
        if(storeId != null){
            return storeId;
        }
        else{
            return -1;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setActionType(double actionType) {
        this.actionType = actionType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageId(double messageId) {
        this.messageId = messageId;
    }

    public void setMessageType(double messageType) {
        this.messageType = messageType;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }
}
