/*
 * Wraps the shared beacon location manager in a lazily built singleton. It loads beacon
 * definitions from the server's device list, restarts detection, forwards filter settings, and
 * receives the manager's callbacks as its delegate. Most callbacks pass straight to one registered
 * LocationListener2 on the caller's thread, while indoor location updates are posted to the main
 * thread. Proximity enter events go to the PMPApplication with a background flag, and exit events
 * go to the SDK's proximity callback. getSharedPMPManager must be called before anything else, and
 * onCreate(Application) lets the PMPApplication see activity lifecycle events.
 */
package com.zenmeria.pmpmap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.fensara.mapsdk.app.ReadyCallback;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Devices;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.location.PMPApplication;
import com.fensara.mapsdk.location.PMPBackgroundStatus;
import com.fensara.mapsdk.location.PMPBeacon;
import com.fensara.mapsdk.location.PMPBeaconType;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.location.PMPLocationManager;
import com.fensara.mapsdk.location.PMPLocationManagerError;
import com.fensara.mapsdk.location.PMPLocationManagerNotifier;

import java.util.ArrayList;
import java.util.List;

import map.enterprise.keewee.com.locationmanager.R;

public class PMPIndoorLocationManager implements PMPLocationManagerNotifier {
    private static final String TAG = "PMPManager"; 
    
    public static final String BROADCAST_ZONE_ID = "BROADCAST_ZONE_ID";
    public static final String BROADCAST_IS_BACKGROUND = "BROADCAST_IS_BACKGROUND";
    public static final String BROADCAST_INVALID_SESSION = "BROADCAST_INVALID_SESSION";

    
    private PMPApplication pmpApp;
    private int myActivityCount = 0;
    
    private PMPLocationManager mgr;
    private Context mContext;
    private LocationListener2 locationListener;
    private static PMPIndoorLocationManager instance ;
    
    /**
     * Bound to the main looper of the first caller's context, and used to move location updates
     * onto the main thread.
     */
    private Handler handler;

    /**
     * The first call builds the instance and keeps only the application context, so a passed
     * Activity is not retained. Later calls return the same instance whatever context they pass.
     */
    public static PMPIndoorLocationManager getSharedPMPManager(Context ctx) {
        if (instance==null) {
            instance = new PMPIndoorLocationManager();
            instance.pmpApp = new PMPApplication();
            instance.mContext = ctx.getApplicationContext();
            instance.mgr = PMPLocationManager.getShared(ctx);
            instance.handler = new Handler(ctx.getMainLooper());
        }
        return instance;
    }

    private List<PMPBeacon> getHardcodeBeacons()
    {
        List<PMPBeacon> beacons = new ArrayList<PMPBeacon>();

        return beacons;
    }

    /**
     * Needs the server response to be loaded with a device list. Each device adds up to two
     * beacons, one for its wayfinding UUID and one for its zonal push UUID, both using the map
     * scale. A device with neither UUID adds none. Logging is turned on and this object is added
     * as delegate before detection restarts.
     */
    public void initBeacon() {
        List<PMPBeacon> beacons = new ArrayList<PMPBeacon>();
        beacons.addAll(getHardcodeBeacons());
        PMPLocationManager mgr = PMPLocationManager.getShared(mContext);
        mgr.setEnableLog(true);
        mgr.addDelegate(this);
        ResponseData respData = PMPServerManager.getShared(mContext).getServerResponse();
        for (Devices d: respData.getDevices()) {
            if (d.getBleWayFindingUuid()!=null) {
                beacons.add(new PMPBeacon(d, d.getBleWayFindingUuid(), respData.getMapScale()));
            }
            if (d.getBleZonalPushUuid()!=null) {
                beacons.add(new PMPBeacon(d, d.getBleZonalPushUuid(), 2, respData.getMapScale()));
            }
        }
        // The list is set before startDetection so that the restart uses these UUIDs.
        mgr.setProximityUUIDS(beacons);
        startDetection();
    }
    
