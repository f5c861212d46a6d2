/*
 * Builds a policy entry with an id, a type, and localized title and content lists. It is filled
 * either by reflective parsing through the no-arg constructor or by hand from an org.json object.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Note: Class can not be obfuse, due to gson parsing.
 */
public class PrivacyPolicy {

    public PrivacyPolicy(){

    }

    /**
     * After this constructor, title and content are never null: an absent or unusable key yields
     * an empty list, and a missing id or type becomes NaN.
     */
    public PrivacyPolicy(JSONObject jObj){
        this.id = jObj.optDouble("id");
        this.title = new ArrayList<Title>();

        // optJSONArray returns null when the value is not an array, which sends a lone object to
        // the else branch. So title {..} gives a one-element list, while [{..}, 5, {..}] gives
        // two, because elements that are not objects are skipped.
        JSONArray titleArray = jObj.optJSONArray("title");
        if(titleArray != null) {
            for (int i = 0, j = titleArray.length(); i < j; i++) {
                JSONObject ttlObj = titleArray.optJSONObject(i);
                if (ttlObj != null) {
                    this.title.add(new Title(ttlObj));
                }
            }
        }
        else{
            JSONObject ttlObj = jObj.optJSONObject("title");
            if(ttlObj != null){
                this.title.add(new Title(ttlObj));
            }
        }

        // Content follows the same array-or-single-object rule as title.
        this.content = new ArrayList<Content>();
        JSONArray contentArray = jObj.optJSONArray("content");
        if(contentArray != null) {
            for (int i = 0, j = contentArray.length(); i < j; i++) {
                JSONObject cntObj = contentArray.optJSONObject(i);
                if (cntObj != null) {
                    this.content.add(new Content(cntObj));
                }
            }
        }
        else{
            JSONObject cntObj = jObj.optJSONObject("content");
            if(cntObj != null){
                this.content.add(new Content(cntObj));
            }
        }

        this.type = jObj.optDouble("type");
    }

    private ArrayList<Content> content;
    private double id;
    private ArrayList<Title> title;
    private double type;

    public ArrayList<Content> getContent() {
        return content;
    }

    public double getId() {
        return id;
    }

    public ArrayList<Title> getTitle() {
        return title;
    }

    public double getType() {
        return type;
    }

    public void setContent(ArrayList<Content> content) {
        this.content = content;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setTitle(ArrayList<Title> title) {
        this.title = title;
    }

    public void setType(double type) {
        this.type = type;
    }
}
