/*
 * Builds a Gson whose serializers turn SDK model lists of POIs, categories, tags, floor maps and
 * areas into JSON. Each serializer wraps its array in an object under one key, so a List<Category>
 * becomes {"categoryList":[...]}. Localized fields become objects with tc, en, zh, jp and ko keys,
 * filled from PMPUtil.getLocalizedText with codes 2, 1, 3, 4 and 5 in that order. Adapters are
 * registered for exact generic list types and only as serializers, so parsing with this Gson uses
 * Gson's default handling.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.content.Context;

import com.zenmeria.sands.activity.PoiCategoryFormatter;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.sands.Area;
import com.fensara.mapsdk.cms.model.sands.Category;
import com.fensara.mapsdk.cms.model.sands.Poi;
import com.fensara.mapsdk.cms.model.sands.Tags;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.utils.PMPUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class MapSdkJsonSerializers {

    private MapSdkJsonSerializers() { }

    /**
     * Returns a new pretty-printing Gson on each call; an adapter applies only when a value is
     * serialized with the matching List<X> TypeToken.
     */
    public static Gson createGsonObj(Context context) {
        Context appCtx = context.getApplicationContext();
        return new GsonBuilder().setPrettyPrinting()
                .registerTypeAdapter(new TypeToken<List<Poi>>() {}.getType(), createPoisJsonSerializer(appCtx))
                .registerTypeAdapter(new TypeToken<List<Category>>() {}.getType(), createCategorysJsonSerializer(appCtx))
                .registerTypeAdapter(new TypeToken<List<Tags>>() {}.getType(), createTagsJsonSerializer(appCtx))
                .registerTypeAdapter(new TypeToken<List<Maps>>() {}.getType(), createMapsJsonSerializer(appCtx))
                .registerTypeAdapter(new TypeToken<List<Area>>() {}.getType(), createAreaJsonSerializer(appCtx))
                .create();
    }
    private static JsonSerializer<List<Poi>> createPoisJsonSerializer(Context appCtx) {
        Context ctx = appCtx.getApplicationContext();
        return (pois, type, jsonSerializationContext) -> {
            // Each POI's object is added to the array first and filled afterwards; this works
            // because the array holds the same mutable JsonObject.
            JsonArray array = new JsonArray(pois.size());
            for (Poi poi : pois) {
                JsonObject jsonObject = new JsonObject();
                array.add(jsonObject);

                // A plain Gson turns the subcatalog and tag id lists into JSON arrays with Gson's
                // default handling.
                Gson nestedGson = new Gson();
                jsonObject.addProperty("externalId", poi.getExternalId());
                // Ids are boxed as Double, so they serialize with a decimal point, for example 7
                // becomes 7.0.
                jsonObject.addProperty("catalogId", Double.valueOf(poi.getCatalogId()));
                jsonObject.addProperty("merchantAreaId", Double.valueOf(poi.getMerchantAreaId()));

                Type subcatalogType =  new TypeToken<List<Integer>>() {}.getType();
                JsonElement sunbcatalogId = nestedGson.toJsonTree(poi.getSubcatalogId(), subcatalogType);
                jsonObject.add("subcatalogId", sunbcatalogId);

                JsonObject categoryText = new JsonObject();
                // The category text uses PoiCategoryFormatter with the same code for each language
                // key as the localized fields.
                categoryText.addProperty("tc", PoiCategoryFormatter.parseCategoryText(ctx, poi, 2));
                categoryText.addProperty("en", PoiCategoryFormatter.parseCategoryText(ctx, poi, 1));
                categoryText.addProperty("zh", PoiCategoryFormatter.parseCategoryText(ctx, poi, 3));
                categoryText.addProperty("jp", PoiCategoryFormatter.parseCategoryText(ctx, poi, 4));
                categoryText.addProperty("ko", PoiCategoryFormatter.parseCategoryText(ctx, poi, 5));
                jsonObject.add("categoryText", categoryText);

                jsonObject.addProperty("largeImgUrl", poi.getLargeImgUrl());
                jsonObject.addProperty("smallImgUrl", poi.getSmallImgUrl());
                jsonObject.addProperty("level", poi.getLevel());

                JsonObject address = new JsonObject();
                address.addProperty("tc", PMPUtil.getLocalizedText(poi.getAddress(), 2));
                address.addProperty("en", PMPUtil.getLocalizedText(poi.getAddress(), 1));
                address.addProperty("zh", PMPUtil.getLocalizedText(poi.getAddress(), 3));
                address.addProperty("jp", PMPUtil.getLocalizedText(poi.getAddress(), 4));
                address.addProperty("ko", PMPUtil.getLocalizedText(poi.getAddress(), 5));
                jsonObject.add("address", address);

                JsonObject description = new JsonObject();
                description.addProperty("tc", PMPUtil.getLocalizedText(poi.getDescription(), 2));
                description.addProperty("en", PMPUtil.getLocalizedText(poi.getDescription(), 1));
                description.addProperty("zh", PMPUtil.getLocalizedText(poi.getDescription(), 3));
                description.addProperty("jp", PMPUtil.getLocalizedText(poi.getDescription(), 4));
                description.addProperty("ko", PMPUtil.getLocalizedText(poi.getDescription(), 5));
                jsonObject.add("poiDescription", description);

                JsonObject name = new JsonObject();
                // The zh and en names are kept in locals because the pinyin field is derived from
                // them below.
                String chinese = PMPUtil.getLocalizedText(poi.getName(), 3);
                String english = PMPUtil.getLocalizedText(poi.getName(), 1);
                String pinyin;
                name.addProperty("tc", PMPUtil.getLocalizedText(poi.getName(), 2));
                name.addProperty("en", english);
                name.addProperty("zh", chinese);
                name.addProperty("jp", PMPUtil.getLocalizedText(poi.getName(), 4));
                name.addProperty("ko", PMPUtil.getLocalizedText(poi.getName(), 5));
                jsonObject.add("name", name);
                try {
                    // Pinyin comes from the zh name, without tones or separators; if conversion
                    // throws, the en name is used instead.
                    pinyin = PinyinHelper.convertToPinyinString(chinese, "", PinyinFormat.WITHOUT_TONE);
                } catch (Throwable tr) {
                    pinyin = english;
                }
                jsonObject.addProperty("namePinYin", pinyin);

                Type tagsIdType =  new TypeToken<List<Integer>>() {}.getType();
                JsonElement tagsId = nestedGson.toJsonTree(poi.getTagsId(), tagsIdType);
                jsonObject.add("tagsId", tagsId);
            }
            JsonObject result = new JsonObject();
            result.add("poiList", array);
            return result;
        };
    }
    /**
     * Recurses into subcategories to any depth. A null subcategory leaves the key out entirely,
     * while an empty list produces an empty array.
     */
    private static JsonArray _parseCategoryArray(List<Category> categorys) {
        JsonArray arr = new JsonArray(categorys.size());
        for (Category category : categorys) {
            JsonObject jsonObject = new JsonObject();
            arr.add(jsonObject);

            JsonObject name = new JsonObject();
            name.addProperty("tc", PMPUtil.getLocalizedText(category.getName(), 2));
            name.addProperty("en", PMPUtil.getLocalizedText(category.getName(), 1));
            name.addProperty("zh", PMPUtil.getLocalizedText(category.getName(), 3));
            name.addProperty("jp", PMPUtil.getLocalizedText(category.getName(), 4));
            name.addProperty("ko", PMPUtil.getLocalizedText(category.getName(), 5));
            jsonObject.add("name", name);
            // Boxed as Double, so ids come out with a decimal point, as for POIs.
            jsonObject.addProperty("categoryIdentifier", Double.valueOf(category.getId()));


            ArrayList<Category> subcategory = category.getSubcategory();
            if (subcategory != null) {
                JsonArray subArr = _parseCategoryArray(subcategory);
                jsonObject.add("subcategory", subArr);
            }
        }
        return arr;
    }

    private static JsonSerializer<List<Category>> createCategorysJsonSerializer(Context appCtx) {
        appCtx = appCtx.getApplicationContext();
        return (categorys, type, jsonSerializationContext) -> {
            JsonArray arr = _parseCategoryArray(categorys);
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("categoryList", arr);
            return jsonObject;
        };
    }

    private static JsonSerializer<List<Tags>> createTagsJsonSerializer(Context appCtx) {
        appCtx = appCtx.getApplicationContext();
        return (tags, type, jsonSerializationContext) -> {
            JsonArray arr = new JsonArray(tags.size());
            for (Tags tag : tags) {
                JsonObject jsonObject = new JsonObject();
                arr.add(jsonObject);

                // Tag names are written as plain strings, not as localized objects.
                jsonObject.addProperty("name", tag.getName());
                jsonObject.addProperty("tagsIdentifier", Double.valueOf(tag.getId()));
            }
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("tagList", arr);
            return jsonObject;
        };
    }

    private static JsonSerializer<List<Maps>> createMapsJsonSerializer(Context appCtx) {
        appCtx = appCtx.getApplicationContext();
        return (floorList, type, jsonSerializationContext) -> {
            JsonArray arr = new JsonArray(floorList.size());
            for (Maps floor : floorList) {
                // Floors are reduced to their names, giving {"floorList":["name", ...]}.
                arr.add(floor.getName());
            }
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("floorList", arr);
            return jsonObject;
        };
    }

    private static  JsonSerializer<List<Area>> createAreaJsonSerializer(Context appCtx) {
        appCtx = appCtx.getApplicationContext();
        return (areasList, type, jsonSerializationContext) -> {
            JsonArray arr = new JsonArray(areasList.size());
            for (Area area : areasList) {
                JsonObject jsonObject = new JsonObject();
                arr.add(jsonObject);
                jsonObject.addProperty("areaIdentifier", Double.valueOf(area.getId()));

                JsonObject areaInfo = new JsonObject();
                areaInfo.addProperty("tc", PMPUtil.getLocalizedText(area.getAreaInfo(), 2));
                areaInfo.addProperty("en", PMPUtil.getLocalizedText(area.getAreaInfo(), 1));
                areaInfo.addProperty("zh", PMPUtil.getLocalizedText(area.getAreaInfo(), 3));
                areaInfo.addProperty("jp", PMPUtil.getLocalizedText(area.getAreaInfo(), 4));
                areaInfo.addProperty("ko", PMPUtil.getLocalizedText(area.getAreaInfo(), 5));
                jsonObject.add("areaInfo", areaInfo);

                // Floors are looked up per area through PMPMapSDK by external id at serialization
                // time; the returned list must be non-null because its size is read.
                List<Maps> floorList = PMPMapSDK.getFloorListByAreaExternalId(area.getExternalId());
                JsonArray strArr = new JsonArray(floorList.size());
                for (Maps floor : floorList) {
                    strArr.add(floor.getName());
                }
                jsonObject.add("floorList", strArr);

                JsonObject descr = new JsonObject();
                descr.addProperty("tc", PMPUtil.getLocalizedText(area.getDescr(), 2));
                descr.addProperty("en", PMPUtil.getLocalizedText(area.getDescr(), 1));
                descr.addProperty("zh", PMPUtil.getLocalizedText(area.getDescr(), 3));
                descr.addProperty("jp", PMPUtil.getLocalizedText(area.getDescr(), 4));
                descr.addProperty("ko", PMPUtil.getLocalizedText(area.getDescr(), 5));
                jsonObject.add("descr", descr);

                jsonObject.addProperty("externalId", area.getExternalId());
            }
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("areasList", arr);
            return jsonObject;
        };
    }
}
