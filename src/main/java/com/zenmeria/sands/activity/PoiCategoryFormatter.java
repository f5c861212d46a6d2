package com.zenmeria.sands.activity;

import android.content.Context;

import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.sands.Category;
import com.fensara.mapsdk.cms.model.sands.Poi;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.utils.PMPUtil;

import java.util.ArrayList;

/**
 * Writes a POI's category as "Category | Sub1 | Sub2", like PMPUtil.getPoiCategoryPath, in a given
 * language or in the one setLang last took from the SDK (1 en, 2 tc, 3 zh, 4 jp, 5 ko).
 */
public final class PoiCategoryFormatter {

    private static int sLangId = 1;

    private PoiCategoryFormatter() { }

    public static void setLang(Context context) {
        sLangId = PMPMapSDK.getLangID();
    }

    public static String format(Context context, Poi poi) {
        return parseCategoryText(context, poi, sLangId);
    }

    /**
     * A catalog id of 0, or one no category has, gives "". Subcategories follow the category's
     * own order.
     */
    public static String parseCategoryText(Context context, Poi poi, int langId) {
        String categoryPath = "";
        if ((int) poi.getCatalogId() == 0) {
            return categoryPath;
        }
        for (Category category : PMPServerManager.getShared(context).getSandsResponseData().getCategory()) {
            if ((int) poi.getCatalogId() == (int) category.getId()) {
                categoryPath = PMPUtil.getLocalizedText(category.getName(), langId);
                ArrayList<Category> subcategories = category.getSubcategory();
                if (subcategories != null && poi.getSubcatalogId() != null) {
                    for (Category subcategory : subcategories) {
                        if (poi.getSubcatalogId().contains((int) subcategory.getId())) {
                            categoryPath = categoryPath + " | " + PMPUtil.getLocalizedText(subcategory.getName(), langId);
                        }
                    }
                }
                break;
            }
        }
        return categoryPath;
    }
}
