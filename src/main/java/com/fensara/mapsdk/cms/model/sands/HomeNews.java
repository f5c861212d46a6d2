/*
 * Parses a home-page news item from a JSONObject by reading its id and turning content into
 * per-language Content entries, whether content arrives as an array or a single object.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNews {
    private ArrayList<Url> url;
    private double id;
    private ArrayList<Content> content;

    public HomeNews() {
    }

    public HomeNews(JSONObject result) { // 原生的方式 解析
        // NaN when id is absent or not numeric.
        this.id = result.optDouble("id");

        this.content = new ArrayList<>();
        // Null when content is missing or not an array; the else branch then tries a single
        // object.
        JSONArray js = result.optJSONArray("content");
        if (js != null) {
            int itemCount = js.length();
            for (int i = 0; i < itemCount; i ++ ) {
                // Non-object entries are dropped, so [{...}, 5] gives one Content.
                JSONObject contentJO = js.optJSONObject(i);
                if (contentJO != null) {
                    this.content.add(new Content(contentJO));
                }
            }
        } else {
            JSONObject contentJO = result.optJSONObject("content");
            if (contentJO != null) {
                this.content.add(new Content(contentJO));
            }
        }
    }

    public ArrayList<Content> getContent() {
        return content;
    }

    public double getId() {
        return id;
    }

    public ArrayList<Url> getUrl() {
        return url;
    }

    public void setContent(ArrayList<Content> content) {
        this.content = content;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setUrl(ArrayList<Url> url) {
        this.url = url;
    }
}