    /**
     * Only one listener is held: a new one replaces the old, and null stops all listener
     * callbacks.
     */
    public void setLocationListener(LocationListener2 ll) {
        locationListener = ll;
    }

    /**
     * Call this once from the Application, since every call registers another set of callbacks.
     * Each activity lifecycle event is forwarded to pmpApp, whose background status
     * didProximityEnterRegion reads.
     */
    public void onCreate(Application application) {
        pmpApp.onCreate(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            
            @Override
            public void onActivityStopped(Activity activity) {
                pmpApp.onActivityStopped(activity);
            }
            
            @Override
            public void onActivityStarted(Activity activity) {
                pmpApp.onActivityStarted(activity);
            }
            
            @Override
            public void onActivitySaveInstanceState(Activity activity,
                    Bundle outState) {
                pmpApp.onActivitySaveInstanceState(activity, outState);
            }
            
            @Override
            public void onActivityResumed(Activity activity) {
                pmpApp.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                pmpApp.onActivityPaused(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                pmpApp.onActivityDestroyed(activity);
                myActivityCount --;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                pmpApp.onActivityCreated(activity, savedInstanceState);
            }
        });
    }

    /**
     * Stopping before starting makes a running manager pick up the beacon list and settings
     * changed since it started. An onReady(false) leaves detection as it is.
     */
    public void startDetection() {
        final PMPLocationManager mgr = PMPLocationManager.getShared(mContext);
        BeaconReadinessChecker.prepare(mContext);
        // Restart now if ready, otherwise restart once the callback reports readiness
        if (BeaconReadinessChecker.checkReady(mContext, new ReadyCallback() {
                @Override
                public void onReady(boolean bReady) {
                    if (bReady) {
                        PMPLocationManager mgr = PMPLocationManager.getShared(mContext);
                        mgr.stop();
                        mgr.start();
                    }
                }
            })) {
            mgr.stop();
            mgr.start();
        }
    }

    /**
     * This and the setters below pass each value straight to the location manager without storing
     * it. PMPConfigActivity calls them when the matching preference changes.
     */
    public void setBeaconAccuracyFilter(int accuracyFilter) {
        mgr.setBeaconAccuracyFilter(accuracyFilter);
    }

    public void setEnableBeaconAccuracyFilter(boolean beaconAccuracyFilter) {
        mgr.setEnableBeaconAccuracyFilter(beaconAccuracyFilter);
    }

    public void setEnableFloorSwitchingFilters(boolean enableFloorSwitchingFilters) {
        mgr.setEnableFloorSwitchingFilters(enableFloorSwitchingFilters);
    }

    public void setEnableKalmanFilter(boolean kalmanFilter) {
        mgr.setEnableKalmanFilter(kalmanFilter);
    }

    public void setEnableLog(boolean enableLog) {
        mgr.setEnableLog(enableLog);
    }

    public void setEnableLowPassFilter(boolean lowPassFilter) {
        mgr.setEnableLowPassFilter(lowPassFilter);
    }

    public void setEnableMaxNumOfBeaconsDetection(boolean maxNumOfBeaconsDetection) {
        mgr.setEnableMaxNumOfBeaconsDetection(maxNumOfBeaconsDetection);
    }

    public void setEnableMovingAverage(boolean movingAverage) {
        mgr.setEnableMovingAverage(movingAverage);
    }

    public void setEnableWalkingDetection(boolean walkingDetection) {
        mgr.setEnableWalkingDetection(walkingDetection);
    }

