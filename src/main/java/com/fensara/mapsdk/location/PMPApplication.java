/*
 * Tracks whether the host app is in the foreground and turns beacon detections into throttled
 * analytics events, batched proximity-push API calls and promotion messages. onCreate(Application)
 * has to run first, because it sets the static application and instance that the other methods
 * read and registers the battery receiver. A detection enters through
 * notifyProximityEnterRegionCallback. That method stores the reading and calls onProximityLogging,
 * whose callback queues the major for a 5-second push check; it then scans the cached server
 * promotions. Promotions go through showProximityMessage, which allows each one once per day, and
 * then to showProximityMsgWithPromotion. That method posts a notification in background or calls
 * the SDK promotion callback in foreground.
 */
package com.fensara.mapsdk.location;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.analytics.AnalyticsHelper;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Areas;
import com.fensara.mapsdk.cms.model.Devices;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.PromotionMessage;
import com.fensara.mapsdk.cms.model.Promotions;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.Result;
import com.fensara.mapsdk.cms.model.sands.ProximityApiReturn;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.external.ProximityMessage;
import com.fensara.mapsdk.logging.LogManager;
import com.fensara.mapsdk.utils.PMPBackgroundService;
import com.fensara.mapsdk.utils.PMPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Other methods reach the per-instance state through the static pmpApplication, so
 * getPmpApplication returns the instance last passed through onCreate.
 */
