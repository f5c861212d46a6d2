/*
 * Connects a Flutter app to a native indoor-map client. Setup registers a method channel for Dart
 * requests and an event channel whose sink, kept in mEventSink, carries data-logging records back
 * to Dart. Most calls forward to static MapClient methods and answer through an RxJava
 * subscription, while the screen-opening calls need the attached Activity. A successful initPMPMap
 * reports onPMPMapAvailable to Dart, and only Dart's successful reply to that starts the
 * data-logging listener that feeds the event sink.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.zenmeria.sands.activity.POIDetailsActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fensara.mapsdk.external.DataLoggingCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered through either the v1 registrar path or the v2 engine callbacks; both paths end in
 * setupMethodChannel, and only the v2 path tears the channels down again.
 */
public class FlutterPluginIndoorMapPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    public static final String TAG = "FlutterPluginIndoorMapPlugin";
    private MethodChannel mMethodChannel;
    private EventChannel mEventChannel;
    private Context mContext;
    private Activity mActivity;
    /**
     * Set by the stream handler while Dart listens and reset to null on cancel, so null means
     * nobody receives data-logging events and they are dropped.
     */
    private EventChannel.EventSink mEventSink;

    /**
     * Used by the v2 embedding; context and activity stay null until onAttachedToEngine and
     * onAttachedToActivity run.
     */
    public FlutterPluginIndoorMapPlugin() {
    }

    /**
     * The v1 registrar supplies context and activity at once, so no ActivityAware callbacks are
     * needed on this path.
     */
    public FlutterPluginIndoorMapPlugin(PluginRegistry.Registrar registrar) {
        mContext = registrar.context();
        mActivity = registrar.activity();
    }

    /**
     * v1 api
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        FlutterPluginIndoorMapPlugin plugin = new FlutterPluginIndoorMapPlugin(registrar);
        plugin.setupMethodChannel(registrar.messenger(), registrar.context());
    }

    /**
     * v2 api
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        setupMethodChannel(binding.getBinaryMessenger(), binding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        tearDownChannel();
    }

    /**
     * message channel and event channel
     */
    private void setupMethodChannel(BinaryMessenger messenger, Context context) {
        // Replaces any context from the constructor; in v2 this is the application context, which
        // outlives activities.
        mContext = context;
        mMethodChannel = new MethodChannel(messenger, "flutter_plugin_indoor_map");
        mMethodChannel.setMethodCallHandler(this);

        mEventChannel = new EventChannel(messenger, "flutter_plugin_indoor_map_event");
        mEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // Dart starting to listen hands over the sink that startListenDataLogging later
                // posts records to.
                mEventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                mEventSink = null;
            }
        });

        // Fresco is initialised on every channel setup, before any Dart call can reach code that
        // uses it.
        Fresco.initialize(context);
    }

    private void tearDownChannel() {
        // Expects setupMethodChannel to have run first, because both channel fields are
        // dereferenced without a null check.
        mMethodChannel.setMethodCallHandler(null);
        mMethodChannel = null;

        mEventChannel.setStreamHandler(null);
        mEventChannel = null;
    }

    /**
     * v2 ActivityAware
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        mActivity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is treated as a full detach, so mActivity is null until
        // onReattachedToActivityForConfigChanges restores it.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public void onDetachedFromActivity() {
        mActivity = null;
    }

    /**
     * MethodCall implement
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Dispatches on the method name. The showPoi, showPoiDetail and openMap branches pass
        // mActivity, so they depend on an attached activity, and initPMPMap dereferences it.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("initPMPMap")) {
            initPMPMap(call, result);
        } else if (call.method.equals("releasePMPMap")) {
            MapClient.releasePMPMap();
            result.success(true);
        } else if (call.method.equals("showPoi")) {
            NavigationPoiMapActivity.Companion.startActivity(mActivity, (String) call.argument("poiExternalId"));
            result.success(true);
        } else if (call.method.equals("showPoiDetail")) {
            POIDetailsActivity.Companion.startActivity(mActivity, (String) call.argument("poiExternalId"));
            result.success(true);
        } else if (call.method.equals("openMap")) {
            NavigationMapActivity.Companion.startActivity(mActivity);
            result.success(true);
        } else if (call.method.equals("getPoiListWithDurationAndDistance")) {
            // A failure is answered with an empty map rather than an error, so Dart cannot tell a
            // failed lookup from an empty result; the string lookups below answer "" on failure in
            // the same way.
            MapClient.getPoiListWithDurationAndDistance(mContext, new HashMap<>())
                    .subscribe(map -> result.success(map), e -> result.success(new HashMap<>()));
        } else if (call.method.equals("setLang")) {
            // Each argument is read with an unchecked cast to the declared type, and a key Dart
            // leaves out yields null.
            Integer langId = call.argument("langId");
            String userId = call.argument("userId");
            String pushToken = call.argument("pushToken");
            String platform = call.argument("platform");
            MapClient.setLangId(mContext, langId, userId, pushToken, platform)
                    .subscribe(b -> result.success(b), e -> result.success(false));
        } else if (call.method.equals("getPoiList")) {
            MapClient.getPoiList(mContext, "").subscribe(s -> result.success(s), e -> result.success(""));
        } else if (call.method.equals("getCategoryList")) {
            MapClient.getCategoryList(mContext, "").subscribe(s -> result.success(s), e -> result.success(""));
        } else if (call.method.equals("getTagList")) {
            MapClient.getTagList(mContext, "").subscribe(s -> result.success(s), e -> result.success(""));
        } else if (call.method.equals("getHotSearchTags")) {
            MapClient.getHotSearchTags(mContext,"").subscribe(s -> result.success(s), e -> result.success(""));
        } else if (call.method.equals("getFloorList")) {
            MapClient.getFloorList(mContext,"").subscribe(s -> result.success(s), e -> result.success(""));
        } else if (call.method.equals("getAreasList")) {
            MapClient.getAreasList(mContext,"").subscribe(s -> result.success(s), e -> result.success(""));
        } else {
            result.notImplemented();
        }
    }

    /**
     * The init stream answers Dart with whether the map service is available, or with an error
     * whose code is the exception's toString and whose message is empty. doFinally runs once that
     * stream ends or is disposed, whatever the outcome, so Dart is always sent onPMPMapUnavailable
     * afterwards; onPMPMapAvailable is sent only when the service reports true.
     */
    private void initPMPMap(MethodCall call, MethodChannel.Result result) {
        Integer langId = call.argument("langId");
        String userId = call.argument("userId");
        String pushToken = call.argument("pushToken");
        String platform = call.argument("platform");
        MapClient.initPMPMap(mContext.getApplicationContext(), langId, userId, pushToken, platform, mActivity.getClass())
                .doFinally(() -> _onPMPMapUnavailable())
                .subscribe(mapClient -> {
                    boolean mapServiceAvailable = mapClient.isMapServiceAvailable();
                    // Dart is answered before the availability callback fires, so its init future
                    // completes first.
                    result.success(mapServiceAvailable);
                    if (mapServiceAvailable) {
                        _onPMPMapAvailable();
                    }
                }, e -> result.error(e.toString(), "", null));
    }

    private void _onPMPMapUnavailable() {
        Log.w("MapClient", "_onPMPMapUnavailable");
        // Wraps Dart's reply to onPMPMapUnavailable in a Flowable. The Dart handler is expected to
        // return a Boolean or null, and the finally completes the emitter even if the cast throws.
        Flowable.create((FlowableEmitter<Object> emitter) -> mMethodChannel.invokeMethod("onPMPMapUnavailable", null, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object o) {
                try {
                    emitter.onNext((Boolean) o);
                } finally {
                    emitter.onComplete();
                }
            }

            @Override
            public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                emitter.onError(new MapFlutterException(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                emitter.onError(new MapFlutterException("notImplemented", "onPMPMapUnavailable", "notImplemented onPMPMapUnavailable function"));
            }
        }), BackpressureStrategy.LATEST)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    private void _onPMPMapAvailable() {
        Log.w("MapClient", "_onPMPMapAvailable");
        // Same wrapping as the unavailable case. subscribeOn the main thread makes invokeMethod
        // run on the main thread, where platform channels must be used.
        Flowable.create((FlowableEmitter<Object> emitter) -> mMethodChannel.invokeMethod("onPMPMapAvailable", null, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object o) {
                try {
                    emitter.onNext((Boolean) o);
                } finally {
                    emitter.onComplete();
                }
            }

            @Override
            public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                emitter.onError(new MapFlutterException(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                emitter.onError(new MapFlutterException("notImplemented", "onPMPMapAvailable", "notImplemented onPMPMapAvailable function"));
            }
        }), BackpressureStrategy.LATEST)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Data logging starts only after Dart answers onPMPMapAvailable
                        // successfully; an error or notImplemented reply goes to the empty error
                        // consumer and logging never starts.
                        startListenDataLogging();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    private void startListenDataLogging() {
        // Each record arrives as a title and a dataSources map and is sent to Dart as one map
        // under the keys "title" and "dataSources".
        MapClient.setOnDataLoggingCallback(mContext, new DataLoggingCallback() {
            @Override
            public void onDataLogging(String title, HashMap<String, Object> dataSources) {
                Log.d("MapClient", "title = " + title + ", dataSources = " + dataSources);
                Map<String, Object> map = new HashMap<>();
                map.put("title", title);
                map.put("dataSources", dataSources);

                // The event sink has to be used on the main thread, so a callback on any other
                // thread is re-posted to the main looper.
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Checked again inside the posted task, because Dart may cancel the stream
                        // before the task runs.
                        if (mEventSink != null) {
                            mEventSink.success(map);
                        }
                    });
                } else {
                    if (mEventSink != null) {
                        mEventSink.success(map);
                    }
                }
            }
        }).subscribe();
    }

}
