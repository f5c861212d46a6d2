package com.fensara.mapsdk.external;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import com.fensara.mapsdk.cms.CmsDataManager;
import com.fensara.mapsdk.cms.PMPPOIByDuration;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Areas;
import com.fensara.mapsdk.cms.model.JsonInfo;
import com.fensara.mapsdk.cms.model.JsonVersion;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.sands.Area;
import com.fensara.mapsdk.cms.model.sands.Category;
import com.fensara.mapsdk.cms.model.sands.Poi;
import com.fensara.mapsdk.cms.model.sands.SandsResponseData;
import com.fensara.mapsdk.cms.model.sands.Tags;
import com.fensara.mapsdk.location.CrowdSourceLoggerBlock;
import com.fensara.mapsdk.location.CrowdSourceManager;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmapsdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's public entry: onApplicationCreate starts it and loads the CMS data, and the host sets
 * its language, look, configuration and callbacks here and queries the loaded venue data.
 */
public class PMPMapSDK {

    private static final String TAG = "PMPMapSDK";

    /**
     * Base address of the CMS server; it must end with "/". A host assigns it before
     * onApplicationCreate; runs and tests point it at the stand-in CMS server on this machine with
     * the system property "pmp.serverUrlPrefix" or by assigning it. The default is where the
     * stand-in listens when started on its own (stubs/com/zenmeria/cmsserver/CmsServer).
     */
    public static String SERVER_URL_PREFIX = System.getProperty("pmp.serverUrlPrefix", "http://127.0.0.1:8080/");

    /** Answers where the current map and Sands JSON are (JsonVersion). */
    private static final String JSON_VERSION_API = "getJsonVersion.do";
    /** The last downloaded JSON, under getFilesDir(); read when the server can't be reached. */
    private static final String MAP_JSON_CACHE = "pmp_map_data.json";
    private static final String SANDS_JSON_CACHE = "pmp_sands_data.json";

    private static Application application;
    private static boolean loading;

    private static int langID = 1;
    private static Class<?> mainActivityClass;
    private static float fontScale = 1f;
    private static boolean enableNotification = true;
    private static MapUISetting mapUISetting = new MapUISetting();
    private static Configuration configuration = new Configuration();

    private static SandsDataReadyCallback sandsDataReadyCallback;
    private static SandsDataFailedCallback sandsDataFailedCallback;
    private static ButtonOnClickCallback onBackButtonClickedCallback;
    private static ButtonOnClickCallback switchMapViewButtonClickedCallback;
    private static PMPSandsOpenDetailViewCallback pmpSandsOpenDetailViewCallback;
    private static DataLoggingCallback onDataLoggingCallback;
    private static IndoorLocationUpdateCallback indoorLocationUpdateCallback;
    private static ProximityCallback proximityCallback;
    private static ProximityPushCallback proximityPushCallback;
    private static OnMessageViewClickedCallback sandsOnMessageViewClickedBlock;
    private static TabBarVisibilityUpdateCallback tabBarVisibilityUpdateCallback;
    private static PromotionCallback promotionCallback;
    private static LaunchDetailCallback launchDetailCallback;
    private static OpenBrowserCallback openBrowserCallback;
    private static SandsShowMessageOnMapCallback sandsShowMessageOnMapCallback;
    private static PMPSandsShareLocationCallback sandsShareLocationCallback;
    private static POIDetailCallback poiDetailCallback;

