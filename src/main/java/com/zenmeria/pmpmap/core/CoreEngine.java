/*
 * Coordinates indoor positioning with the routing engine: it takes location fixes, keeps the
 * latest position and area, and relays routing-engine events to registered listeners on the main
 * thread. GPS fixes enter through updateGpsLocation and beacon fixes through
 * didIndoorLocationUpdated. Two flags, flipped back by timer tasks, decide which source wins at a
 * given moment. Accepted fixes go through dispatchIndoorLocation, which updates the engine,
 * records lastLocation, notifies listeners, detects area changes and calls the SDK's update
 * callback. The engine reports back through the CoreEngineListener methods implemented here, and
 * each one reposts to every listener through mainHandler. The private native* methods forward
 * one-to-one to RoutingEngine, sometimes converting types.
 */
package com.zenmeria.pmpmap.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.LocationServiceHelper;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.datamodel.PathMessage;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmap.datamodel.SPLocation;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Areas;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Promotions;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.location.CrowdSourceManager;
import com.fensara.mapsdk.location.PMPApplication;
import com.fensara.mapsdk.location.PMPBeacon;
import com.fensara.mapsdk.location.PMPBeaconType;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.location.PMPLocationManagerError;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Acts both as the indoor location manager's listener and as the engine's own listener, because
 * the constructor hands this instance to RoutingEngine.initial.
 */
public class CoreEngine implements PMPIndoorLocationManager.LocationListener2, CoreEngineListener {

    private static final String TAG = "CoreEngine";

    /**
     * Created on the first getInstance call. Creating it registers it with the location manager
     * and initializes the routing engine.
     */
    private static CoreEngine sharedInstance = null;
    /**
     * Assigned by its field initializer before the constructor body runs, so nativeInitial can use
     * it from the constructor.
     */
    private final RoutingEngine engine = RoutingEngine.getShared();
    /**
     * addListener keeps it free of duplicates by equals. It is iterated inside main-thread
     * runnables and also directly on the caller's thread in updateCompass.
     */
    private List<CoreEngineListener> listeners = new ArrayList();

    private SensorManager sensorManager;
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    /**
     * Written only by updateCompass; didCompassUpdated forwards headings without storing them
     * here.
     */
    private float compassHeading = 0;
    /**
     * Set by each dispatched fix and cleared on region exit when GPS positioning is off. Its name
     * supplies the map id string for later GPS fixes.
     */
    private PMPLocation lastLocation = null;
    /**
     * Replaced only when the engine's area id for a new fix matches an area in the response data.
     * With no match, the previous area stays.
     */
    private Areas currentArea = null;
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private float[] orientation = new float[3];
    /**
     * True for 5 seconds after the latest accurate GPS fix. While it is true, beacon fixes are
     * discarded.
     */
    private boolean gpsLocked = false;
    /**
     * Starts true so GPS fixes can pass before any beacon fix arrives. Each accepted beacon fix
     * clears it until BleTimeoutTask sets it again.
     */
    private boolean allowBleUpdate = true;
    /**
     * One Timer thread runs both timeout tasks, so both flags are also written from that thread.
     */
    private Timer timer = new Timer();
    private GpsFixTimeoutTask gpsTimeoutTask;
    private BleTimeoutTask bleTimeoutTask;

