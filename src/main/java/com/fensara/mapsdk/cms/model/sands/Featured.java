/*
 * Parses a featured group from a JSONObject into a numeric id, per-language group titles, and a
 * list of point-of-interest ids kept as strings. Both list keys accept either an array or a single
 * value, so a lone title object or a lone id still produces a one-element list. HomeFeatured
 * repeats the same parsing steps.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Featured {
    private double id;
    private ArrayList<GroupTitle> groupTitle;
    private ArrayList<String> poiIds;

    public Featured() {
    }

    public Featured(JSONObject result) { // 原生的方式 解析
        this.id = result.optDouble("id");

        this.groupTitle = new ArrayList<>();
        // Null when groupTitle is a single object or missing, which selects the else branch.
        JSONArray groupTitleArray = result.optJSONArray("groupTitle");
        if (groupTitleArray != null) {
            int itemCount = groupTitleArray.length();
            //遍历每个对象
            for (int i = 0; i < itemCount; i ++ ) {
                JSONObject groupTitleObject = groupTitleArray.optJSONObject(i);
                // Non-object entries in the array are skipped, so only GroupTitle objects reach
                // the list.
                if (groupTitleObject != null) {
                    this.groupTitle.add(new GroupTitle(groupTitleObject));
                }
            }
        } else {
            JSONObject groupTitleObject = result.optJSONObject("groupTitle");
            if (groupTitleObject != null) {
                this.groupTitle.add(new GroupTitle(groupTitleObject));
            }
        }

        this.poiIds = new ArrayList<>();
        JSONArray poiIdArray = result.optJSONArray("poiIds");
        if (poiIdArray != null) {
            int itemCount = poiIdArray.length();
            //遍历每个对象
            for (int i = 0; i < itemCount; i ++ ) {
                // optString turns each element into text, so [12, "A7"] gives "12" and "A7"; ids
                // are never kept as numbers.
                String pois = poiIdArray.optString(i);
                if (pois!= null) {
                    this.poiIds.add(pois);
                }
            }
        } else {
            // Reached when poiIds is not an array; a single value such as "12" becomes a
            // one-element list.
            String pois = result.optString("poiIds");
            if (pois != null) {
                this.poiIds.add(pois);
            }
        }
    }

    public ArrayList<GroupTitle> getGroupTitle() {
        return groupTitle;
    }

    public double getId() {
        return id;
    }

    public ArrayList<String> getPoiIds() {
        return poiIds;
    }

    public void setGroupTitle(ArrayList<GroupTitle> groupTitle) {
        this.groupTitle = groupTitle;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setPoiIds(ArrayList<String> poiIds) {
        this.poiIds = poiIds;
    }
}