    /**
     * Call on the main thread. It keeps the application and creates the SDK's singletons with it
     * (the first call also starts the location manager and creates CoreEngine here, whose handler
     * needs this thread's looper and which then takes the beacon fixes); while the data is neither
     * loaded nor loading it starts the load, which ends in the SandsDataReadyCallback or, with no
     * server and no cached copy, the SandsDataFailedCallback.
     */
    public static void onApplicationCreate(Application app) {
        final PMPServerManager server = PMPServerManager.getShared(app);
        PMPDataManager dataManager = PMPDataManager.getInstance(app);
        if (application == null) {
            PMPIndoorLocationManager.getSharedPMPManager(app).onCreate(app);
            CoreEngine.getInstance();
            // Crowd-sourced majors reach the host with the SDK's other logged data.
            CrowdSourceManager.getShared().setLoggerCallback(new CrowdSourceLoggerBlock() {
                @Override
                public void onDataLogging(ArrayList<Integer> majorSet) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("majors", majorSet);
                    AnalyticsLogger.getInstance().logEvent("System_CrowdSource", data);
                }
            });
        }
        application = app;
        if (!loading && !dataManager.isDataReady()) {
            loading = true;
            server.downloadData(SERVER_URL_PREFIX + JSON_VERSION_API, null, response -> {
                JsonVersion version = server.parseJson(response, JsonVersion.class);
                loadJson(version != null ? version.getResult() : null);
            }, error -> loadJson(null), false);
        }
    }

    /**
     * Sands data first, then map data. Each is downloaded into its cache file, or read from it when
     * the server can't be reached; a null info (no version answer) reads only the cached copies.
     */
    private static void loadJson(final JsonInfo info) {
        final boolean local = info == null;
        final PMPServerManager server = PMPServerManager.getShared();
        server.downloadData(local ? null : info.getSandsJsonDownloadPath(), local, SANDS_JSON_CACHE, sandsJson ->
                server.downloadData(local ? null : info.getMapJsonDownloadPath(), local, MAP_JSON_CACHE, mapJson ->
                        onJsonLoaded(sandsJson, mapJson, local), error -> onLoadFailed("no server and no cached " + MAP_JSON_CACHE)),
                error -> onLoadFailed("no server and no cached " + SANDS_JSON_CACHE));
    }

    /**
     * Sands data goes in before PMPDataManager's, whose shared-location POI is added to it, and the
     * map data is built after that POI is in; then the routing engine and the beacons get the data,
     * and the device's saved flight and location are asked for.
     */
    private static void onJsonLoaded(String sandsJson, String mapJson, boolean isLocalData) {
        PMPServerManager server = PMPServerManager.getShared();
        SandsResponseData sands = server.parseJson(sandsJson, SandsResponseData.class);
        ResponseData map = server.parseJson(mapJson, ResponseData.class);
        if (sands == null || map == null) {
            onLoadFailed("unreadable CMS JSON");
            return;
        }
        server.setSandsResponseData(sands);
        PMPDataManager dataManager = PMPDataManager.getInstance(application);
        dataManager.setResponseData(map);
        server.setMapResponseData(map);
        dataManager.nativeParseJson(mapJson, isLocalData);
        PMPIndoorLocationManager.getSharedPMPManager(application).initBeacon();
        CmsDataManager.getInstance().load();
        loading = false;
        if (sandsDataReadyCallback != null) {
            sandsDataReadyCallback.onSandsDataReadyCallback();
        }
    }

    private static void onLoadFailed(String reason) {
        if (!loading) {
            return; // a second error of the same load
        }
        loading = false;
        Log.e(TAG, "CMS data not loaded: " + reason);
        if (sandsDataFailedCallback != null) {
            sandsDataFailedCallback.onSandsDataFailed();
        }
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * langId: 1 English, 2 Traditional Chinese, 3 Simplified Chinese, 4 Japanese, 5 Korean. The
     * three host ids are not used by the SDK.
     */
    public static void setLangID(int langId, String aid, String hospitalId, String sitesId) {
        langID = langId;
    }

    public static int getLangID() {
        return langID;
    }

    public static void setMainActivityClass(Class<?> cls) { mainActivityClass = cls; }
    public static Class<?> getMainActivityClass() { return mainActivityClass; }

    public static void setFontScale(float scale) { fontScale = scale; }
    public static float getFontScale() { return fontScale; }

    public static void setEnableNotifiation(boolean enable) { enableNotification = enable; }
    public static boolean isEnableNotifiation() { return enableNotification; }

    /** Route options live in the routing engine. */
    public static void setIsDisability(boolean isDisability) { CoreEngine.getInstance().setIsDisability(isDisability); }
    public static boolean isDisability() { return CoreEngine.getInstance().isDisability(); }
    public static void setIsAgeRestrict(boolean isAgeRestrict) { CoreEngine.getInstance().setIsAgeRestrict(isAgeRestrict); }

    public static MapUISetting getMapUISetting() { return mapUISetting; }
    public static void setMapUISetting(MapUISetting setting) { mapUISetting = setting; }

    public static Configuration getConfiguration() { return configuration; }
    public static void setConfiguration(Configuration config) { configuration = config; }

    public static void setSandsDataReadyCallback(SandsDataReadyCallback cb) { sandsDataReadyCallback = cb; }
    public static void setSandsDataFailedCallback(SandsDataFailedCallback cb) { sandsDataFailedCallback = cb; }
    public static void setOnBackButtonClickedCallback(ButtonOnClickCallback cb) { onBackButtonClickedCallback = cb; }
    public static ButtonOnClickCallback getOnBackButtonClickedCallback() { return onBackButtonClickedCallback; }
    public static void setSwitchMapViewButtonClickedCallback(ButtonOnClickCallback cb) { switchMapViewButtonClickedCallback = cb; }
    public static ButtonOnClickCallback getSwitchMapViewButtonClickedCallback() { return switchMapViewButtonClickedCallback; }
    public static void setPMPSandsOpenDetailViewCallback(PMPSandsOpenDetailViewCallback cb) { pmpSandsOpenDetailViewCallback = cb; }
    public static PMPSandsOpenDetailViewCallback getPmpSandsOpenDetailViewCallback() { return pmpSandsOpenDetailViewCallback; }
    public static void setOnDataLoggingCallback(DataLoggingCallback cb) { onDataLoggingCallback = cb; }
    public static DataLoggingCallback getOnDataLoggingCallback() { return onDataLoggingCallback; }
    public static void setIndoorLocationUpdateCallback(IndoorLocationUpdateCallback cb) { indoorLocationUpdateCallback = cb; }
    public static IndoorLocationUpdateCallback getIndoorLocationUpdateCallback() { return indoorLocationUpdateCallback; }
    public static void setProximityCallback(ProximityCallback cb) { proximityCallback = cb; }
    public static ProximityCallback getProximityCallback() { return proximityCallback; }
    public static void setProximityPushCallback(ProximityPushCallback cb) { proximityPushCallback = cb; }
    public static ProximityPushCallback getProximityPushCallback() { return proximityPushCallback; }
    public static void setSandsOnMessageViewClickedBlock(OnMessageViewClickedCallback cb) { sandsOnMessageViewClickedBlock = cb; }
    public static OnMessageViewClickedCallback getSandsOnMessageViewClickedBlock() { return sandsOnMessageViewClickedBlock; }
    public static void setTabBarVisibilityUpdateCallback(TabBarVisibilityUpdateCallback cb) { tabBarVisibilityUpdateCallback = cb; }
    public static TabBarVisibilityUpdateCallback getTabBarVisibilityUpdateCallback() { return tabBarVisibilityUpdateCallback; }
    public static void setPromotionCallback(PromotionCallback cb) { promotionCallback = cb; }
    public static PromotionCallback getPromotionCallback() { return promotionCallback; }
    public static void setLaunchDetailCallback(LaunchDetailCallback cb) { launchDetailCallback = cb; }
    public static LaunchDetailCallback getLaunchDetailCallback() { return launchDetailCallback; }
    public static void setOpenBrowserCallback(OpenBrowserCallback cb) { openBrowserCallback = cb; }
    public static OpenBrowserCallback getOpenBrowserCallback() { return openBrowserCallback; }
    public static void setSandsShowMessageOnMapCallback(SandsShowMessageOnMapCallback cb) { sandsShowMessageOnMapCallback = cb; }
    public static SandsShowMessageOnMapCallback getSandsShowMessageOnMapCallback() { return sandsShowMessageOnMapCallback; }
    public static void setSandsShareLocationCallback(PMPSandsShareLocationCallback cb) { sandsShareLocationCallback = cb; }
    public static PMPSandsShareLocationCallback getSandsShareLocationCallback() { return sandsShareLocationCallback; }
    public static void setPoiDetailCallback(POIDetailCallback cb) { poiDetailCallback = cb; }
    public static POIDetailCallback getPoiDetailCallback() { return poiDetailCallback; }

    // Queries over the loaded data. Lists are empty until the data is loaded.

    private static SandsResponseData sandsData() {
        PMPServerManager server = PMPServerManager.getShared();
        return server != null ? server.getSandsResponseData() : null;
    }

    private static ResponseData mapData() {
        PMPServerManager server = PMPServerManager.getShared();
        return server != null ? server.getServerResponse() : null;
    }

    private static <T> ArrayList<T> orEmpty(ArrayList<T> list) {
        return list != null ? list : new ArrayList<T>();
    }

    /** The venue's POIs, without the shared-location POI that PMPDataManager adds for itself. */
    public static ArrayList<Poi> getPoiList() {
        ArrayList<Poi> pois = new ArrayList<>();
        for (Poi poi : orEmpty(sandsData() != null ? sandsData().getPoi() : null)) {
            if (!PMPServerManager.SHARED_POI_EXTERNAL_ID.equals(poi.getExternalId())) {
                pois.add(poi);
            }
        }
        return pois;
    }

    public static ArrayList<Category> getCategoryList() {
        return orEmpty(sandsData() != null ? sandsData().getCategory() : null);
    }

    public static ArrayList<Tags> getTagList() {
        return orEmpty(sandsData() != null ? sandsData().getTags() : null);
    }

    public static ArrayList<Tags> getHotSearchTags() {
        ArrayList<Tags> hot = new ArrayList<>();
        for (Tags tag : getTagList()) {
            if (tag.isHotSearch()) {
                hot.add(tag);
            }
        }
        return hot;
    }

    public static ArrayList<Maps> getFloorList() {
        return orEmpty(mapData() != null ? mapData().getMaps() : null);
    }

    public static ArrayList<Area> getAreasList() {
        return orEmpty(sandsData() != null ? sandsData().getArea() : null);
    }

    /** The floors of the map area (or sub-area) with this external id; empty if there is none. */
    public static List<Maps> getFloorListByAreaExternalId(String externalId) {
        Areas area = findArea(mapData() != null ? mapData().getAreas() : null, externalId);
        return orEmpty(area != null ? area.getMaps() : null);
    }

    private static Areas findArea(List<Areas> areas, String externalId) {
        if (areas == null || externalId == null) {
            return null;
        }
        for (Areas area : areas) {
            Areas found = externalId.equals(area.getExternal_id()) ? area : findArea(area.getSubAreas(), externalId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Null when no POI has this external id. */
    public static Poi getPoiByExternalId(String externalId) {
        for (Poi poi : orEmpty(sandsData() != null ? sandsData().getPoi() : null)) {
            if (poi.getExternalId() != null && poi.getExternalId().equals(externalId)) {
                return poi;
            }
        }
        return null;
    }

    /** External id of every POI the routing engine reaches from here, with its "duration" and "distance". */
    public static HashMap<String, HashMap<String, Float>> getPoiListWithDurationAndDistance() {
        HashMap<String, HashMap<String, Float>> result = new HashMap<>();
        if (mapData() == null) {
            return result;
        }
        for (PMPPOIByDuration item : PMPPOIByDuration.getAll()) {
            HashMap<String, Float> values = new HashMap<>();
            values.put("duration", item.duration);
            values.put("distance", item.distance);
            result.put(item.poi.getExternalId(), values);
        }
        return result;
    }

    /** A route's length and walking time, as the routing engine gives them for two nodes. */
    public static class PathCalculationResult {
        public final float distance;
        public final float duration;

        public PathCalculationResult(float distance, float duration) {
            this.distance = distance;
            this.duration = duration;
        }
    }

    /**
     * The map screens' colours, images and sizes. Colours are ARGB ints; the image resources are
     * drawables; sizes are pixels.
     */
    public static class MapUISetting {
        private int themeColor = 0xFF0A3D62;
        private int sandsThemeColor = 0xFF0A3D62;
        private boolean showShareButton = true;

        private static int dp(int value) {
            return (int) (value * Resources.getSystem().getDisplayMetrics().density);
        }

        public int getThemeColor() { return themeColor; }
        public void setThemeColor(int color) { themeColor = color; }
        public int getSandsThemeColor() { return sandsThemeColor; }
        public void setSandsThemeColor(int color) { sandsThemeColor = color; }
        public boolean isShowShareButton() { return showShareButton; }
        public void setShowShareButton(boolean show) { showShareButton = show; }

        /** 0 shows every floor in the floor switch. */
        public float getNumOfVisibleCell() { return 0f; }
        public int getFloorCellHeight() { return dp(44); }
        public int getFloorSwitchWidth() { return dp(56); }
        public int getFloorNameTextColorOn() { return Color.WHITE; }
        public int getFloorNameTextColorOff() { return Color.DKGRAY; }
        public int getFloorCellOnResource() { return themeColor; }
        public int getFloorCellOffResource() { return Color.WHITE; }

        public int getCompassImageResource() { return android.R.drawable.ic_menu_compass; }
        public int getStartNavButtonImageResource() { return android.R.drawable.ic_menu_directions; }
        public int getNavRectButtonImageResource() { return android.R.drawable.btn_default; }
        public int getNavRectButtonTitleColor() { return Color.BLACK; }
        public String getNavRectButtonTitle() { return "GO"; }
        /** 2 shows the rectangular start button; other values the round one. */
        public int getNavButtonMode() { return 1; }
        public int getNavSearchImageResource() { return android.R.drawable.ic_menu_search; }
        public int getTtsButtonOnImageResource() { return android.R.drawable.ic_lock_silent_mode; }
        public int getLocateMeButtonOffImageResource() { return R.drawable.btn_location_off; }
        public int getLocateMeButtonOnImageResource() { return R.drawable.btn_location_on; }
        public int getLocateMeButtonCompassImageResource() { return R.drawable.btn_locatemecompass_off; }
    }

    /** Positioning options: when a GPS fix is trusted over the beacons, and whether GPS is used. */
    public static class Configuration {
        private float gpsAccuracyThreshold = 10f;
        private boolean shouldEnableGPSPositioning = false;
        private int bleToGpsTimeoutInSec = 10;

        /** Metres; a GPS fix more accurate than this holds off beacon fixes. */
        public float getGpsAccuracyThreshold() { return gpsAccuracyThreshold; }
        public void setGpsAccuracyThreshold(float metres) { gpsAccuracyThreshold = metres; }
        public boolean isShouldEnableGPSPositioning() { return shouldEnableGPSPositioning; }
        public void setShouldEnableGPSPositioning(boolean enable) { shouldEnableGPSPositioning = enable; }
        /** How long a beacon fix holds off weaker GPS fixes. */
        public int getBleToGpsTimeoutInSec() { return bleToGpsTimeoutInSec; }
        public void setBleToGpsTimeoutInSec(int seconds) { bleToGpsTimeoutInSec = seconds; }
    }
}
