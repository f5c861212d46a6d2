/*
 * Implements the IMapService binder interface for the host MapService, handing the indoor map SDK
 * to remote clients that register an IMapClient callback. The first joinPMPMap schedules SDK setup
 * on the main looper one second later. The SDK's ready or failed signal then reaches every
 * registered client through _broadcast. isInited and isIniting decide whether a later join is
 * answered at once, waits for that broadcast, or starts setup again. The getters turn SDK lists
 * into JSON with a Gson object from MapSdkJsonSerializers; getPoiList writes its JSON to a file
 * and returns the file's path. onDestroy empties the callback list and ends the process.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.util.Consumer;

import com.zenmeria.sands.activity.PoiCategoryFormatter;
import com.zenmeria.sands.activity.POIDetailsActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.sands.Area;
import com.fensara.mapsdk.cms.model.sands.Category;
import com.fensara.mapsdk.cms.model.sands.Poi;
import com.fensara.mapsdk.cms.model.sands.Tags;
import com.fensara.mapsdk.external.DataLoggingCallback;
import com.fensara.mapsdk.external.PMPMapSDK;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Remote calls arrive on binder threads, while SDK setup and the init-result broadcast run on the
 * main thread.
 */
final class Stub extends IMapService.Stub {

    private static final String TAG = "MapService";

    /**
     * Supplies the application context, the files directory and the Context passed to the
     * formatter and the Gson factory.
     */
    private final MapService mHost;
    /**
     * Keyed by each client's binder, so unregistering before registering in joinPMPMap keeps one
     * entry per client.
     */
    private final RemoteCallbackList<IMapClient> mCallbacks;
    /**
     * True only after the SDK reports its data ready; a failed init sets it back to false.
     */
    private boolean isInited;
    /**
     * True from the first accepted join until _onInitMapResult runs, on success or failure.
     */
    private boolean isIniting;

    public Stub(final MapService host) {
        mHost = host;
        mCallbacks = new RemoteCallbackList<>();
        isInited = false;
        isIniting = false;
    }

