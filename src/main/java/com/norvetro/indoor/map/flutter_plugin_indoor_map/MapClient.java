/*
 * Connects to the in-app MapService through a bound binder and exposes its queries as RxJava
 * Flowables. bind wraps one ClientStub in Flowable.using. Subscribing binds the service,
 * onServiceConnected joins the map, and the service's onInitMapResult callback emits the stub,
 * which is then wrapped in a MapClient. bindPMPMap shares that stream through ReplayingShare in
 * the static sInst, so concurrent callers reuse one binding until releasePMPMap, a disconnect, or
 * the last unsubscribe ends it. Each public static query goes through createMapHandler, which
 * returns the caller's fallback when no binding exists or a call fails.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rx.ReplayingShare;
import com.fensara.mapsdk.external.DataLoggingCallback;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MapClient {
    public static final String TAG = "MapClient";
    /**
     * The stub that emitted this client; every instance method delegates to it, so its
     * availability checks decide each result.
     */
    private ClientStub mClientStub;
    private MapClient(ClientStub stub) {
        mClientStub = stub;
    }
    /**
     * True only after the service reported an available map through onInitMapResult and while the
     * binder is still connected.
     */
    public boolean isMapServiceAvailable() {
        return mClientStub.isMapServiceAvailable();
    }
    /**
     * The private instance methods are reached from the lambdas in the public static methods of
     * the same name, which createMapHandler runs on the io scheduler.
     */
    private boolean setLangId(int langId, String userId, String pushToken, String platform) {
        return mClientStub.setLangId(langId, userId, pushToken, platform);
    }
    private String getPoiList(String poiList) {
        return mClientStub.getPoiList(poiList);
    }
    private String getCategoryList(String categorys) {
        return mClientStub.getCategoryList(categorys);
    }
    private String getTagList(String tags) {
        return mClientStub.getTagList(tags);
    }

    private String getHotSearchTags(String hotsearchTags) {
        return mClientStub.getHotSearchTags(hotsearchTags);
    }

    private String getFloorList(String floorList) {
        return mClientStub.getFloorList(floorList);
    }

    private String getAreasList(String areasList) {
        return mClientStub.getAreasList(areasList);
    }

    private HashMap<String, HashMap<String, Float>> getPoiListWithDurationAndDistance(HashMap<String, HashMap<String, Float>> pois) {
        return mClientStub.getPoiListWithDurationAndDistance(pois);
    }
    /**
     * Always returns true once the callback is stored, so the static wrapper can yield false only
     * through createMapHandler's default.
     */
    private boolean setOnDataLoggingCallback(DataLoggingCallback callback) {
        mClientStub.setOnDataLoggingCallback(callback);
        return true;
    }

    /**
     * Settings read only by _joinPMPMap when a new connection joins, so changing them later does
     * not affect a binding that has already joined.
     */
    private static Class<? extends Activity> sMainActivityClazz;

    private static int sLangId;
    private static String sUserId;
    private static String sPushToken;
    private static String sPlatform;

    /**
     * A PublishProcessor keeps nothing, so a release reaches only a shared chain that is
     * subscribed at that moment through takeUntil; a signal sent while none is subscribed is lost.
     */
    private static final FlowableProcessor<String> RELEASE_MAP_SWITCHER = PublishProcessor.create();
    /**
     * The shared client stream, or null when no binding chain exists; reset by the upstream
     * doFinally when the binding ends.
     */
    private static Flowable<MapClient> sInst;
    /**
     * Counts current subscribers of the shared stream; used only in log output.
     */
    private static int bindCounter = 0;

    /**
     * Completes the shared upstream, which makes Flowable.using dispose the stub (leave the map,
     * unbind) and clears sInst so the next bindPMPMap builds a fresh chain.
     */
    public static void releasePMPMap() {
        RELEASE_MAP_SWITCHER.onNext("RELEASE_MAP_SWITCHER");
    }

    public static final Flowable<MapClient> initPMPMap(Context context, int langId, String userId, String pushToken, String platform, Class<? extends Activity> mainActivityClazz) {
        Log.w(TAG, "initPMPMap");

        sLangId = langId;
        sUserId = userId;
        sPushToken = pushToken;
        sPlatform = platform;
        sMainActivityClazz = mainActivityClazz;
        // If sInst already exists, the new settings are stored but the existing shared stream is
        // returned unchanged.
        return bindPMPMap(context);
    }
    public static final Flowable<MapClient> bindPMPMap(Context context) {
        if (sInst == null) {
            // Operator order matters: takeUntil and the first doFinally sit above the share, so a
            // release ends the single upstream once for everyone and clears sInst once. The
            // counting operators sit below it and run for each subscriber. ReplayingShare replays
            // the last MapClient to late subscribers and disposes the upstream when the last one
            // leaves, which also clears sInst.
            sInst = bind(context)
                    .takeUntil(RELEASE_MAP_SWITCHER)
                    .doFinally(() -> {
                        sInst = null;
                        Log.w(TAG, "releasePMPMap");
                    })
                    .compose(ReplayingShare.instance())
                    .doOnSubscribe(o -> {
                        bindCounter++;
                        Log.w(TAG, "bindPMPMap : bindCounter = " + bindCounter);
                    })
                    .doFinally(() -> {
                        bindCounter--;
                        Log.w(TAG, "unbindPMPMap : bindCounter = " + bindCounter);
                    });
        }
        return sInst;
    }
    /**
     * One instance per binding. It is both the binder callback handed to the service in joinPMPMap
     * and leavePMPMap and the source that emits itself when the map result arrives.
     */
    private static final class ClientStub extends IMapClient.Stub implements FlowableOnSubscribe<ClientStub> {
        private Disposable mServiceDisposer;
        private FlowableEmitter<ClientStub> mEmitter;
        private boolean mIsMapServiceAvailable;
        private Context mContext;

        private IMapService mService;
        private DataLoggingCallback mDataLoggingCallback;

        public ClientStub(Context context) {
            // Application context, so the binding does not hold on to whatever Activity or Context
            // was passed in.
            mContext = context.getApplicationContext();
            mIsMapServiceAvailable = false;
        }

        public boolean isConnected() {
            return mService != null;
        }

        public boolean isMapServiceAvailable() {
            return mIsMapServiceAvailable && isConnected();
        }

        @Override
        public void subscribe(FlowableEmitter<ClientStub> emitter) throws Exception {
            // The emitter is stored before binding because the connection and result callbacks
            // emit through it.
            mEmitter = emitter;
            bindService();
        }

        /**
         * Leaves the map only when connected. A failed leavePMPMap is logged, and the binding is
         * released either way, also before the service has connected.
         */
        private void dispose() {
            if (isConnected()) {
                try {
                    mService.leavePMPMap(this);
                } catch (Throwable tr) {
                    Log.e(TAG, "leavePMPMap", tr);
                }
            }

            if (mServiceDisposer != null
                    && !mServiceDisposer.isDisposed()) {
                mServiceDisposer.dispose();
            }
        }

        private void bindService() {
            Intent intent = new Intent(mContext, MapService.class);

            // Connection emissions go to onServiceConnected and errors are swallowed. doFinally
            // turns any end of the binding, including disposal from dispose(), into
            // onServiceDisconnected, which completes the emitter.
            mServiceDisposer = Rx2ServiceBindingFactory.bind(mContext, intent)
                    .doFinally(() -> onServiceDisconnected())
                    .subscribe(service -> onServiceConnected(service),
                            Functions.emptyConsumer());
        }

        @Override
        public void onInitMapResult(boolean isMapServiceAvailable) throws RemoteException {
            // Binder callbacks arrive on a binder thread; the update is posted to the main looper
            // so the flag and the emission happen on the main thread, where bind subscribes. Each
            // result call emits the stub again, so a repeated result sends another MapClient
            // downstream.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    mIsMapServiceAvailable = isMapServiceAvailable;
                    mEmitter.onNext(this);
                });
            } else {
                mIsMapServiceAvailable = isMapServiceAvailable;
                mEmitter.onNext(this);
            }
        }

        @Override
        public void onDataLogging(String event, Map params) throws RemoteException {
            if (mDataLoggingCallback != null) {
                // The params are copied into a new HashMap before being handed on; with no
                // callback set, events are dropped.
                mDataLoggingCallback.onDataLogging(event, new HashMap(params));
            }
        }

        private void _joinPMPMap() {
            try {
                // Uses the static settings; any throw here, including when sMainActivityClazz was
                // never set, marks the map unavailable and errors the stream.
                mService.joinPMPMap(this, sLangId, sUserId, sPushToken, sPlatform,
                        sMainActivityClazz.getName());
            } catch (Throwable tr) {
                Log.e(TAG, "joinPMPMap", tr);
                mIsMapServiceAvailable = false;
                mEmitter.onError(tr);
            }
        }

        private void onServiceConnected(IBinder service) {
            Log.w(TAG, "onServiceConnected : service = " + service);
            // asInterface wraps the raw binder as the IMapService proxy that all later calls use.
            mService = IMapService.Stub.asInterface(service);
            _joinPMPMap();
        }

        private void onServiceDisconnected() {
            Log.w(TAG, "onServiceDisconnected");
            // Clearing mService makes every getter return its fallback from now on.
            mService = null;
            mIsMapServiceAvailable = false;
            mEmitter.onComplete();
        }

        /**
         * Every service call below follows one pattern: return the service's result when
         * available, otherwise, or on any throw, return the caller's fallback.
         */
        public boolean setLangId(int langId, String userId, String pushToken, String platform) {
            if (isMapServiceAvailable()) {
                try {
                    mService.setLangId(langId, userId, pushToken, platform);
                    return true;
                } catch (Throwable tr) {
                    Log.e(TAG, "setLangId", tr);
                }
            }
            return false;
        }
        public String getPoiList(String poiList) {
            // The result starts with the caller's text; if reading fails midway, what was read so
            // far stays appended.
            StringBuilder sb = new StringBuilder(poiList);
            if (isMapServiceAvailable()) {
                FileReader reader = null;
                try {
                    // The service hands back a file path; its content is appended to the given text.
                    String path = mService.getPoiList();
                    reader = new FileReader(path);
                    // Reads in 1024-char chunks until read returns -1 at end of file.
                    char[] buf = new char[1024];
                    int n;
                    while ((n = reader.read(buf)) != -1) {
                        sb.append(buf, 0, n);
                    }
                } catch (Throwable tr) {
                    Log.e(TAG, "getPoiList", tr);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException io) {
                            Log.e(TAG, "getPoiList", io);
                        }
                    }
                }
            }
            return sb.toString();
        }
        public String getCategoryList(String categorys) {
            if (isMapServiceAvailable()) {
                try {
                    return mService.getCategoryList();
                } catch (Throwable tr) {
                    Log.e(TAG, "getCategoryList", tr);
                }
            }
            return categorys;
        }
        public String getTagList(String tags) {
            if (isMapServiceAvailable()) {
                try {
                    return mService.getTagList();
                } catch (Throwable tr) {
                    Log.e(TAG, "getTagList", tr);
                }
            }
            return tags;
        }
        public String getHotSearchTags(String hotsearchTags) {
            if (isMapServiceAvailable()) {
                try {
                    return mService.getHotSearchTags();
                } catch (Throwable tr) {
                    Log.e(TAG, "getHotSearchTags", tr);
                }
            }
            return hotsearchTags;
        }
        public String getFloorList(String floorList) {
            if (isMapServiceAvailable()) {
                try {
                    return mService.getFloorList();
                } catch (Throwable tr) {
                    Log.e(TAG, "getFloorList", tr);
                }
            }
            return floorList;
        }

        public String getAreasList(String areasList) {
            if (isMapServiceAvailable()) {
                try {
                    return mService.getAreasList();
                } catch (Throwable tr) {
                    Log.e(TAG, "getAreasList", tr);
                }
            }
            return areasList;
        }

        public HashMap<String, HashMap<String, Float>> getPoiListWithDurationAndDistance(HashMap<String, HashMap<String, Float>> pois) {
            if (isMapServiceAvailable()) {
                try {
                    // The service's JSON string is parsed into a map of string keys to
                    // string-to-Float maps; a parse failure is logged and the caller's pois is
                    // returned.
                    Gson gson = MapSdkJsonSerializers.createGsonObj(mContext);
                    return gson.fromJson(mService.getPoiListWithDurationAndDistance(), new TypeToken<HashMap<String, HashMap<String, Float>>>(){}.getType());
                } catch (Throwable tr) {
                    Log.e(TAG, "getPoiListWithDurationAndDistance", tr);
                }
            }
            return pois;
        }
        public void setOnDataLoggingCallback(DataLoggingCallback callback) {
            mDataLoggingCallback = callback;
        }
    }
    private static final Flowable<MapClient> bind(Context context) {
        Context appCtx = context.getApplicationContext();
        // Flowable.using creates a ClientStub per upstream subscription, uses it as the
        // FlowableOnSubscribe, and calls its dispose when the stream ends or is cancelled. LATEST
        // keeps only the newest stub if downstream lags, and subscribeOn(main) runs bindService on
        // the main thread.
        return Flowable.using(() -> new ClientStub(appCtx),
                stub -> Flowable.create(stub, BackpressureStrategy.LATEST),
                stub -> stub.dispose())
                .map(client -> new MapClient(client))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * When sInst is null, defVal is returned without binding. Otherwise it waits for the first
     * MapClient, runs handler on the io scheduler so binder calls and file reads stay off the main
     * thread, and delivers on main. take(1) then drops this subscriber from the share. Errors,
     * and a binding that ends before any MapClient arrives, become defVal. defVal must be
     * non-null, because onErrorReturnItem rejects null when the Flowable is built.
     */
    private static final <R> Flowable<R> createMapHandler(Context context, Function<MapClient, R> handler, R defVal) {
        Flowable<R> flowable;
        if (sInst != null) {
            flowable = bindPMPMap(context)
                    .take(1)
                    .observeOn(Schedulers.io())
                    .map(handler)
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            flowable = Flowable.fromCallable(() -> defVal)
                    .subscribeOn(AndroidSchedulers.mainThread());
        }
        return flowable.defaultIfEmpty(defVal).onErrorReturnItem(defVal);
    }
    /**
     * Each public query passes the caller's value as the fallback; the two boolean ones use false,
     * so for example setLangId before any initPMPMap emits false on the main thread without
     * binding.
     */
    public static final Flowable<Boolean> setLangId(Context context, int langId, String userId, String pushToken, String platform) {
        return createMapHandler(context, client -> client.setLangId(langId, userId, pushToken, platform), false);
    }
    public static final Flowable<String> getPoiList(Context context, String poiList) {
        return createMapHandler(context, client -> client.getPoiList(poiList), poiList);
    }
    public static final Flowable<String> getCategoryList(Context context, String categorys) {
        return createMapHandler(context, client -> client.getCategoryList(categorys), categorys);
    }
    public static final Flowable<String> getTagList(Context context, String tags) {
        return createMapHandler(context, client -> client.getTagList(tags), tags);
    }
    public static final Flowable<String> getHotSearchTags(Context context, String hotsearchTags) {
        return createMapHandler(context, client -> client.getHotSearchTags(hotsearchTags), hotsearchTags);
    }
    public static final Flowable<String> getFloorList(Context context, String floorList) {
        return createMapHandler(context, client -> client.getFloorList(floorList), floorList);
    }

    public static final Flowable<String> getAreasList(Context context, String areasList) {
        return createMapHandler(context, client -> client.getAreasList(areasList), areasList);
    }

    /**
     * pois becomes defVal and so must be non-null.
     */
    public static final Flowable<HashMap<String, HashMap<String, Float>>> getPoiListWithDurationAndDistance(Context context, HashMap<String, HashMap<String, Float>> pois) {
        return createMapHandler(context, client -> client.getPoiListWithDurationAndDistance(pois), pois);
    }
    public static final Flowable<Boolean> setOnDataLoggingCallback(Context context, DataLoggingCallback callback) {
        return createMapHandler(context, client -> client.setOnDataLoggingCallback(callback), false);
    }
}
