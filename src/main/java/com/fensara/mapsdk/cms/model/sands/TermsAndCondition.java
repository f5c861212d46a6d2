/*
 * Holds a terms-and-conditions entry built from JSON: numeric id and type plus lists of Title and
 * Content objects. The JSON constructor accepts "title" and "content" either as arrays of objects
 * or as a single object. With the no-argument constructor both lists stay null until a setter is
 * called.
 */
package com.fensara.mapsdk.cms.model.sands;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TermsAndCondition{
	private ArrayList<Content> content;
	private double id, type;
	private ArrayList<Title> title;

	public TermsAndCondition() {
	}

	/**
	 * Array elements that are not JSON objects are skipped rather than failing. After this
	 * constructor both lists exist, though either may be empty when its key is absent.
	 */
	public TermsAndCondition(JSONObject jsonObject) {
		this.id = jsonObject.optDouble("id");
		this.title = new ArrayList<>();
		JSONArray titleArray = jsonObject.optJSONArray("title");
		if (titleArray != null) {
			for (int i = 0, size = titleArray.length(); i < size; i++) {
				JSONObject title = titleArray.optJSONObject(i);
				if (title != null) {
					this.title.add(new Title(title));
				}
			}
		} else {
			// With no array under "title", a single object is accepted as a one-element list.
			JSONObject title = jsonObject.optJSONObject("title");
			if (title != null) {
				this.title.add(new Title(title));
			}
		}
		this.content = new ArrayList<>();
		JSONArray contentArray = jsonObject.optJSONArray("content");
		if (contentArray != null) {
			for (int i = 0, size = contentArray.length(); i < size; i++) {
				JSONObject content = contentArray.optJSONObject(i);
				if (content != null) {
					this.content.add(new Content(content));
				}
			}
		} else {
			JSONObject content = jsonObject.optJSONObject("content");
			if (content != null) {
				this.content.add(new Content(content));
			}
		}
		this.type = jsonObject.optDouble("type");
	}

	public ArrayList<Content> getContent(){
		return this.content;
	}

	public double getId(){
		return this.id;
	}

	public ArrayList<Title> getTitle(){
		return this.title;
	}

	public double getType(){
		return this.type;
	}

	public void setContent(ArrayList<Content> content){
		this.content = content;
	}

	public void setId(double id){
		this.id = id;
	}

	public void setTitle(ArrayList<Title> title){
		this.title = title;
	}

	public void setType(double type){
		this.type = type;
	}
}
