/*
 * Holds one tag read from a JSON object: a name, a list of synonym strings, and numeric id, type,
 * merchant and tag-group values. The JSON constructor fills every field, while the no-argument
 * constructor and setters leave filling to the caller. Two tags are equal when their ids have the
 * same integer part, and a type of exactly 1 marks a hot search.
 */
package com.fensara.mapsdk.cms.model.sands;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tags {

    private String name;
    private double id;
    private ArrayList<String> synonyms;
    private double type;
    private double merchantId;
    private double tagGroupId;

    public Tags() {
    }

    /**
     * Numbers go through optDouble, which yields NaN for a missing or non-numeric key, so id,
     * type, merchantId and tagGroupId may hold NaN afterwards.
     */
    public Tags(JSONObject jsonObject) {
        this.name = jsonObject.optString("name");
        this.id = jsonObject.optDouble("id");
        this.synonyms = new ArrayList<>();
        JSONArray synonymArray = jsonObject.optJSONArray("synonyms");
        if (synonymArray != null) {
            for (int i = 0, size = synonymArray.length(); i < size; i++) {
                String synonym = synonymArray.optString(i);
                if (synonym != null) {
                    this.synonyms.add(synonym);
                }
            }
        } else {
            // When "synonyms" is not a JSON array, its value is read as one string and kept as a
            // one-element list, so this constructor never leaves the list null.
            String synonym = jsonObject.optString("synonyms");
            if (synonym != null) {
                this.synonyms.add(synonym);
            }
        }
        this.type = jsonObject.optDouble("type");
        this.merchantId = jsonObject.optDouble("merchantId");
        this.tagGroupId = jsonObject.optDouble("tagGroupId");
    }

    /**
     * Example: ids 12.0 and 12.9 both cast to 12 and compare equal; a NaN id casts to 0.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class is required, so an instance of a subclass never equals a plain Tags.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // ids are compared by their integer part
        return (int) ((Tags) obj).id == (int) this.id;
    }

    public double getId() {
        return id;
    }

    public double getMerchantId() {
        return merchantId;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the field itself, so changes made by the caller alter this tag's list.
     */
    public ArrayList<String> getSynonyms() {
        return synonyms;
    }

    public double getTagGroupId() {
        return tagGroupId;
    }

    public double getType() {
        return type;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * A NaN type, from a missing "type" key, never equals 1, so such a tag is not a hot search.
     */
    public boolean isHotSearch() {
        return getType() == 1;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setMerchantId(double merchantId) {
        this.merchantId = merchantId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSynonyms(ArrayList<String> synonyms) {
        this.synonyms = synonyms;
    }

    public void setTagGroupId(double tagGroupId) {
        this.tagGroupId = tagGroupId;
    }

    public void setType(double type) {
        this.type = type;
    }
}
