/*
 * Pairs a language id with a content string, filled either from a JSONObject or by Gson, which
 * maps the JSON key "language_id" onto languageId. A missing language_id read through the
 * constructor gives NaN.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class Title {
	@SerializedName("language_id")
	private double languageId;
	private String content;

	public Title() {

	}

	public Title(JSONObject jsonObject) {
		this.content = jsonObject.optString("content");
		this.languageId = jsonObject.optDouble("language_id");
	}

	public String getContent(){
		return this.content;
	}

	public double getLanguageId(){
		return this.languageId;
	}

	public void setContent(String content){
		this.content = content;
	}

	public void setLanguageId(double language_id){
		this.languageId = language_id;
	}
}