    /**
     * Also saves the floors to the settings file as a comma list with a trailing comma, so [1, 3]
     * becomes "1,3," and an empty list stores "". commit writes synchronously, and the config
     * screen's listener does not apply this key back.
     */
    public void setFloorSwitchingFilters(final ArrayList<Integer> floorSwitchingFilters) {
        mgr.setFloorSwitchingFilters(floorSwitchingFilters);
        String value = "";
        for (Integer floor : floorSwitchingFilters) {
            value += floor.intValue()+",";
        }
        mContext.getSharedPreferences("PREF_PMP_LOCATION_SETTINGS", Context.MODE_PRIVATE).
                edit().putString(mContext.getString(R.string.Preference_Floor_Predict), value).commit();
    }

    public void setLowPassFilterFactor(float lowPassFilterFactor) {
        mgr.setLowPassFilterFactor(lowPassFilterFactor);
    }

    public void setMaxNumOfBeaconsDetection(int maxNumOfBeaconsDetection) {
        mgr.setMaxNumOfBeaconsDetection(maxNumOfBeaconsDetection);
    }

    public void setNumOfFloorBeaconDetection(int floorBeaconDetection) {
        mgr.setNumOfFloorBeaconDetection(floorBeaconDetection);
    }

    public void setNumOfMovingAverageSample(int movingAverageSample) {
        mgr.setNumOfMovingAverageSample(movingAverageSample);
    }

    /**
     * Forwarded on whatever thread the location manager calls from, unlike indoor location
     * updates.
     */
    @Override
    public void didCompassUpdated(double heading) {
        if (locationListener!=null)
            locationListener.didCompassUpdated(heading);
    }

    @Override
    public void didError(PMPLocationManagerError error) {
        if (locationListener!=null)
            locationListener.didError(error);
    }

    @Override
    public void didIndoorExitRegion() {
        if (locationListener!=null)
            locationListener.didIndoorExitRegion();
    }

    @Override
    public void didIndoorLocationUpdated(final PMPBeaconType beaconType, final PMPLocation location) {
        if (locationListener!=null) {
            // Ignore locations with a zero coordinate
            if (location.getX()==0 || location.getY()==0) {
                return;
            }
            // Posting moves delivery to the main thread, so the listener can update views
            // directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener may have been cleared since the update was posted.
                    if (locationListener!=null)
                        locationListener.didIndoorLocationUpdated(beaconType, location);
                }
            });
        }
    }

    @Override
    public void didIndoorTransmissionsUpdated(List<PMPBeacon> beacons) {
        if (locationListener!=null)
            locationListener.didIndoorTransmissionsUpdated(beacons);
    }

    @Override
    public void didOutdoorLocationsUpdated() {
        if (locationListener!=null)
            locationListener.didOutdoorLocationsUpdated();
    }

    /**
     * The enter event goes to pmpApp, not to the listener, with true when pmpApp reports the app
     * in the background.
     */
    @Override
    public void didProximityEnterRegion(int regionId, int floorId, double x,
            double y) {
        PMPBackgroundStatus bgStatus = getPmpApplication().getBgStatus();
        pmpApp.notifyProximityEnterRegionCallback(regionId, floorId, x, y, (bgStatus==PMPBackgroundStatus.Background));
    }

    /**
     * Exit events go straight to the SDK's proximity callback and are dropped when none is set, so
     * neither pmpApp nor the listener sees them.
     */
    @Override
    public void didProximityExitRegion(int regionId) {
        if (PMPMapSDK.getProximityCallback() != null) {
            PMPMapSDK.getProximityCallback().onProximityExitRegion(regionId);
        }
    }
    
    /**
     * Receives the relayed callbacks. It has no proximity methods because those events are routed
     * to pmpApp and the SDK callback instead.
     */
    public static interface LocationListener2 {
        public void didIndoorExitRegion();
        public void didOutdoorLocationsUpdated();
        public void didIndoorTransmissionsUpdated(List<PMPBeacon> beacons);
        public void didCompassUpdated(double heading);
        public void didError(PMPLocationManagerError error);
        public void didIndoorLocationUpdated(PMPBeaconType type, PMPLocation location);
    }

    public PMPApplication getPmpApplication() {
        return pmpApp;
    }


}