    /**
     * kill unregisters every client and makes later register calls do nothing, so the list cannot
     * be reused; killProcess then ends this process, which connected clients see as the service
     * dying.
     */
    public void onDestroy() {
        Log.w(TAG, "onDestroy");
        mCallbacks.kill();

        isInited = false;
        isIniting = false;
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Both callers wrap each client call in try/catch, so a client that throws or has died is
     * logged and the loop goes on to the next one.
     */
    private final synchronized void _broadcast(final RemoteCallbackList<IMapClient> list,
                                               final Consumer<IMapClient> action) {
        // Every beginBroadcast must be matched by finishBroadcast, even when an action throws, or
        // the list cannot start another broadcast. The list runs one broadcast at a time, so one
        // from an SDK thread waits for one on the main thread to finish, and the other way round.
        final int N = list.beginBroadcast();
        try {
            for (int i = 0; i < N; i++) {
                action.accept(list.getBroadcastItem(i));
            }
        } finally {
            list.finishBroadcast();
        }
    }

    /**
     * The list drops a callback when its process dies, so the registered count leaves dead clients
     * out. It takes no broadcast, so a join or leave can count while a broadcast is running.
     */
    private int _getAliveClientCount() {
        return mCallbacks.getRegisteredCallbackCount();
    }

    @Override
    public void leavePMPMap(final IMapClient client) throws RemoteException {
        // Unregistering a client that never joined returns false and changes nothing, so a second
        // leave has no effect.
        mCallbacks.unregister(client);
        Log.w(TAG, "leavePMPMap : client remained has " + _getAliveClientCount());
    }

    /**
     * Every path that calls this runs on the main thread. When result is false both flags end up
     * false, so the next joinPMPMap starts setup again. When it is true, later joins are answered
     * directly. Clients that joined while setup was pending get their answer here, because
     * joinPMPMap returned without replying to them.
     */
    private void _onInitMapResult(final boolean result) {
        isInited = result;
        isIniting = false;
        _broadcast(mCallbacks, client -> {
            try {
                client.onInitMapResult(result);
            } catch (Throwable e) {
                Log.e(TAG, "_onInitMapResult", e);
            }
        });
    }

    @Override
    public void joinPMPMap(final IMapClient client,
                           final int langId,
                           final String userId,
                           final String pushToken,
                           final String platform,
                           final String mainActivityName) throws RemoteException {
        // Removing first means a client that joins twice is held once and its entry is replaced.
        mCallbacks.unregister(client);
        mCallbacks.register(client);
        Log.w(TAG, "joinPMPMap : client has " + _getAliveClientCount());

        // Only the first join's langId, userId, pushToken, platform and mainActivityName start the
        // SDK. Later joins, while init is pending or done, ignore them; setLangId changes the
        // language afterwards.
        if (isInited) {
            try {
                // Only this client is told; the others already received the broadcast from
                // _onInitMapResult.
                client.onInitMapResult(true);
            } catch (Throwable e) {
                Log.e(TAG, "joinPMPMap", e);
            }
            return;
        } else if (isIniting) {
            // Setup is already scheduled or running; this client is registered, so the coming
            // broadcast reaches it.
            return;
        }

        // Set on the binder thread before posting, so a second join during the one-second delay
        // returns above instead of scheduling a second setup.
        isIniting = true;

        final Handler handler = new Handler(Looper.getMainLooper());
        // All SDK setup in _initPMPMap runs on the main thread, 1000 ms after this post.
        handler.postDelayed(() -> {
            _initPMPMap(mHost.getApplicationContext(), client, langId, userId, pushToken, platform, mainActivityName);
        }, 1000);
    }

    private void _initPMPMap(final Context context,
                             final IMapClient client,
                             final int langId,
                             final String userId,
                             final String pushToken,
                             final String platform,
                             final String mainActivityName) {
        try {
            Fresco.initialize(context);

            Class<?> mainActivityClass = null;
            try {
                // An unknown class name is only logged; the SDK then starts without a main
                // activity class and setup goes on.
                mainActivityClass = Class.forName(mainActivityName);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "_initPMPMap", e);
            }
            PMPMapSDK.onApplicationCreate((Application) context.getApplicationContext());
            if (mainActivityClass != null) {
                PMPMapSDK.setMainActivityClass(mainActivityClass);
            }
            // The SDK may signal readiness on any thread; the result is moved to the main looper,
            // or handled directly when already on it.
            PMPMapSDK.setSandsDataReadyCallback(() -> {
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    new Handler(Looper.getMainLooper()).post(() -> _onInitMapResult(true));
                } else {
                    _onInitMapResult(true);
                }
            });
            // Failure is always posted, even from the main thread, so the result is handled in a
            // later message.
            PMPMapSDK.setSandsDataFailedCallback(() -> new Handler(Looper.getMainLooper()).post(() -> _onInitMapResult(false)));
            PMPMapSDK.setLangID(langId, userId, pushToken, platform);
            PoiCategoryFormatter.setLang(context);
            // The map's back button finishes the activity holding the fragment; a fragment with no
            // activity is ignored.
            PMPMapSDK.setOnBackButtonClickedCallback(pmpMapFragment -> {
                Activity activity = pmpMapFragment.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            });

            // Opens details only for IDs the SDK resolves to a POI, and only while the fragment
            // still has a context; other IDs do nothing.
            PMPMapSDK.setPMPSandsOpenDetailViewCallback((pmpMapFragment, poiId) -> {
                if (PMPMapSDK.getPoiByExternalId(poiId) != null) {
                    if (pmpMapFragment != null && pmpMapFragment.getContext() != null) {
                        POIDetailsActivity.Companion.startActivity(pmpMapFragment.getContext(), poiId);
                    }
                }
            });
            PMPMapSDK.setOnDataLoggingCallback(new DataLoggingCallback() {
                @Override
                public void onDataLogging(String title, HashMap<String, Object> dataSources) {
                    if (title != null && dataSources != null) {
                        // Case-insensitive substring test: a title such as
                        // "navigate_system_location_update" is dropped without being logged or
                        // forwarded.
                        if (title.toLowerCase().contains("Navigate_System_Location".toLowerCase()))
                            return;
                        Log.d(TAG, "title = " + title + ", dataSources = " + dataSources);

                        // Forwarded to every joined client, on whichever thread the SDK calls back
                        // on.
                        _broadcast(mCallbacks, client -> {
                            try {
                                client.onDataLogging(title, dataSources);
                            } catch (Throwable e) {
                                Log.e(TAG, "setOnDataLoggingCallback", e);
                            }
                        });
                    }
                }
            });

            // Reads the current settings, sets both theme colours to black and hides the share
            // button, then writes them back.
            PMPMapSDK.MapUISetting mapUISetting = PMPMapSDK.getMapUISetting();
            mapUISetting.setThemeColor(Color.BLACK);
            mapUISetting.setSandsThemeColor(Color.BLACK);
            mapUISetting.setShowShareButton(false);
            PMPMapSDK.setMapUISetting(mapUISetting);
        } catch (Throwable e) {
            // A throw at any step reports failure to all clients at once and clears both flags, so
            // a later join retries the whole setup.
            Log.e(TAG, "_initPMPMap", e);
            _onInitMapResult(false);
        }
    }

    @Override
    public void setLangId(final int langId,
                          final String userId,
                          final String pushToken,
                          final String platform) {
        // Applies the new language to the SDK and the formatter straight away, without checking
        // isInited.
        Log.w(TAG, "setLangId : " + langId);
        PMPMapSDK.setLangID(langId, userId, pushToken, platform);
        PoiCategoryFormatter.setLang(mHost);
    }

    @Override
    public String getPoiList() {
        Log.w(TAG, "getPoiList");
        // Unlike the other getters, the JSON goes to files/sands_map_sdk/_poiList and the caller
        // gets the file's path.
        final File workDir = mHost.getFilesDir();
        File folder = new File(workDir, "sands_map_sdk");
        // The result of mkdirs is not checked; if the folder is still missing, opening the
        // FileWriter throws and the error is logged below.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, "_poiList");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Throwable e) {
                Log.e(TAG, "getPoiList", e);
            }
        }
        JsonWriter writer = null;
        try {
            Type type = new TypeToken<List<Poi>>(){}.getType();
            ArrayList<Poi> poiList = PMPMapSDK.getPoiList();
            // Append is false, so each call truncates the file before writing. If the SDK call
            // throws before this line, the file keeps its earlier contents.
            writer = new JsonWriter(new FileWriter(file, false));
            Gson gson = MapSdkJsonSerializers.createGsonObj(mHost);
            gson.toJson(poiList, type, writer);
            writer.flush();
        } catch (Throwable e) {
            Log.e(TAG, "getPoiList", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
        // The path is returned even when writing failed.
        return file.getAbsolutePath();
    }

    @Override
    public String getCategoryList() {
        Log.w(TAG, "getCategoryList");
        // Returned unchanged on any throw, so callers get an empty string rather than "[]". A null
        // list from the SDK serializes as "null".
        String result = "";
        try {
            Type type = new TypeToken<List<Category>>(){}.getType();
            ArrayList<Category> categoryList = PMPMapSDK.getCategoryList();
            Gson gson = MapSdkJsonSerializers.createGsonObj(mHost);
            result = gson.toJson(categoryList, type);
        } catch (Throwable e) {
            Log.e(TAG, "getCategoryList", e);
        }
        return result;
    }

    @Override
    public String getTagList() {
        Log.w(TAG, "getTagList");
        String result = "";
        try {
            // The same steps as getCategoryList, applied to the SDK's tag list.
            Type type = new TypeToken<List<Tags>>(){}.getType();
            ArrayList<Tags> tagList = PMPMapSDK.getTagList();
            Gson gson = MapSdkJsonSerializers.createGsonObj(mHost);
            result = gson.toJson(tagList, type);
        } catch (Throwable e) {
            Log.e(TAG, "getTagList", e);
        }
        return result;
    }

    @Override
    public String getHotSearchTags() {
        Log.w(TAG, "getHotSearchTags");
        String result = "";
        try {
            // Uses the same Tags type as getTagList, with the SDK's hot-search tags as the source.
            Type type = new TypeToken<List<Tags>>(){}.getType();
            ArrayList<Tags> tagList = PMPMapSDK.getHotSearchTags();
            Gson gson = MapSdkJsonSerializers.createGsonObj(mHost);
            result = gson.toJson(tagList, type);
        } catch (Throwable e) {
            Log.e(TAG, "getHotSearchTags", e);
        }
        return result;
    }

    @Override
    public String getFloorList() {
        Log.w(TAG, "getFloorList");
        String result = "";
        try {
            // Floors come back from the SDK as Maps objects.
            Type type = new TypeToken<List<Maps>>(){}.getType();
            ArrayList<Maps> mapList = PMPMapSDK.getFloorList();
            Gson gson = MapSdkJsonSerializers.createGsonObj(mHost);
            result = gson.toJson(mapList, type);
        } catch (Throwable e) {
            Log.e(TAG, "getFloorList", e);
        }
        return result;
    }

    @Override
    public String getAreasList() {
        Log.w(TAG, "getAreasList");
        String result = "";
        try {
            // The same steps as getCategoryList, applied to the SDK's area list.
            Type type = new TypeToken<List<Area>>(){}.getType();
            ArrayList<Area> areaList = PMPMapSDK.getAreasList();
            Gson gson = MapSdkJsonSerializers.createGsonObj(mHost);
            result = gson.toJson(areaList, type);
        } catch (Throwable e) {
            Log.e(TAG, "getAreasList", e);
        }
        return result;
    }

    @Override
    public String getPoiListWithDurationAndDistance() {
        Log.w(TAG, "getPoiListWithDurationAndDistance");
        HashMap<String, HashMap<String, Float>> resultMap;
        Gson gson = MapSdkJsonSerializers.createGsonObj(mHost);
        Type type = new TypeToken<HashMap<String, HashMap<String, Float>>>(){}.getType();
        // Starts as "{}", so a null map or a throw gives an empty JSON object, unlike the list
        // getters, which give "".
        String result = gson.toJson(new HashMap(), type);
        try {
            resultMap = PMPMapSDK.getPoiListWithDurationAndDistance();
            if (resultMap != null) {
                result = gson.toJson(resultMap, type);
            }
        } catch (Throwable e) {
            Log.e(TAG, "getPoiListWithDurationAndDistance", e);
        }
        return result;
    }

}