    /**
     * Ends the GPS lock. Each accurate fix cancels the pending task and schedules a new one, so
     * the lock lasts 5 seconds after the most recent accurate fix, not the first.
     */
    public class GpsFixTimeoutTask extends TimerTask {
        @Override
        public void run() {
            gpsLocked = false;
        }
    }
    /**
     * Reopens the window in which GPS fixes are dispatched even when they are not accurate enough
     * to lock.
     */
    public class BleTimeoutTask extends TimerTask {
        @Override
        public void run() {
            allowBleUpdate = true;
        }
    }
    /**
     * A scheduled TimerTask cannot be scheduled again, so callers cancel the old instance here and
     * create a fresh one each time.
     */
    private void cancelGpsTimeout() {
        if (gpsTimeoutTask != null) {
            gpsTimeoutTask.cancel();
            gpsTimeoutTask = null;
        }
    }
    private void cancelBleTimeout() {
        if (bleTimeoutTask != null) {
            bleTimeoutTask.cancel();
            bleTimeoutTask = null;
        }
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
        }
    };

    /**
     * Order matters: the location listener is registered first and the engine is initialized last,
     * and that last call can trigger onEngineInitialDone.
     */
    private CoreEngine() {
        PMPIndoorLocationManager.getSharedPMPManager(null).setLocationListener(this);
        sensorManager = (SensorManager)PMPApplication.getApplication().getSystemService(Context.SENSOR_SERVICE);
        setSensorManager(sensorManager);
        nativeInitial();
    }

    /**
     * Every call after the first returns the same object.
     */
    public static CoreEngine getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CoreEngine();
        }
        return sharedInstance;
    }
    public String parseScheduleByPoi(int poiId, int[] pass){
        return nativeParseScheduleByPOIID(poiId, pass);
    }
    private void setSensorManager(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    /**
     * Comma-separated uid values of the beacons used for trilateration in the latest transmissions
     * update. It is empty when none were used.
     */
    public String beaconIds;

    /**
     * Example with a threshold of 10: accuracy 8 locks GPS for 5 seconds. Accuracy 15 does not
     * lock, and is dispatched only if an earlier lock is still active or no beacon fix arrived
     * within the configured timeout.
     */
    public void updateGpsLocation(double latitude, double longitude, float accuracy) {
        if (accuracy < PMPMapSDK.getConfiguration().getGpsAccuracyThreshold()) {
            gpsLocked = true;
            cancelGpsTimeout();
            gpsTimeoutTask = new GpsFixTimeoutTask();
            // 5 * 1000 ms, so the lock expires 5 seconds after this fix.
            timer.schedule(gpsTimeoutTask, 5 * 1000);
        }

        if (gpsLocked || allowBleUpdate) {
            ResponseData responseData = PMPServerManager.getShared().getServerResponse();
            ArrayList<Maps> maps = responseData.getMaps();
            // Without at least one map in the server response, the fix is dropped and the
            // inside-region flag is left unchanged.
            if (maps != null && maps.size() > 0) {
                setInsideRegion(true);
                // Altitude is fixed at 0. The name reuses the last fix's name; otherwise it is the
                // first map's id truncated to int and turned into a string, for example an id of 7
                // gives "7".
                PMPLocation location = new PMPLocation(latitude, longitude, 0,
                        (lastLocation != null) ? lastLocation.getName() : (int)maps.get(0).getId() + "");
                // GPS fixes are tagged as Positioning and take the same dispatch path as beacon
                // fixes.
                dispatchIndoorLocation(PMPBeaconType.Positioning, location);
            }
        }
    }

    public void setDestinationThreshold(float threshold) {
        nativeSetDestinationThreshold(threshold);
    }

    public void setBypassDestinationThreshold(float threshold) {
        nativeSetBypassDestinationThreshold(threshold);
    }

    public void setMapMode(int mapMode) {
        nativeSetMapMode(mapMode);
    }

    public int getMapMode() {
        return nativeGetMapMode();
    }

    public void setSharedLocation(int beaconType, int x, int y) {
        nativeSetSharedLocation(beaconType, x, y);
    }



    /**
     * The location name is parsed with Integer.parseInt as the area id, so a non-numeric name
     * throws NumberFormatException. With a map view activity present, the update is queued on its
     * GL thread and may run after this method returns.
     */
    public void updateNativeLocation(final int beaconType, final PMPLocation location) {
        // The native engine must be updated on the GL thread while the map view is running
        if (CocosFragment.getCocosActivity() != null) {
            CocosFragment.getCocosActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnIndoorLocationUpdate(beaconType, location.getX(),
                            location.getY(), location.getZ(),
                            Integer.parseInt(location.getName()));

                }
            });
        }
        else {
            nativeOnIndoorLocationUpdate(beaconType, location.getX(),
                    location.getY(), location.getZ(),
                    Integer.parseInt(location.getName()));
        }
    }

    /**
     * Ignores null and any listener equal to one already registered. The search with
     * CollectionUtils.find is linear in the list size.
     */
    public void addListener(final CoreEngineListener listener) {
        if (listener != null) {
            CoreEngineListener l = (CoreEngineListener) CollectionUtils.find(listeners, new Predicate() {
                public boolean isSameListener(CoreEngineListener l) {
                    return listener.equals(l);
                }

                @Override
                public boolean evaluate(Object object) {
                    return isSameListener((CoreEngineListener) object);
                }
            });
            if (l == null) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes the registered element that equals the argument. Null or an absent listener leaves
     * the list unchanged.
     */
    public void removeListener(final CoreEngineListener listener) {
        if (listener != null) {
            CoreEngineListener l = (CoreEngineListener) CollectionUtils.find(listeners, new Predicate() {
                public boolean isSameListener(CoreEngineListener l) {
                    return listener.equals(l);
                }

                @Override
                public boolean evaluate(Object object) {
                    return isSameListener((CoreEngineListener) object);
                }
            });
            if (l != null) {
                listeners.remove(l);
            }
        }
    }

    public void setCompassEnable(boolean isEnable) {
        nativeSetCompassEnable(isEnable);
    }

    public boolean isCompassEnable() {
        return nativeIsCompassEnable();
    }

    public boolean searchPathFromPoiToPoi(int startPOIId, int endPOIId) {
        return nativeSearchPathFromPOIToPOI(startPOIId, endPOIId);
    }

    /**
     * Forwards to the engine's searchPathFromLocation, so the route starts from the engine's
     * current location, and skipOverlay is passed as its avoid flag.
     */
    public boolean searchPathByPoi(int poiId, boolean skipOverlay) {
        return nativeSearchPathByPOI(poiId, skipOverlay);
    }
    /**
     * Always passes true for skipOverlay.
     */
    public boolean searchPathToPoi(int poiId) {
        return searchPathByPoi(poiId, true);
    }

    public VertexByDuration[] filterVertexByDuration(int pathObjectIndex, float time) {
        return nativeFilterVertexByDuration(pathObjectIndex, time);
    }
    public int getAreaIdByCoordinate(int x, int y) {
        return nativeGetAreaIDByCoordinate(x, y);
    }

    public void clearSearchResult() {
        nativeClearSearchResult();
    }

    public void setRerouteThreshold(float value) {
        nativeSetRerouteThreshold(value);
    }

    public void setDebug(boolean isDebug) {
        nativeSetDebug(isDebug);
    }

    public boolean checkResultPathType(int type) {
        return nativeCheckResultPathType(type);
    }

    /**
     * Casts whatever the engine returns, so a non-null result of another type throws
     * ClassCastException. Null passes through as null.
     */
    public PathMessage getPathMessage(int index) {
        Object obj = nativeGetPathMessage(index);
        if (obj != null) {
            return (PathMessage) obj;
        } else {
            return null;
        }
    }

    /**
     * Unlike didCompassUpdated, this stores the heading and notifies listeners synchronously on
     * the calling thread, before the engine sees the heading.
     */
    public void updateCompass(float heading) {
        compassHeading = heading;
        for (CoreEngineListener listener : listeners) {
            listener.didCompassUpdated(heading);
        }
        nativeOnCompassUpdate(heading);
    }

    public void setIsDisability(boolean isDisability) {
        nativeSetIsDisability(isDisability);
    }

    /**
     * Steps run in order: engine update, recording lastLocation, posting the listener
     * notification, area-change detection, then the SDK callback. Only the listener notifications
     * are deferred to the main thread; the SDK callback runs on the calling thread.
     */
    private void dispatchIndoorLocation(final PMPBeaconType beaconType, final PMPLocation location) {
        CoreEngine.getInstance().updateNativeLocation(beaconType.getValue(), location);
        lastLocation = location;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.didIndoorLocationUpdated(beaconType, location);
                }
            }
        });
        // Coordinates are truncated before the lookup, for example (12.7, 40.2) becomes (12, 40).
        final int areaId = getAreaIdByCoordinate((int)location.getX(), (int)location.getY());
        ResponseData responseData = PMPDataManager.getInstance(null).getResponseData();
        if (responseData != null && responseData.getAreas() != null) {
            // The area list is scanned only when the area id differs from the current one. The
            // loop does not stop at the first match, so each matching area posts its own
            // notification. The posted runnable reads currentArea when it runs, not when it is
            // posted.
            if (currentArea == null || areaId != (int)currentArea.getId()) {
                for (Areas area : responseData.getAreas()) {
                    if (area.getId() == areaId) {
                        currentArea = area;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (CoreEngineListener listener : listeners) {
                                    listener.onAreaChanged(currentArea);
                                }
                            }
                        });
                    }
                }
            }
        }
        // Remaining time and distance are truncated to int, and the location name is parsed as the
        // area id again.
        if (PMPMapSDK.getIndoorLocationUpdateCallback() != null) {
            PMPMapSDK.getIndoorLocationUpdateCallback().onIndoorLocationUpdate(
                    (int)location.getX(), (int)location.getY(), Integer.parseInt(location.getName()),
                    (int)getNavigationTimeRemaining(), (int)getNavigationDistanceRemaining());
        }
    }

    /**
     * The engine gets the heading immediately on the calling thread, while listeners get it later
     * on the main thread.
     */
    @Override
    public void didCompassUpdated(final double heading) {
        nativeOnCompassUpdate((float)heading);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.didCompassUpdated(heading);
                }
            }
        });
    }

    @Override
    public void didError(final PMPLocationManagerError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.didError(error);
                }
            }
        });
    }

    /**
     * Acts only when GPS positioning is disabled; otherwise the exit is ignored and lastLocation
     * is kept. The engine receives a zero position whose name "0" parses to area id 0.
     */
    @Override
    public void didIndoorExitRegion() {
        if (!PMPMapSDK.getConfiguration().isShouldEnableGPSPositioning()) {
            lastLocation = null;
            PMPLocation location = new PMPLocation(0,0 ,0 ,"0");
            CoreEngine.getInstance().updateNativeLocation(PMPBeaconType.Positioning.getValue(), location);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CoreEngineListener listener : listeners) {
                        listener.didIndoorExitRegion();
                    }
                }
            });
        }
    }

    /**
     * Each accepted beacon fix restarts the beacon timeout. For example, with a 10-second timeout,
     * GPS fixes that are not accurate enough stay blocked until 10 seconds after the latest beacon
     * fix. Simulated fixes also take this path.
     */
    @Override
    public void didIndoorLocationUpdated(final PMPBeaconType beaconType, final PMPLocation location) {
        // Discard BLE location if GPS location is good enough
        if (!gpsLocked) {
            allowBleUpdate = false;
            cancelBleTimeout();
            bleTimeoutTask = new BleTimeoutTask();
            timer.schedule(bleTimeoutTask, PMPMapSDK.getConfiguration().getBleToGpsTimeoutInSec() * 1000);
            dispatchIndoorLocation(beaconType, location);
        }
    }

    @Override
    public void didIndoorTransmissionsUpdated(final List<PMPBeacon> beacons) {
        Log.d(TAG, "didIndoorTransmissionsUpdated:" + beacons.size());
        // Inside the region only when location services are enabled and at least one beacon was
        // seen.
        CoreEngine.getInstance().setInsideRegion(LocationServiceHelper.isLocationServiceEnabled(PMPApplication.getApplication()) && beacons.size() != 0);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.didIndoorTransmissionsUpdated(beacons);
                }
            }
        });
        // Re-arms the exit timer on every update, so the exit handling runs only after 30 seconds
        // with no transmissions update.
        mainHandler.removeCallbacks(exitRegionRunnable);
        mainHandler.postDelayed(exitRegionRunnable, 30 * 1000);

        // Beacons not used for trilateration are skipped. For example, two used beacons with uid
        // values 101 and 205 give "101,205", and each used beacon's major value is also reported
        // to CrowdSourceManager.
        String beaconUids = "";
        for (PMPBeacon b : beacons) {
            if (b.getUsingForTrilateration()) {
                if (beaconUids.length() > 0) {
                    beaconUids += ",";
                }
                beaconUids += b.checkCacheAndReturnUidIntValue();
                CrowdSourceManager.getShared().addWayfindingMajor(b.getMajorUidValue());
            }
        }
        beaconIds = beaconUids;
    }

    @Override
    public void didOutdoorLocationsUpdated() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.didOutdoorLocationsUpdated();
                }
            }
        });
    }

    /**
     * Although declared after the constructor, it is assigned before the constructor body runs, as
     * all instance field initializers are. Runnables posted here run on the main thread in posting
     * order.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The int value is widened to float in nativeSetPathForeSeeingDistance.
     */
    public void setPathForeSeeingDistance(int value) {
        nativeSetPathForeSeeingDistance(value);
    }

    public void setIsAgeRestrict(boolean value) {
        nativeSetIsAgeRestrict(value);
    }

    public boolean isRecenterModeEnable() {
        return nativeIsRecenterModeEnable();
    }

    public float getNavigationTotalTime() {
        return nativeGetNavigationTotalTime();
    }

    public void setDirectionPredictionMode(int value) {
        nativeSetDirectionPredictionMode(value);
    }

    public void setInsideRegion(boolean value) {
        nativeSetInsideRegion(value);
    }

    public float getNavigationTotalDistance() {
        return nativeGetNavigationTotalDistance();
    }

    public void setBlueDotMode(int value) {
        nativeSetBlueDotMode(value);
    }

    /**
     * Fetches the whole indicator array from the engine and returns its length.
     */
    public int getRouteStepIndicatorsSize() {
        return nativeGetRouteStepIndictorsSize();
    }

    public float getNavigationTimeRemaining() {
        return nativeGetNavigationTimeRemaining();
    }

    public float getNavigationDistanceRemaining() {
        return nativeGetNavigationDistanceRemaining();
    }

    public PMPLocation getLastLocation() {
        return lastLocation;
    }

    public float getDestinationThreshold() {
        return nativeGetDestinationThreshold();
    }

    public float getBypassDestinationThreshold() {
        return nativeGetBypassDestinationThreshold();
    }

    public float getRerouteThreshold() {
        return nativeGetRerouteThreshold();
    }

    /**
     * Returns only the first element of the engine's list, or null when the engine returns null or
     * an empty list.
     */
    @SuppressWarnings("unchecked")
    public PathResult getPathResult() {
        Object object = nativeGetPathResult();
        if (object != null) {
            ArrayList<PathResult> list = (ArrayList<PathResult>)object;
            if (list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * The engine's area callbacks are not relayed from here; listeners get onAreaChanged from
     * dispatchIndoorLocation instead.
     */
    @Override
    public void onAreaChanged(Areas area) {

    }

    /**
     * Like the relays after it, this runs listeners on the main looper whatever thread the engine
     * calls from. The final parameters let the runnable capture the arguments.
     */
    @Override
    public void onArrivalDestination() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onArrivalDestination();
                }
            }
        });
    }

    @Override
    public void onBypassDestination() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onBypassDestination();
                }
            }
        });
    }

    @Override
    public void onCameraFacedDown() {
        Log.d(TAG, "onCameraFacedDown");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onCameraFacedDown();
                }
            }
        });
    }

    @Override
    public void onCameraFacedFront() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onCameraFacedFront();
                }
            }
        });
    }

    @Override
    public void onClearSearchResult() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onClearSearchResult();
                }
            }
        });
    }

    @Override
    public void onCoreEngineDidLocationExitRegion() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onCoreEngineDidLocationExitRegion();
                }
            }
        });
    }

    /**
     * Registers with the location manager again before notifying listeners. If a simulation is
     * pending, its scheduled run is removed and it starts at once; after that, it reschedules
     * itself every 3 seconds.
     */
    @Override
    public void onEngineInitialDone() {
        Log.d(TAG, "onEngineInitialDone");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PMPIndoorLocationManager.getSharedPMPManager(null).setLocationListener(CoreEngine.this);
                synchronized (CoreEngine.this) {
                    for (CoreEngineListener listener : listeners) {
                        listener.onEngineInitialDone();
                    }

                    if (simulationPending) {
                        simulationHandler.removeCallbacks(simulationRunnable);
                        simulationRunnable.run();
                    }
                }
            }
        });
    }

    @Override
    public void onEntryLiftDetected(final double latitude, final double longitude) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onEntryLiftDetected(latitude, longitude);
                }
            }
        });
    }

    @Override
    public void onEntryShuttleBusDetected(final double latitude, final double longitude) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onEntryShuttleBusDetected(latitude, longitude);
                }
            }
        });
    }

    @Override
    public void onInZone(final Promotions promotions, final boolean inZone) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onInZone(promotions, inZone);
                }
            }
        });
    }

    @Override
    public void onMapModeChanged(final int mapMode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onMapModeChanged(mapMode);
                }
            }
        });
    }

    @Override
    public void onPathTypeChecked(final int pathType, final String instruction, final String iconName) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onPathTypeChecked(pathType, instruction, iconName);
                }
            }
        });
    }

    @Override
    public void onReroute() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onReroute();
                }
            }
        });
    }

    @Override
    public void onResetBypassDest() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onResetBypassDest();
                }
            }
        });
    }

    @Override
    public void onShopNearByPromoMessage(final int shopId, final int promotionId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    // Listeners take the promotion first, then the shop
                    listener.onShopNearByPromoMessage(promotionId, shopId);
                }
            }
        });
    }

    /**
     * All six values reach the listeners unchanged and in the same order.
     */
    @Override
    public void onStepStepMessageUpdate(final int navigationStep, final String stepMessage, final String poiMessage, final String iconName, final float remainingTime, final float remainingDistance) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CoreEngineListener listener : listeners) {
                    listener.onStepStepMessageUpdate(navigationStep, stepMessage, poiMessage, iconName, remainingTime, remainingDistance);
                }
            }
        });
    }

    public Areas getCurrentArea() {
        return currentArea;
    }


    public RouteStepIndicator[] getRouteStepIndicators() {
        return nativeGetRouteStepIndicators();
    }

    public boolean isDisability() {
        return nativeIsDisability();
    }

    public boolean isAgeRestrict() {
        return nativeIsAgeRestrict();
    }

    public int getCurrentNavigationStep() {
        return nativeGetCurrentNavigationStep();
    }

    public boolean isInitialized() {
        return nativeIsInitialized();
    }

    public String getCurrentAreaName() {
        return nativeGetCurrentAreaName();
    }

    public String getCurrentMapName() {
        return nativeGetCurrentMapName();
    }
    public SPLocation getBlueDotLocation(int mapId, int x, int y) {
        return nativeGetBlueDotLocation(mapId, x, y);
    }

    /**
     * Maps the engine's float array to a result built from its first two elements, or returns null
     * when the engine returns null.
     */
    public PMPMapSDK.PathCalculationResult calculateDistanceNodeToNode(int startNodeIndex, int releaseNodeIndex) {
        return nativeCalculateDistanceFromNodeToNode(startNodeIndex, releaseNodeIndex);
    }
    public String parseSchedulePromotionId(int PromotionId, int[] pass){
        return nativeParseScheduleByPromotionID(PromotionId, pass);
    }
    public float getCompassHeading() {
        return compassHeading;
    }
    /**
     * Passing this makes the engine's events arrive at the CoreEngineListener overrides in this
     * class.
     */
    private void nativeInitial() {
        engine.initial(this);
    }
    private void nativeSetMapMode(int mode) {
        engine.setMapMode(mode);
    }

    private void nativeSetRerouteThreshold(float value) {
        engine.setRerouteThreshold(value);
    }

    private float nativeGetDestinationThreshold() {
        return engine.getDestinationThreshold();
    }

    private float nativeGetBypassDestinationThreshold() {
        return engine.getBypassDestinationThreshold();
    }

    private float nativeGetRerouteThreshold() {
        return engine.getRerouteThreshold();
    }

    private void nativeSetDestinationThreshold(float value) {
        engine.setDestinationThreshold(value);
    }

    private void nativeSetBypassDestinationThreshold(float value) {
        engine.setBypassDestinationThreshold(value);
    }

    private void nativeSetPathForeSeeingDistance(float value) {
        engine.setPathForeSeeingDistance(value);
    }

    private void nativeSetSharedLocation(int beaconType, int x, int y) {
        engine.setSharedLocation(beaconType, x, y);
    }

    private void nativeSetDebug(boolean isDebug) {
        engine.setDebug(isDebug);
    }

    private void nativeSetCompassEnable(boolean isEnable) {
        engine.setCompassEnable(isEnable);
    }

    private void nativeSetIsDisability(boolean isDisability) {
        engine.setIsDisability(isDisability);
    }

    private void nativeOnCompassUpdate(float compassHeading) {
        engine.onCompassUpdate(compassHeading);
    }

    /**
     * The beacon type and z are dropped, and x and y are narrowed to float before reaching the
     * engine.
     */
    private void nativeOnIndoorLocationUpdate(int beaconType, double x, double y, double z, int areaId) {
        engine.onLocationUpdate((float) x, (float) y, areaId);
    }

    private boolean nativeIsDisability() {
        return engine.isDisability();
    }

    private void nativeSetIsAgeRestrict(boolean isAgeRestrict) {
        engine.setIsAgeRestrict(isAgeRestrict);
    }

    private boolean nativeIsRecenterModeEnable() {
        return engine.isRecenterModeEnable();
    }

    private void nativeSetBlueDotMode(int mode) {
        engine.setBlueDotMode(mode);
    }

    private float nativeGetNavigationTotalTime() {
        return engine.getNavigationTotalTime();
    }

    private void nativeSetDirectionPredictionMode(int mode) {
        engine.setDirectionPredictionMode(mode);
    }

    private void nativeSetInsideRegion(boolean isInside) {
        engine.setInsideRegion(isInside);
    }

    private float nativeGetNavigationTotalDistance() {
        return engine.getNavigationTotalDistance();
    }

    private int nativeGetRouteStepIndictorsSize() {
        return engine.getRouteStepIndicators().length;
    }

    private float nativeGetNavigationTimeRemaining() {
        return engine.getNavigationTimeRemaining();
    }

    private float nativeGetNavigationDistanceRemaining() {
        return engine.getNavigationDistanceRemaining();
    }

    private boolean nativeSearchPathFromPOIToPOI(int startPOIId, int endPOIId) {
        return engine.searchPathFromPoiToPoi(startPOIId, endPOIId);
    }

    private int nativeGetAreaIDByCoordinate(int x, int y) {
        return engine.getAreaIdByCoordinate(x, y);
    }

    private void nativeClearSearchResult() {
        engine.clearSearchResult();
    }

    private RouteStepIndicator[] nativeGetRouteStepIndicators() {
        return engine.getRouteStepIndicators();
    }

    private boolean nativeIsAgeRestrict() {
        return engine.isAgeRestrict();
    }

    private boolean nativeIsCompassEnable() {
        return engine.isCompassEnable();
    }

    /**
     * The avoid flag receives the skipOverlay value from searchPathByPoi.
     */
    private boolean nativeSearchPathByPOI(int poiId, boolean isAvoidPath) {
        return engine.searchPathFromLocation(poiId, isAvoidPath);
    }

    private boolean nativeCheckResultPathType(int type) {
        return engine.checkResultPathType(type);
    }

    private Object nativeGetPathResult() {
        return engine.getPathResults();
    }

    private int nativeGetCurrentNavigationStep() {
        return engine.getCurrentNavigationStep();
    }

    private boolean nativeIsInitialized() {
        return engine.isInitialized();
    }

    private String nativeGetCurrentAreaName() {
        return engine.getCurrentAreaName();
    }

    private String nativeGetCurrentMapName() {
        return engine.getCurrentMapName();
    }

    private Object nativeGetPathMessage(int index) {
        return engine.getPathMessage(index);
    }

    /**
     * setRecenterModeEnable discards the boolean result.
     */
    private boolean nativeSetRecenterModeEnable(boolean isEnable) {
        return engine.setRecenterModeEnable(isEnable);
    }

    private SPLocation nativeGetBlueDotLocation(int mapId, int x, int y) {
        return engine.getBlueDotLocation(mapId, x, y);
    }

    private int nativeGetMapMode() {
        return engine.getMapMode();
    }

    /**
     * An array shorter than two elements would throw ArrayIndexOutOfBoundsException here.
     */
    private PMPMapSDK.PathCalculationResult nativeCalculateDistanceFromNodeToNode(int startNodeIndex, int releaseNodeIndex) {
        float[] r = engine.calculateDistanceFromNodeToNode(startNodeIndex, releaseNodeIndex);
        return r != null ? new PMPMapSDK.PathCalculationResult(r[0], r[1]) : null;
    }

    private VertexByDuration[] nativeFilterVertexByDuration(int pathObjectIndex, float time) {
        return engine.filterVertexByDuration(pathObjectIndex, time);
    }
    private String nativeParseScheduleByPOIID(int poiId, int[] pass) {
        return engine.parseScheduleByPoi(poiId, pass);
    }
    private String nativeParseScheduleByPromotionID(int PromotionId, int[]pass) {
        return engine.parseScheduleByPromotionId(PromotionId, pass);
    }
    // Simulated location playback

    private PMPLocation simulatedLocations[] = {
            new PMPLocation(3368, 3643, 0, "49"),
    };
    /**
     * Incremented before use and wrapped at the array length. With one element: 0 becomes 1, which
     * equals the length, so it resets to 0 and element 0 is always replayed.
     */
    private int simulatedIndex = 0;

    /**
     * The no-argument Handler uses the looper of the thread that constructs CoreEngine, and it
     * throws if that thread has no looper.
     */
    private Handler simulationHandler = new Handler();
    /**
     * Each run marks the device as inside the region, advances cyclically through the simulated
     * fixes and feeds one through didIndoorLocationUpdated. That fix is dropped while GPS is
     * locked. The runnable then reposts itself 3 seconds later, so playback continues until its
     * callbacks are removed.
     */
    private Runnable simulationRunnable = new Runnable() {
        @Override
        public void run() {
            setInsideRegion(true);
            simulatedIndex++;
            if (simulatedIndex >= simulatedLocations.length) {
                simulatedIndex = 0;
            }
            didIndoorLocationUpdated(PMPBeaconType.Positioning, simulatedLocations[simulatedIndex]);
            simulationHandler.postDelayed(this, 3 * 1000);
        }
    };
    /**
     * When true, onEngineInitialDone starts playback immediately.
     */
    private boolean simulationPending = false;

    public void setRecenterModeEnable(boolean isEnable) {
        nativeSetRecenterModeEnable(isEnable);
    }

    /**
     * Runs on the main thread 30 seconds after the last transmissions update. The engine is first
     * told it is outside the region. The exit-region notification is then posted even when
     * didIndoorExitRegion returned early because GPS positioning is enabled.
     */
    private Runnable exitRegionRunnable = new Runnable() {
        @Override
        public void run() {
            setInsideRegion(false);
            didIndoorExitRegion();
            onCoreEngineDidLocationExitRegion();
        }
    };
}
