/*
 * Builds an about-us record from a JSONObject: it reads a numeric id and type, and turns the title
 * and content keys into lists of per-language Title and Content entries. Each of these two keys
 * may hold an array or a single object, and both shapes end up in the same list. The no-argument
 * constructor leaves both lists null until the setters fill them.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutUs {

    /**
     * One entry per language; after the JSON constructor this is empty, not null, when content is
     * missing.
     */
    private ArrayList<Content> content;
    private double id;
    private ArrayList<Title> title;
    private double type;

    public AboutUs() {
    }

    public AboutUs(JSONObject result) {
        // optDouble yields NaN when id is absent or not numeric, so a parsed id can be NaN.
        this.id = result.optDouble("id");
        this.title = new ArrayList<>();
        // optJSONArray returns null both for a missing key and for a value that is a single
        // object, which sends control to the else branch.
        JSONArray titleArray = result.optJSONArray("title");
        if (titleArray != null) {
            int itemCount = titleArray.length();
            for (int i = 0; i < itemCount; i++) {
                JSONObject title = titleArray.optJSONObject(i);
                // Array elements that are not objects give null here and are skipped, so [{...},
                // "x"] yields one Title.
                if (title != null) {
                    this.title.add(new Title(title));
                }
            }
        } else {
            // Single-object fallback: {"title": {...}} becomes a one-element list, and a missing
            // key leaves the list empty.
            JSONObject title = result.optJSONObject("title");
            if (title != null) {
                this.title.add(new Title(title));
            }
        }

        this.content = new ArrayList<>();
        JSONArray contentArray = result.optJSONArray("content");
        if (contentArray != null) {
            int itemCount = contentArray.length();
            for (int i = 0; i < itemCount; i++) {
                JSONObject content = contentArray.optJSONObject(i);
                if (content != null) {
                    this.content.add(new Content(content));
                }
            }
        } else {
            JSONObject content = result.optJSONObject("content");
            if (content != null) {
                this.content.add(new Content(content));
            }
        }
        // NaN when type is missing, the same as id.
        this.type = result.optDouble("type");
    }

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
