/*
 * Models a node in a category tree: each Category can point up to its parent and down to its
 * subcategories, with names kept per language. It has no JSON constructor, so the tree is built
 * through setters or field mapping. Each setter stores its link on its own, so callers must keep
 * parentId, parentPoiCategory and subcategory in agreement. Equality depends only on the integer
 * part of id.
 */
package com.fensara.mapsdk.cms.model.sands;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Objects;

public class Category {

    private double id; //id
    private ArrayList<Name> name; // 名称
    /**
     * An int, while id is a double; match it against the integer part of a parent's id.
     */
    private int parentId; // 父分类id
    private Category parentPoiCategory; // 父分类实体类
    private ArrayList<Category> subcategory; // 子分类
    private String subcategoryId; // 子分类id

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        Category category = (Category) o;
        // Truncates both ids to int, so 7.0 and 7.6 are equal categories.
        return Double.valueOf(category.id).intValue() == Double.valueOf(id).intValue();
    }

    public double getId() {
        return id;
    }

    public ArrayList<Name> getName() {
        return name;
    }

    public int getParentId() {
        return parentId;
    }

    public Category getParentPoiCategory() {
        return parentPoiCategory;
    }

    public ArrayList<Category> getSubcategory() {
        return subcategory;
    }

    public String getSubcategoryId() {
        return subcategoryId;
    }

    /**
     * Objects.hash needs API level 19 (KitKat), hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setName(ArrayList<Name> name) {
        this.name = name;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setParentPoiCategory(Category parentPoiCategory) {
        this.parentPoiCategory = parentPoiCategory;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getSubcategory.
     */
    public void setSubcategory(ArrayList<Category> categories) {
        this.subcategory = categories;
    }

    public void setSubcategoryId(String subcategoryId) {
        this.subcategoryId = subcategoryId;
    }
}