public class PMPApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Preference key for the wall-clock millis of the last System_Location send;
     * onSendProximityLogging writes it and onProximityLogging compares against it.
     */
    private static final String LAST_SEND_DATA_TIME_MILLIS = "lastSendDataTimeMillis";
    private static final int CONTINUE_NOTIFICATATION_ID = 777;
    /**
     * Channel id that every promotion notification is built in; on Android 8 and later the channel
     * is created just before each notify.
     */
    private static final String PROMOTION_CHANNEL_ID = "PMPMAP_PROMOTION";
    private boolean isFirstStarted = true;
    /**
     * Both statics stay null until onCreate(Application) runs.
     */
    private static Application application;
    private static PMPApplication pmpApplication;
    private PMPBackgroundDetectionNotifier backgroundDetectionNotifier;
    private PinpointManager pinpointManager;
    private boolean enableKillAppDetection = true;
    public static final String externalIDForAEL = "AirportExpress_1254";

    public Promotions getCurrentPromotion() {
        return currentPromotion;
    }

    /**
     * Last promotion handed to showProximityMsgWithPromotion; notifyProximityEnterRegionCallback
     * compares ids against it to end its promotion scan.
     */
    private Promotions currentPromotion;

    public int getCurrentProximityID() {
        return currentProximityID;
    }

    public int getCurrentProximityMinor() {
        return currentProximityMinor;
    }

    /**
     * Values from the most recent notifyProximityEnterRegionCallback; addStaticParam reports them,
     * and the foreground promotion callback receives currentProximityID.
     */
    private int currentProximityID;
    private int currentProximityMinor;
    private double currentProximityDistance;
    private double currentProximityRssi;

    /**
     * Filled by mBatInfoReceiver; stays 0 until the first battery broadcast arrives.
     */
    private int batteryLevel;
    private Intent backgroundService;
    /**
     * Written only on the main thread by onBackground's handler. It is null until the message
     * posted from onCreate is handled, and addStaticParam and showProximityMsgWithPromotion treat
     * null as not background.
     */
    private PMPBackgroundStatus bgStatus;
    /**
     * Device group of the last matched device; zonal promotions are matched against it.
     */
    private int currentDeviceGroupId;
    private Activity currentActivity;
    private boolean enableProximityLogging = true;

    private static final String TAG = PMPApplication.class.getSimpleName();

    public static Application getApplication() {
        return application;
    }

    public static PMPApplication getPmpApplication() {
        return pmpApplication;
    }

    public PMPBackgroundStatus getBgStatus() {
        return bgStatus;
    }

    public void setEnableProximityLogging(boolean flag) {
        enableProximityLogging = flag;
    }

    private interface SendingProximityLogging {
        void onDidCompleted();
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once; "level"
     * is the raw charge level, stored without dividing by the scale extra.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            batteryLevel = intent.getIntExtra("level", 0);
        }
    };


    /**
     * Counts resumed activities so that a switch between activities is not taken for a move to
     * background. onPause decrements the count and arms a one-second timer; onResume increments it
     * and cancels the timer. Example: A pauses (1 to 0) and B resumes within a second (0 to 1), so
     * the timer is cancelled and no background event fires. If nothing resumes, the timer finds 0
     * and reports background.
     */
    private PMPAppLifeCycle appCycleAdapter = new PMPAppLifeCycle() {
        private Timer backgroundTimer;
        private int appActivitiesCount = 0;

        // Flag 0 reports background and any other value foreground. The message goes to a fresh
        // Handler on the main looper, so bgStatus and the notifier calls always run on the main
        // thread, even when this is called from the timer's thread.
        private void onBackground(int flag) {
            Message message = new Message();
            message.what = flag;

            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        bgStatus = PMPBackgroundStatus.Background;
                        LogManager.e(TAG, "Enter Background");
                        if (getBackgroundDetectionNotifier() != null)
                            getBackgroundDetectionNotifier().onDidEnterBackground();
                    } else {
                        bgStatus = PMPBackgroundStatus.Foreground;
                        LogManager.e(TAG, "Enter Foreground");
                        if (getBackgroundDetectionNotifier() != null)
                            getBackgroundDetectionNotifier().onDidEnterForeground();
                    }
                }
            }.sendMessage(message);
        }

        // Cancels any pending timer first so only one check is outstanding; the task runs on the
        // Timer's own thread and reads the count there.
        private void startBGTimer() {
            stopBGTimer();
            backgroundTimer = new Timer();
            backgroundTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (appActivitiesCount == 0) {
                        onBackground(0);
                    }
                }
            }, 1000);
        }

        // purge drops cancelled tasks from the queue; nulling the field marks that no check is
        // pending.
        private void stopBGTimer() {
            if (backgroundTimer != null) {
                backgroundTimer.cancel();
                backgroundTimer.purge();
                backgroundTimer = null;
            }
        }

        @Override
        public void onCreate() {
            // Resets the count and reports background before any activity has resumed.
            appActivitiesCount = 0;
            onBackground(0);
        }

        @Override
        public void onResume() {
            // Foreground is reported on every resume, not just the first, so the notifier can
            // receive repeated onDidEnterForeground calls.
            appActivitiesCount++;
            stopBGTimer();
            onBackground(1);
        }

        @Override
        public void onPause() {
            appActivitiesCount--;
            startBGTimer();
        }
    };


    public PMPBackgroundDetectionNotifier getBackgroundDetectionNotifier() {
        return backgroundDetectionNotifier;
    }

    public void setBackgroundDetectionNotifier(PMPBackgroundDetectionNotifier backgroundDetectionNotifier) {
        this.backgroundDetectionNotifier = backgroundDetectionNotifier;
    }

    /**
     * Sets the statics that the rest of the class reads through getApplication and
     * getPmpApplication, so it has to run before any detection arrives.
     */
    public void onCreate(Application mapplication) {
        LogManager.e(TAG, "onCreate");
        application = mapplication;
        pmpApplication = this;

        // The activity lifecycle reaches this class through the callbacks that
        // PMPIndoorLocationManager.onCreate registers, once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            appCycleAdapter.onCreate();
        }
        // Reads the stored preference, which defaults to true, rather than the field, so a value
        // saved by setEnableKillAppDetection earlier applies here.
        if (isEnableKillAppDetection()) {
            PMPLocationManager.getShared(mapplication).start();
        }

        // The battery broadcast is a system broadcast, so it has to be received through the application context
        mapplication.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    }


    /**
     * Reads SharedPreferences on each call; the key comes from a string resource, and an unset key
     * gives true.
     */
    public boolean isEnableKillAppDetection() {
        return application.getSharedPreferences("PREF_PMP_LOCATION_SETTINGS", Context.MODE_PRIVATE).getBoolean(application.getString(R.string.Preference_EnableKillAppDetection), true);
    }

    /**
     * Persists the flag with apply, an asynchronous write, and at once starts or stops
     * PMPBackgroundService.
     */
    public void setEnableKillAppDetection(boolean enableKillAppDetection) {
        this.enableKillAppDetection = enableKillAppDetection;
        application.getSharedPreferences("PREF_PMP_LOCATION_SETTINGS", Context.MODE_PRIVATE).edit().putBoolean(application.getString(R.string.Preference_EnableKillAppDetection), enableKillAppDetection).apply();
        if (enableKillAppDetection) {
            backgroundService = new Intent(application.getBaseContext(), PMPBackgroundService.class);
            application.startService(backgroundService);
        } else {
            // stopService runs only when this instance holds the Intent from an earlier enable
            // call.
            if (null != backgroundService) {
                application.stopService(backgroundService);
                backgroundService = null;
            }

        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        LogManager.e(TAG, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogManager.d(TAG, "onActivityStarted");
        // Remembers the last started activity; onActivityDestroyed clears it only when that same
        // activity is destroyed.
        currentActivity = activity;

    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogManager.d(TAG, "onActivityResumed");
        // Only resume and pause feed the foreground/background counter; start and stop just log.
        appCycleAdapter.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogManager.d(TAG, "onActivityPaused");
        appCycleAdapter.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogManager.d(TAG, "onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity)
            currentActivity = null;
    }

    /**
     * Stamps the send time first with commit, a synchronous write, so the next onProximityLogging
     * read sees it. It then logs System_Location with the static parameters and runs the callback
     * on the same thread; a null callback is allowed.
     */
    private void onSendProximityLogging(SendingProximityLogging callback) {
        PMPUtil.getPreferences(getApplication().getBaseContext()).edit().putLong(LAST_SEND_DATA_TIME_MILLIS,
                System.currentTimeMillis()).commit();

        // Send Data
        HashMap<String, Object> data = new HashMap<>();
        addStaticParam(data);

        AnalyticsLogger.getInstance().logEvent("System_Location", data);

        if (callback != null)
            callback.onDidCompleted();
    }

    /**
     * Fills data with device and detection state. Most values are strings built with "" + value;
     * nav_mode, beacon_x, beacon_y, area_id and is_age_restricted keep their raw types.
     */
    private void addStaticParam(HashMap<String, Object> data) {
        data.put("is_background", getPmpApplication().bgStatus == PMPBackgroundStatus.Background ? "1" : "0");
        data.put("client_timestamp", "" + System.currentTimeMillis());
        data.put("zone_id", "" + lastAAZoneId);
        data.put("major_id", "" + currentProximityID);
        data.put("minor_id", "" + currentProximityMinor);
        data.put("rssi", "" + currentProximityRssi);
        data.put("map_center_x", "" + PMPMapController.getInstance().getScreenCenterX());
        data.put("map_center_y", "" + PMPMapController.getInstance().getScreenCenterY());
        data.put("distance", "" + currentProximityDistance);
        data.put("time_zone", "" + TimeZone.getDefault().getID());

        // wf_major_id is added only when beaconIds is non-null and non-empty.
        if (CoreEngine.getInstance().beaconIds != null) {
            if (CoreEngine.getInstance().beaconIds.length() > 0)
                data.put("wf_major_id", CoreEngine.getInstance().beaconIds);
        }

        data.put("battery_level", "" + batteryLevel);
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // registerReceiver with a null receiver returns the sticky battery intent without
        // registering; EXTRA_STATUS falls back to -1 when it is missing.
        data.put("battery_state", "" + application.getBaseContext().registerReceiver(null, ifilter).getIntExtra(BatteryManager.EXTRA_STATUS, -1));
        data.put("ip_address", "" + AnalyticsHelper.getIPAddress(true));

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long totalMemory = mi.totalMem;
        long freeMemory = mi.availMem;
        data.put("total_memory", "" + totalMemory);
        data.put("user_memory", "" + freeMemory);

        // brightness is left out when the setting cannot be read.
        try {
            data.put("brightness", "" + Settings.System.getInt(getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        data.put("language", "" + PMPMapSDK.getLangID());

        ConnectivityManager conn = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // wifi_on_off is 1 only when the Wi-Fi network reports connected, not merely when Wi-Fi is
        // switched on.
        if (conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            data.put("wifi_on_off", "1");
        } else {
            data.put("wifi_on_off", "0");
        }

        // A device without a Bluetooth adapter reports 0, the same as disabled.
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null) {
            if (mAdapter.isEnabled()) {
                data.put("bluetooth_on_off", "1");
            } else {
                data.put("bluetooth_on_off", "0");
            }
        } else {
            data.put("bluetooth_on_off", "0");
        }

        // nav_mode is omitted when the map mode is 3.
        if (CoreEngine.getInstance().getMapMode() != 3) {
            data.put("nav_mode", CoreEngine.getInstance().getMapMode());
        }

        data.put("is_disability", PMPMapSDK.isDisability() ? "1" : "0");

        // Until a detected major has matched a device, the three keys are still present, with null
        // values.
        if (lastDevice != null) {
            data.put("beacon_x", lastDevice.getX());
            data.put("beacon_y", lastDevice.getY());
            data.put("area_id", lastDevice.getZoneId());
        } else {
            data.put("beacon_x", null);
            data.put("beacon_y", null);
            data.put("area_id", null);
        }

        data.put("is_age_restricted", CoreEngine.getInstance().isAgeRestrict() ? 1 : 0);

    }

    /**
     * Majors detected since the last push call, without duplicates. The detection callback adds to
     * it, and the push task reads and clears it on the Timer thread.
     */
    private ArrayList<Integer> uidCacheArray = new ArrayList<>();
    /**
     * Non-null while a push check is pending; detections within one 5-second window add to the
     * same batch and share one API call.
     */
    private Timer pushTimer = null;

    /**
     * After 5000 ms the task keeps the cached majors whose device lies on the currently located
     * map, sends them in one checkSignalAction.do call and clears the cache. Example: majors 101
     * and 102 are cached, the located map name is "3", device 101 is on map 3 and device 102 is on
     * map 4, so only 101 is sent.
     */
    private void startPushTimer() {
        stopPushTimer();
        pushTimer = new Timer();

        pushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Without a last location nothing is sent, and the cache is kept for the next
                // window.
                PMPLocation lastLocation = CoreEngine.getInstance().getLastLocation();
                if (lastLocation != null) {
                    ResponseData data = PMPDataManager.getInstance(null).getResponseData();
                    ArrayList<Integer> hasGotChecked = new ArrayList<>();
                    for (int i = 0; i < uidCacheArray.size(); i++) {
                        final int uid = uidCacheArray.get(i);

                        Devices d = CollectionUtils.find(data.getDevices(), new Predicate<Devices>() {
                            @Override
                            public boolean evaluate(Devices devices) {
                                return devices.getMajorNo() == uid;
                            }
                        });
                        if (d != null) {
                            // Overwritten for each cached major that matches a device, so the last
                            // one in the list wins.
                            currentDeviceGroupId = (int) d.getDeviceGroupId();

                            // The location's name is parsed as the map id; a name that is not an
                            // integer throws NumberFormatException on the Timer thread.
                            if (Integer.parseInt(lastLocation.getName()) == d.getMapId()) {
                                hasGotChecked.add(uidCacheArray.get(i));
                            }
                        }

                    }
                    // Cleared whether or not the call is made, so majors on other maps are
                    // dropped.
                    uidCacheArray.clear();
                    String url = PMPMapSDK.SERVER_URL_PREFIX + "checkSignalAction.do";
                    // The call is skipped when no cached major is on the current map; the matched
                    // majors go to callApi as its last argument.
                    if (!hasGotChecked.isEmpty())
                    PMPServerManager.getShared().callApi(url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String responseString) {
                                    Log.d(TAG, "CP_LOG push onResponse: " + responseString);
                                    // Both callbacks read the same parsed response: the push
                                    // callback gets the whole result list and the map callback
                                    // gets each Result in turn. A null parse or a null result list
                                    // skips both.
                                    ProximityApiReturn r = PMPServerManager.getShared().parseJson(responseString, ProximityApiReturn.class);
                                    if (r != null && r.getResult() != null && PMPMapSDK.getProximityPushCallback() != null) {
                                        PMPMapSDK.getProximityPushCallback().pushMessage(r.getResult());
                                    }
                                    // Each message also goes to the map, while one is open to show it
                                    if (r != null && r.getResult() != null && PMPMapSDK.getSandsShowMessageOnMapCallback() != null) {
                                        for (com.fensara.mapsdk.cms.model.sands.Result result : r.getResult()) {
                                            PMPMapSDK.getSandsShowMessageOnMapCallback().pushMessage(result);
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    Log.d(TAG, "CP_LOG push onResponse: " + volleyError);

                                }
                            }, true, hasGotChecked);

                }
                // Clearing pushTimer from inside its own task lets the next detection start a
                // fresh window.
                stopPushTimer();
            }

        }, 5000);
    }

    private void stopPushTimer() {
        if (pushTimer != null) {
            pushTimer.cancel();
            pushTimer.purge();
            pushTimer = null;
        }


    }

    /**
     * Entry point for a beacon detection. onProximityLogging runs its callback on every path
     * before returning, so majorID is queued for the push check before the proximity callback
     * fires. The promotion scan runs only when notifications are enabled.
     */
    public void notifyProximityEnterRegionCallback(final int majorID, int minorID, double rssi, double distance, boolean alwaysOn) {

        currentProximityID = majorID;
        currentProximityMinor = minorID;
        currentProximityRssi = rssi;
        currentProximityDistance = distance;

        Devices d = CollectionUtils.find(PMPDataManager.getInstance(null).getResponseData().getDevices(), new Predicate<Devices>() {
            @Override
            public boolean evaluate(Devices devices) {
                return devices.getMajorNo() == majorID;
            }
        });
        // When no device matches, currentDeviceGroupId keeps its earlier value, and the zonal
        // promotions below are matched against that value.
        if (d != null) {
            currentDeviceGroupId = (int) d.getDeviceGroupId();
        }

        onProximityLogging(majorID, new SendingProximityLogging() {
            @Override
            public void onDidCompleted() {
                boolean pushed = false;

                // The loop only detects a duplicate, so majorID is queued at most once per push
                // window.
                if (uidCacheArray != null && !uidCacheArray.isEmpty()) {
                    for (int i = 0; i < uidCacheArray.size(); i++) {
                        if (uidCacheArray.get(i) == majorID) {
                            pushed = true;
                        }

                    }
                }
                if (!pushed) {
                    uidCacheArray.add(majorID);
                }
                // A timer that is already pending is left alone, so later detections do not push
                // its deadline back.
                if (pushTimer == null)
                    startPushTimer();
            }
        });


        if (PMPMapSDK.getProximityCallback() != null)
            PMPMapSDK.getProximityCallback().onProximityEnterRegion(majorID, rssi, distance, alwaysOn);


        // Directly Check with promotion.device_major_id
        if (PMPMapSDK.isEnableNotifiation()) {
            ResponseData data = PMPDataManager.getInstance(getApplication()).getResponseData();
            if (data != null && data.getPromotions() != null) {
                for (Promotions promotion : data.getPromotions()) {
                    // Device promotions match majorID against their own list of majors; zonal
                    // promotions match the device group against their reference ids.
                    if (promotion.getPromotionType() == Promotions.PROMOTION_TYPE_DEVICE) {
                        if (promotion.getDeviceMajors() == null) {
                            continue;
                        }

                        for (Integer deviceId : promotion.getDeviceMajors()) {
                            if (deviceId == majorID) {
                                if (promotion != null) {
                                    showProximityMessage(majorID, promotion, alwaysOn);
                                    //  Check Current Promotion is not already Display
                                    if (currentPromotion != null) {
                                        // showProximityMessage may have just set currentPromotion
                                        // to this promotion, so a promotion shown now ends the
                                        // whole method. At most one promotion therefore reaches
                                        // showProximityMsgWithPromotion per detection; promotions
                                        // already stamped for today let the scan go on.
                                        if (promotion.getId() == currentPromotion.getId()) {
                                            return;
                                        }
                                    }

                                }
                                break;
                            }
                        }
                    } else if (promotion.getPromotionType() == Promotions.PROMOTION_TYPE_ZONAL) {
                        for (Integer id : promotion.getReferenceIds()) {
                            if (id == currentDeviceGroupId) {
                                if (promotion != null) {
                                    showProximityMessage(majorID, promotion, alwaysOn);
                                    if (currentPromotion != null) {
                                        if (promotion.getId() == currentPromotion.getId()) {
                                            return;
                                        }
                                    }

                                }
                                // break leaves only the id loop; the outer scan goes on with the
                                // next promotion.
                                break;
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * majorID is the beacon major. Sending is throttled with intervals in seconds
     * from the server response: a new zone sends immediately; the same zone with a new major waits
     * zoneDidChangeLoggingTimeout; the same major waits zoneLoggingTimeout. For example, a timeout
     * of 30 means more than 30000 ms must have passed since the stored send time. A timeout of 0
     * or below disables sending in that branch, and values above 2147483 overflow the int product.
     */
    public void onProximityLogging(final int majorID, final SendingProximityLogging callback) {

        // Read before the enable check, so the response data has to be loaded even while logging
        // is disabled.
        ResponseData apiResp = PMPDataManager.getInstance(null).getResponseData();

        int zoneDidChangeLoggingTimeout = apiResp.getZoneDidChangeLoggingTimeout();
        int zoneLoggingTimeout = apiResp.getZoneLoggingTimeout();

        if (!enableProximityLogging) {
            if (callback != null) {
                callback.onDidCompleted();
            }
            return;
        }

        Devices devices = CollectionUtils.find(apiResp.getDevices(), new Predicate<Devices>() {
            @Override
            public boolean evaluate(Devices devices) {
                return devices.getMajorNo() == majorID;
            }
        });

        // lastDevice and lastAAZoneId feed the beacon_x, beacon_y, area_id and zone_id params of
        // later sends; they keep their old values when majorID matches no device.
        if (devices != null) {
            lastDevice = devices;
            lastAAZoneId = devices.getAaZoneId();
            Log.d(TAG, "onProximityLogging: " + devices.getZoneId());
            Log.d(TAG, "onProximityLogging: X = " + devices.getX() + "  y = " + devices.getY());
        } else {
            Log.d(TAG, "onProximityLogging: no zone ID");
        }


        double zoneID = -1;
        if (devices != null) {

            // A matching sub-area wins. A top-level area, with or without sub-areas, is matched
            // only while no sub-area has matched so far.
            for (Areas zone : apiResp.getAreas()) {
                ArrayList<Areas> subAreas = zone.getSubAreas();
                if (subAreas == null) {
                    subAreas = new ArrayList<>();
                }
                for (Areas subZone : subAreas) {
                    if (subZone.getId() == devices.getZoneId()) {
                        zoneID = subZone.getId();
                        break;
                    }
                }
                if (zoneID == -1) {
                    if (zone.getId() == devices.getZoneId()) {
                        zoneID = zone.getId();
                        break;
                    }
                }

            }
            // Called for every matched device, with -1 when the device's zone id matches no area.
            CrowdSourceManager.getShared().addProximityMajor(majorID, (int)zoneID);
        }

        if (zoneID == -1) {
            if (callback != null)
                callback.onDidCompleted();
            return;
        }

        // With no stored send time the default is now, so the difference is about 0. The same-zone
        // branches therefore cannot send until a new-zone send has stamped a real time.
        long lastCallUrlTime =
                PMPUtil.getPreferences(getApplication().getBaseContext()).getLong(LAST_SEND_DATA_TIME_MILLIS,
                        System.currentTimeMillis());
        long currentTimeMillis = System.currentTimeMillis();

        // lastZoneId starts at -1, and zoneID is never -1 here, so the first detection after start
        // takes the new-zone branch and sends. Example: zone 10 with major 5 sends. Zone 10 with
        // major 6 twelve seconds later, with zoneDidChangeLoggingTimeout 30, waits, because 12000
        // is not above 30000.
        if (lastZoneId == zoneID) {
            if (lastMajorId != majorID) {
                if (currentTimeMillis - lastCallUrlTime > (zoneDidChangeLoggingTimeout * 1000)
                        && zoneDidChangeLoggingTimeout > 0) {
                    lastMajorId = majorID;
                    onSendProximityLogging(callback);

                } else {
                    if (callback != null)
                        callback.onDidCompleted();
                }
            } else {
                if (currentTimeMillis - lastCallUrlTime > (zoneLoggingTimeout * 1000)
                        && zoneLoggingTimeout > 0) {
                    lastMajorId = majorID;
                    onSendProximityLogging(callback);

                } else {
                    if (callback != null)
                        callback.onDidCompleted();
                }
            }
        } else {
            lastZoneId = zoneID;
            lastMajorId = majorID;
            onSendProximityLogging(callback);
        }
        // Set whichever branch ran, so a held-back detection still becomes the last major. After
        // major 6 is held back, the next major 6 is judged by zoneLoggingTimeout rather than the
        // zone-change timeout.
        lastMajorId = majorID;

    }

    /**
     * Polls every 10 seconds on the calling thread's looper until the server response exists. It
     * then passes each promotion with id 4 to showProximityMessage with major 100 and alwaysOn
     * false. new Handler() needs a looper on the calling thread.
     */
    private void runAndWait() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (PMPServerManager.getShared().getServerResponse() != null) {
                    for (Promotions promotion : PMPServerManager.getShared().getServerResponse().getPromotions()) {
                        if (promotion.getId() == 4) {
                            showProximityMessage(100, promotion, false);
                        }
                    }
                } else
                    runAndWait();
            }
        }, 10000);

    }

    /**
     * Returns the first message whose placeholders all have non-empty values, with those
     * placeholders replaced. Placeholders that do not appear in the text are ignored. For example,
     * "Gate <GATE_NO>" with "<GATE_NO>" mapped to "23" gives "Gate 23", while an empty "23" skips
     * that message. The result is "" when no message qualifies or the list is empty or null.
     */
    private String findSuitableTextByProximityLogic(ArrayList<PromotionMessage> msgs,
                                                    Map<String, String> keyMapValue) {
        // text is reset for each message, so a rejected last message leaves "", and a text with no
        // placeholders is accepted unchanged.
        String text = "";

        for (PromotionMessage msg : msgs != null ? msgs : new ArrayList<PromotionMessage>()) {
            boolean matchAllKey = true;
            text = PMPUtil.getLocalizedText(msg.getMessages());

            //  For every key in map, we replace the message with its value.
            for (Map.Entry<String, String> entry : keyMapValue.entrySet()) {
                // keyMapValue and its values must be non-null. Keys are plain substrings, and
                // String.replace substitutes every occurrence.
                if (text.indexOf(entry.getKey()) >= 0) {
                    if (entry.getValue().length() == 0) {
                        matchAllKey = false;
                        text = "";
                        break;
                    }
                    text = text.replace(entry.getKey(), entry.getValue());
                }
            }
            if (matchAllKey)
                break;

        }

        return text;
    }


    /**
     * Builds maps for the keys 1 to 5 used with getLocalizedText. Titles come from string
     * resources by message type and messages from the promotion; action URLs and details come only
     * from the first PromotionMessage and stay empty when there is none.
     */
    private ProximityMessage convertPromotionToProximityMessage(Promotions promotion) {
        Map<Integer, String> actionUrls = new HashMap<>();
        Map<Integer, String> details = new HashMap<>();
        Map<Integer, String> messages = new HashMap<>();
        Map<Integer, String> titles = new HashMap<>();
        if (promotion.getMessageType() == Promotions.PMPPromotionMessageType_WelcomeMesaage
                || promotion.getMessageType() == Promotions.PMPPromotionMessageType_WelcomeMesaageSeaToAir
                || promotion.getMessageType() == Promotions.PMPPromotionMessageType_WelcomeMessageTransfer
                || promotion.getMessageType() == Promotions.PMPPromotionMessageType_WelcomeMessageArrival) {
            titles.put(1, getApplication().getResources().getString(R.string.PMPMAP_WELCOME));
            titles.put(3, getApplication().getResources().getString(R.string.PMPMAP_WELCOME));
            titles.put(2, getApplication().getResources().getString(R.string.PMPMAP_WELCOME));
            titles.put(4, getApplication().getResources().getString(R.string.PMPMAP_WELCOME));
            titles.put(5, getApplication().getResources().getString(R.string.PMPMAP_WELCOME));
        } else {
            titles.put(1, getApplication().getResources().getString(R.string.PMPMAP_ANNOUNCEMENT));
            titles.put(3, getApplication().getResources().getString(R.string.PMPMAP_ANNOUNCEMENT));
            titles.put(2, getApplication().getResources().getString(R.string.PMPMAP_ANNOUNCEMENT));
            titles.put(4, getApplication().getResources().getString(R.string.PMPMAP_ANNOUNCEMENT));
            titles.put(5, getApplication().getResources().getString(R.string.PMPMAP_ANNOUNCEMENT));
        }

        messages.put(1, PMPUtil.getLocalizedText(promotion.getMessage(), 1));
        messages.put(3, PMPUtil.getLocalizedText(promotion.getMessage(), 3));
        messages.put(2, PMPUtil.getLocalizedText(promotion.getMessage(), 2));
        messages.put(4, PMPUtil.getLocalizedText(promotion.getMessage(), 4));
        messages.put(5, PMPUtil.getLocalizedText(promotion.getMessage(), 5));

        if (promotion.getPromotionMessages() != null && promotion.getPromotionMessages().size() > 0) {
            PromotionMessage promotionMessage = promotion.getPromotionMessages().get(0);
            actionUrls.put(1, PMPUtil.getLocalizedText(promotionMessage.getActionUrls(), 1));
            actionUrls.put(3, PMPUtil.getLocalizedText(promotionMessage.getActionUrls(), 3));
            actionUrls.put(2, PMPUtil.getLocalizedText(promotionMessage.getActionUrls(), 2));
            actionUrls.put(4, PMPUtil.getLocalizedText(promotionMessage.getActionUrls(), 4));
            actionUrls.put(5, PMPUtil.getLocalizedText(promotionMessage.getActionUrls(), 5));


            details.put(1, PMPUtil.getLocalizedText(promotionMessage.getDetails(), 1));
            details.put(3, PMPUtil.getLocalizedText(promotionMessage.getDetails(), 3));
            details.put(2, PMPUtil.getLocalizedText(promotionMessage.getDetails(), 2));
            details.put(4, PMPUtil.getLocalizedText(promotionMessage.getDetails(), 4));
            details.put(5, PMPUtil.getLocalizedText(promotionMessage.getDetails(), 5));

        }
        // The external id becomes the message id, and alwaysPopUp follows
        // isShowInNotificationCenter.
        String engImg = promotion.getBannerIcon();
        boolean alwaysPopUp = promotion.isShowInNotificationCenter();

        String promotionID = promotion.getExternalId();


        return new ProximityMessage(promotionID, actionUrls, titles, messages, details, engImg, alwaysPopUp);

    }

    /**
     * Fills flight placeholders from result, replaces the first PromotionMessage's action URLs
     * with one link, and shows the first message whose placeholders are all filled.
     * showProximityMessage passes null, so every flight field is empty and only messages
     * containing none of the placeholders can qualify.
     */
    private void showWelcomeMsgWithSavedFlightResult(Result result, Promotions promotion) {
        String flightNo = null, departureTime = null, gate = null, zone = null, checkinCounter = null, transferCounter = null;

        String flightTime = "";
        String recordID = null;


        flightNo = result != null ? result.getPreferredIdentifier() : null;
        gate = result != null ? result.getGate() : null;
        String flightNum = result != null ? result.getFlightNo() : null;
        transferCounter = result != null ? result.getTransferDesk() : null;
        checkinCounter = result != null ? result.getAisle() : null;

        // A travel time of 0 still gives "0"; only a negative time leaves it empty.
        if (result != null && result.getTravelTime() >= 0) {
            flightTime = String.format("%d", result.getTravelTime());
        } else {
            flightTime = "";
        }

        recordID = result != null ? result.getMtelRecordId() : null;

        // The departure time is formatted as HH:mm only when it is positive.
        departureTime = result != null && result.getBestOfTime() > 0 ? PMPUtil.formatTime(result.getBestOfTime(), "HH:mm") : null;

        String checkInZoneExternalId;
        // A longer aisle keeps only its first character, so "B12" becomes "B" and the lookup id is
        // "checkIn_B". A null counter formats as "checkIn_null".
        if (checkinCounter != null && checkinCounter.length() > 1) {
            checkinCounter = checkinCounter.charAt(0) + "";
        }

        checkInZoneExternalId = String.format("checkIn_%s", checkinCounter);

        // The POI with that id leads to an area, and the area's localized name becomes the
        // <TERMINAL> value.
        Pois foundPoi = CollectionUtils.find(PMPDataManager.getInstance(null).getResponseData().getPois(), new Predicate<Pois>() {
            @Override
            public boolean evaluate(Pois object) {
                return object.getExternalId().equals(checkInZoneExternalId);
            }
        });
        if (foundPoi != null) {
            Areas foundArea = CollectionUtils.find(PMPDataManager.getInstance(null).getResponseData().getAreas(), new Predicate<Areas>() {
                @Override
                public boolean evaluate(Areas area) {
                    return area.getId() == foundPoi.getAreaId();
                }
            });
            if (foundArea != null) {
                zone = PMPUtil.getLocalizedText(foundArea.getName());
            }
        }


        String eventName = "";
        com.fensara.mapsdk.cms.model.Message url = new com.fensara.mapsdk.cms.model.Message();
        // With a record id and a non-transfer type, the link carries the record id and the flight
        // number with spaces removed. Otherwise arrival messages get the bare scheme and the other
        // types get the search link.
        if (!TextUtils.isEmpty(recordID)
                && promotion.getMessageType() != Promotions.PMPPromotionMessageType_WelcomeMessageTransfer) {
            if (recordID != null && recordID.length() > 0) {
                eventName = "hkgmyflight://flightDetail?recordId=%s&flightNum=%s";
                eventName = String.format(eventName, recordID, (flightNo.replace(" ", "")));
                url.setContent(eventName);
            }
        } else {
            if (promotion.getMessageType() == Promotions.PMPPromotionMessageType_WelcomeMessageArrival) {
                eventName = "hkgmyflight://";
            } else {
                eventName = "hkgmyflight://searchflight";
            }
            url.setContent(eventName);

        }


        //  If Promotion has more than one PromotionMessage, only pick the first one.
        if (promotion.getPromotionMessages() != null && promotion.getPromotionMessages().size() > 0) {
            PromotionMessage pPromotion = promotion.getPromotionMessages().get(0);
            pPromotion.setActionUrls(new ArrayList<com.fensara.mapsdk.cms.model.Message>(Arrays.asList(url)));
        }


        //  Change Text According to Different flight field.
        String msg = "";
        Map<String, String> checkInTextFlightCombinationMap = new HashMap<>();
        checkInTextFlightCombinationMap.put("<FLIGHT_NO>", flightNo == null ? "" : flightNo);
        checkInTextFlightCombinationMap.put("<DEPARTURE_TIME>", departureTime == null ? "" : departureTime);
        checkInTextFlightCombinationMap.put("<GATE_NO>", gate == null ? "" : gate);
        checkInTextFlightCombinationMap.put("<ESTIMATED_TIME>", flightTime == null ? "" : flightTime);
        checkInTextFlightCombinationMap.put("<TRANSFER_DESK>", transferCounter == null ? "" : transferCounter);
        checkInTextFlightCombinationMap.put("<CHECKIN_AISLE>", checkinCounter == null ? "" : checkinCounter);
        checkInTextFlightCombinationMap.put("<TERMINAL>", zone == null ? "" : zone);


        msg = findSuitableTextByProximityLogic(promotion.getPromotionMessages(), checkInTextFlightCombinationMap);

        // When no message qualifies nothing is shown, even though showProximityMessage has already
        // stored today's stamp.
        if (msg.length() > 0) {
            com.fensara.mapsdk.cms.model.Message pmsg = new com.fensara.mapsdk.cms.model.Message();
            pmsg.setContent(msg);
            // The chosen text replaces the promotion's message list. That list becomes the
            // notification text and is read per key by convertPromotionToProximityMessage.
            promotion.setMessage(new ArrayList<com.fensara.mapsdk.cms.model.Message>(Arrays.asList(pmsg)));
            showProximityMsgWithPromotion(promotion);
        }
    }


    private void showAELMsg(Promotions currentPromotion, String result) {

        String eventName = "";
        com.fensara.mapsdk.cms.model.Message url = new com.fensara.mapsdk.cms.model.Message();
        // The action link is the same for every AEL promotion; only the message text depends on
        // the schedule.
        eventName = "hkgmyflight://LocalTransportation";
        url.setContent(eventName);

        //  If Promotion has more than one PromotionMessage, only pick the first one.
        if (currentPromotion.getPromotionMessages() != null && currentPromotion.getPromotionMessages().size() > 0) {
            PromotionMessage pPromotion = currentPromotion.getPromotionMessages().get(0);
            pPromotion.setActionUrls(new ArrayList<com.fensara.mapsdk.cms.model.Message>(Arrays.asList(url)));
        }
        Pois pois = CollectionUtils.find(PMPDataManager.getInstance(getApplication()).getResponseData().getPois(), new Predicate<Pois>() {
            @Override
            public boolean evaluate(Pois object) {
                return object.getExternalId().equals(externalIDForAEL);
            }
        });
        // Without the POI whose external id is externalIDForAEL, nothing is shown.
        if (pois == null) {
            return;
        }
        int error[] = new int[1];
        String res = CoreEngine.getInstance().parseScheduleByPoi((int) pois.getId(), error);
        // The schedule string is split on " - ", so "05:50 - 00:48" gives first "05:50" and last
        // "00:48"; with fewer than two parts nothing is shown.
        String[] dataGet = res.split(" - ");
        if (dataGet.length > 1) {
            String firstTrain = dataGet[0];
            String lastTrain = dataGet[1];
            String msg = "";
            Map<String, String> combinationMap = new HashMap<>();
            combinationMap.put("<AEL_FIRST_TRAIN>", firstTrain);
            combinationMap.put("<AEL_LAST_TRAIN>", lastTrain);


            msg = findSuitableTextByProximityLogic(currentPromotion.getPromotionMessages(), combinationMap);


            if (msg != null && msg.length() > 0) {
                com.fensara.mapsdk.cms.model.Message pmsg = new com.fensara.mapsdk.cms.model.Message();
                pmsg.setContent(msg);
                currentPromotion.setMessage(new ArrayList<com.fensara.mapsdk.cms.model.Message>(Arrays.asList(pmsg)));
                showProximityMsgWithPromotion(currentPromotion);
            }
        }
    }

    /**
     * Sets currentPromotion and logs Detail_Show_Promotion, then branches on the background state.
     * In background it posts a notification; in foreground it informs CoreEngine and posts the
     * converted message to the promotion callback on the main thread.
     */
    private void showProximityMsgWithPromotion(final Promotions promotion) {
        currentPromotion = promotion;
        //  Check Analytics.
        HashMap<String, Object> data = new HashMap<>();
        data.put("promotion_id", "" + (int) promotion.getId());
        data.put("type", promotion.getMessageType());
        data.put("sent_major_id", "" + promotion.getReceivedMajor());
        data.put("is_background", bgStatus == PMPBackgroundStatus.Background ? "1" : "0");
        AnalyticsLogger.getInstance().logEvent("Detail_Show_Promotion"
                , data);
        // This local shadows the field; both read the same value.
        final PMPBackgroundStatus bgStatus = getPmpApplication().getBgStatus();
        if (bgStatus == PMPBackgroundStatus.Background) {

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplication(), PROMOTION_CHANNEL_ID);

            mBuilder.setSmallIcon(application.getApplicationInfo().icon);
            // Creates an explicit intent for an Activity in your app
            if (PMPMapSDK.getMainActivityClass() != null) {
                // With no main activity class set, no notification is posted, but currentPromotion
                // and the analytics event are already recorded.
                Intent resultIntent = new Intent(getApplication(), PMPMapSDK.getMainActivityClass());
                if (promotion.getPromotionMessages() != null && promotion.getPromotionMessages().size() > 0) {
                    resultIntent.putExtra("NotificationURL", PMPUtil.getLocalizedText(promotion.getPromotionMessages().get(0).getActionUrls()));
                }


                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                // PendingIntent for the activity, so the newest NotificationURL extra replaces the
                // earlier ones.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                getApplication(),
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );


                mBuilder.setContentIntent(resultPendingIntent);

                // Message type NONE gets the promotion title, the two AEL types the transport
                // alert title, and all other types the welcome title.
                if (promotion.getMessageType() == Promotions.PMPPromotionMessageType_NONE) {
                    mBuilder.setContentTitle(getApplication().getResources().getString(R.string.PMPMAP_PROMOTION));
                } else if (promotion.getMessageType() == Promotions.PMPPromotionMessageType_LastAELNotification ||
                        promotion.getMessageType() == Promotions.PMPPromotionMessageType_AELnotOperating) {
                    mBuilder.setContentTitle(getApplication().getResources().getString(R.string.PMPMAP_TRANSPORT_ALERT));
                } else {
                    mBuilder.setContentTitle(getApplication().getResources().getString(R.string.PMPMAP_WELCOME));

                }

                // Auto-cancel removes the notification once it is tapped.
                mBuilder.setAutoCancel(true);
                mBuilder.setContentText(PMPUtil.getLocalizedText(promotion.getMessage()));

                NotificationManager mNotificationManager =
                        (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android 8 a notification shows only in a channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationManager.createNotificationChannel(new NotificationChannel(PROMOTION_CHANNEL_ID,
                            getApplication().getString(R.string.PMPMAP_PROMOTION), NotificationManager.IMPORTANCE_DEFAULT));
                }
                // Using the current millis as the id gives each notification its own id, so it
                // does not replace an earlier one; the int cast keeps only the low 32 bits.
                mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
            }
        } else {
            // In this branch the state is not Background, so the callback's background flag is
            // false.
            CoreEngine.getInstance().onInZone(promotion, false);
            final ProximityMessage proximityMessage = convertPromotionToProximityMessage(promotion);
            // The zone is taken now: another beacon may be seen before the post runs
            final int zoneId = currentProximityID;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (PMPMapSDK.getPromotionCallback() != null)
                        PMPMapSDK.getPromotionCallback().onPromotionDetected(zoneId,
                                promotion.getExternalId(),
                                bgStatus == PMPBackgroundStatus.Background, proximityMessage);
                }
            });
        }
    }

    /**
     * Last device matched in onProximityLogging; addStaticParam reports its position and zone.
     */
    private Devices lastDevice = null;

    /**
     * -1 means no zone yet, so the first matched area counts as a zone change.
     */
    private double lastZoneId = -1;
    private double lastAAZoneId = -1;
    /**
     * -1 before any detection; compared with the new major to choose between the two same-zone
     * timeouts.
     */
    private int lastMajorId = -1;

    /**
     * Allows each key once per calendar day: a stored stamp equal to today's string returns early,
     * and a stamp from another day is overwritten. All four welcome types share one key, so a
     * welcome shown today blocks the others. The stamp is written before the message is built, so
     * a welcome with no qualifying text still counts for the day.
     */
    public void showProximityMessage(final int majorID, Promotions promotion, boolean isBackground) {


        String dateStr = PMPUtil.formatTime(System.currentTimeMillis(), "dd-MM-yyyy");
        // The key is built from the promotion id cast to int.
        String key = String.format("KeyPromotionID:%d", (int) promotion.getId());
        if (promotion.getMessageType() == Promotions.PMPPromotionMessageType_WelcomeMesaage
                || promotion.getMessageType() == Promotions.PMPPromotionMessageType_WelcomeMesaageSeaToAir
                || promotion.getMessageType() == Promotions.PMPPromotionMessageType_WelcomeMessageTransfer
                || promotion.getMessageType() == Promotions.PMPPromotionMessageType_WelcomeMessageArrival) {
            key = "KeyWelcomeMessage";
        }


        String saveDateStr = PMPUtil.getPreferences(getApplication()).getString(key, null);
        if (saveDateStr != null && dateStr.equals(saveDateStr))
            return;

        // Analytics reports this value as sent_major_id.
        promotion.setReceivedMajor(majorID);
        PMPUtil.getPreferences(getApplication()).edit().putString(key, dateStr).commit();


        // Message types not listed here are stamped for the day but show nothing.
        switch (promotion.getMessageType()) {
            case Promotions.PMPPromotionMessageType_NONE:
                // Every PromotionMessage writes into the same pmsg, so the promotion ends up with
                // the last message's localized text; with no messages its existing message list is
                // kept.
                com.fensara.mapsdk.cms.model.Message pmsg = new com.fensara.mapsdk.cms.model.Message();
                for (PromotionMessage msg : promotion.getPromotionMessages() != null ? promotion.getPromotionMessages() : new ArrayList<PromotionMessage>()) {
                    pmsg.setContent(PMPUtil.getLocalizedText(msg.getMessages()));
                    promotion.setMessage(new ArrayList<com.fensara.mapsdk.cms.model.Message>(Arrays.asList(pmsg)));
                }
                showProximityMsgWithPromotion(promotion);
                break;

            case Promotions.PMPPromotionMessageType_WelcomeMesaage:
            case Promotions.PMPPromotionMessageType_WelcomeMesaageSeaToAir:
            case Promotions.PMPPromotionMessageType_WelcomeMessageTransfer:
            // All four welcome types take the same path; the link and title differences are
            // decided inside the called methods.
            case Promotions.PMPPromotionMessageType_WelcomeMessageArrival:
                //  Show Flight Result when matches.
                showWelcomeMsgWithSavedFlightResult(null, promotion);
                break;

            case Promotions.PMPPromotionMessageType_LastAELNotification:
            case Promotions.PMPPromotionMessageType_AELnotOperating:
                int[] error = new int[1];
                // The schedule string is fetched here, but showAELMsg builds its text from the POI
                // schedule instead.
                String res = CoreEngine.getInstance().parseSchedulePromotionId((int) promotion.getId(), error);
                // The message is built only when error[0] is 1; otherwise the day stamp is
                // removed so a later detection on the same day tries again.
                if (error[0] == 1) {
                    showAELMsg(promotion, res);
                } else {
                    PMPUtil.getPreferences(getApplication()).edit().remove(key).commit();
                }
                break;
        }

    }

}
