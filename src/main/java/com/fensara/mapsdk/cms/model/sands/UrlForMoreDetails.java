/*
 * Bean filled only through setters or by Gson, which maps the JSON key "language_id" onto
 * languageId.
 */
package com.fensara.mapsdk.cms.model.sands;

import com.google.gson.annotations.SerializedName;

public class UrlForMoreDetails{
	private String content;

	@SerializedName("language_id")
	private double languageId;

	public String getContent(){
		return this.content;
	}

	public double getLanguageId(){
		return this.languageId;
	}

	public void setContent(String content){
		this.content = content;
	}

	public void setLanguageId(double languageId){
		this.languageId = languageId;
	}

}
