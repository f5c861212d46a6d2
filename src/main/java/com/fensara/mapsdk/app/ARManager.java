/*
 * Holds AR way-finding state in static fields shared by the caller's thread, a background update
 * thread and the sensor callback. Many of the lifecycle, input and scene methods have empty bodies
 * or return false or null. The working path starts with init, which stores the context.
 * startARWayFinding then registers one listener for the accelerometer and the magnetometer and
 * starts a loop that calls updateAR. The listener smooths both readings, derives pitch, sets
 * isLevelMode and tells the ArViewShowHideCallback whether the AR view should show.
 * stopARWayFinding and stopSensorUpdates undo the two halves separately.
 */
package com.fensara.mapsdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.sands.Category;
import com.fensara.mapsdk.cms.model.sands.Poi;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

class ARManager {

    /**
     * Weight kept by the previous smoothed value in the sensor low-pass filters; each new reading
     * contributes 1 - 0.97 = 0.03 of the result.
     */
    private static final float alpha = 0.97f;
    /**
     * Weight given to each new reading when smoothing az; e.g. az = -0.5 and a reading of -1 give
     * 0.975 * -0.5 + 0.025 * -1 = -0.5125.
     */
    private static final float azFilteringFactor = 0.025f;
    private static String  TAG = "ARManager";
    private static List<Poi> poisData;
    private static int diffCount;
    /**
     * Created when the class is loaded; the no-argument Handler constructor binds to that thread's
     * Looper and throws if the thread has none.
     */
    private static Handler handler = new Handler();
    private static boolean isCharacterSelectScene = true;

    private static int navigationStep = -1;
    private static String stepMessage = "";

    private static boolean isARReady = false;
    private static boolean isLevelMode = false;
    private static boolean pigNavStartPlayed = false;
    private static boolean isUp;
    private static boolean isWayMessageHide;

    /**
     * Smoothed gravity and magnetic field vectors fed to SensorManager.getRotationMatrix; both
     * start at zero, so no orientation comes out until readings have built them up.
     */
    private static float[] mGData = new float[3];
    private static float[] mMData = new float[3];

    private static boolean isRunning;
    /**
     * Written under the class lock by init but read without it by the sensor callback; volatile
     * makes the write visible there.
     */
    private static volatile boolean isInit;
    private static boolean isShouldUpdateAR;

    private static Context context;

    private static boolean isPause;
    private static boolean isPlayCameraMode = true;
    private static int poiType;
    private static double arPoiCatId = -1;
    private static boolean isIngoreNavDirectionMode;

    private static Context baseContext;

    private static Category selectedPoiCat;

    private static boolean isSensorRunning;

    private static boolean isARShow=false;

    private static Pois selectedDestinationPOI;
    private static double heading;

    private static int arMode;
    private static PMPDataManager dataMgr;
    private static String noDataStr;

    private static UnityCallback unityCallback;
    private static ArWayFindingCallback arWayFindingCallback;
    private static ArViewShowHideCallback arViewShowHideCallback;
    private static Thread arThread;
    private static double lastCompassData = 1000;
    /**
     * Per-key JSON cache that reset() empties.
     */
    private static HashMap<String, JSONObject> poiPinCache = new HashMap<String, JSONObject>();
    private static SensorManager sensorManager;
    /**
     * The value 2 marks the az filter as unseeded; startARWayFinding and stopSensorUpdates put it
     * back so the next accelerometer event sets az directly instead of blending with an old value.
     */
    private static float az = 2;

    public static synchronized boolean isInit() {
        return isInit;
    }

    public static boolean isSensorRunning() {
        return  isSensorRunning;
    }

    public static void release(){
    }
    public synchronized static void destroyARView() {
    }


    public static double getARPoiCatId() {
        return arPoiCatId;
    }

    public static void setIsARReady(boolean isARReady) {
        ARManager.isARReady = isARReady;
    }

    public static void setIngoreNavDirectionMode(boolean ingoreNavDirectionMode) {
        isIngoreNavDirectionMode = ingoreNavDirectionMode;
    }

    public static SurfaceView getSurfaceView(){
        return null;
    }

    private static float radiansToDegrees(double radians) {
        return (float) (radians * 57.29578018188476562500000000000);
    }

    private static float degreesToRadians(double degrees) {
        return (float) (degrees * 0.0174532923847436898324890940816);
    }
    public static void onStart() {
    }
    public static boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
    public static void onConfigurationChanged(Configuration newConfig) {

    }
    public static void onWindowFocusChanged(boolean hasFocus) {

    }

    public static void onStop() {

    }

    public static boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    public static boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    public static void updateSunnyPigStyle(String message) {

    }
    public static boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }

    public static void pauseCamera(){

    }
    public static void playCamera() {

    }
    public static void changeCharacter( final int styleType) {

    }
    public static void loadPathFindingScene(){

    }

    public static void loadPigViewScene(){

    }

    public static void loadEmptyScene() {
    }


    public static void unitySendMessage(String message) { }
    public static void onResume() {}
    public static void onPause() {
        // The pause is recorded before the init check, so it is remembered even if init has not
        // run yet.
        isPause = true;
        if (!isInit) return;
        Log.i(TAG, "pause unity");
    }


    public static void setHeading(double heading) {
        ARManager.heading = heading;
    }

    public static boolean isLevelMode() {
        return isLevelMode;
    }

    public static void setARPoiCatId(double poiCatId) {
        arPoiCatId = poiCatId;
    }

    public static interface ArWayFindingCallback {

    }

    public static interface ArViewShowHideCallback {
        void onArViewVisibilityChanged(boolean isShow);
    }

    public static interface UnityCallback {

    }

    /**
     * Must run before startARWayFinding, startSensorUpdates or stopSensorUpdates, which all fetch
     * SensorManager from the stored context; setting isInit also lets sensor events through.
     */
    public static synchronized void init(final Activity context) {
        ARManager.context = context;
        isInit = true;
    }


    public static void requestScreenshot(){

    }

    public static void registerCallback(String object, UnityCallback unityCallback) {

    }

    /**
     * One listener serves both sensors, so each event is dispatched by sensor type and then
     * recomputes orientation from the latest values of both smoothed vectors.
     */
    private static SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events that arrive before init are dropped without touching the filters.
            if (!isInit) return;
            // Locks this listener object, not the ARManager class lock taken by the static
            // synchronized methods.
            synchronized (this) {

                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Low-pass filtered z axis of gravity; updates stop while the device faces up
                    float gravityZ = -(event.values[2] / 9.82f);

                    // The first reading after a reset seeds az directly.
                    if(az == 2) {
                        az = gravityZ;
                    } else {
                        az = (1-azFilteringFactor)*az + azFilteringFactor * gravityZ;
                    }
                    // When smoothed az is above -0.1, meaning the z reading divided by 9.82 is
                    // below 0.1, the event ends here: gravity is not updated and no orientation is
                    // computed for it.
                    if(az > -0.1) {
                        return;
                    }

                    // The x component of gravity is pinned at -0.02 rather than filtered, so only
                    // y and z follow the device.
                    if(mGData[0] != -0.02f) {
                        mGData[0] = -0.02f;
                    }
                    // Exponential smoothing, new = 0.97 * old + 0.03 * reading; e.g. old 0 and
                    // reading 9.8 give 0.294.
                    mGData[1] = alpha * mGData[1]
                            + (1 - alpha) * event.values[1];
                    mGData[2] = alpha * mGData[2]
                            + (1 - alpha) * event.values[2];
                }
                else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    // This local alpha shadows the field with the same 0.97, so magnetometer
                    // smoothing matches gravity smoothing.
                    float alpha = 0.97f;
                    mMData[0] = alpha * mMData[0]
                            + (1 - alpha)
                            * event.values[0];
                    mMData[1] = alpha * mMData[1]
                            + (1 - alpha) * event.values[1];
                    mMData[2] = alpha * mMData[2]
                            + (1 - alpha) * event.values[2];
                }
                // getRotationMatrix returns false when the two vectors are degenerate, for example
                // still zero, and then neither isLevelMode nor the callback changes.
                float R[] = new float[9];
                boolean success = SensorManager.getRotationMatrix(R, null, mGData,
                        mMData);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);

                    // pitch in radians
                    isLevelMode = orientation[1] > -0.69f;
                    // Fires on every successful computation, not only when isLevelMode flips; the
                    // view is asked to show while pitch is at or below -0.69.
                    if(arViewShowHideCallback != null) {
                        arViewShowHideCallback.onArViewVisibilityChanged(!isLevelMode);
                    }
                }
            }
        }

    };

    public static synchronized void initARView(final ViewGroup viewGroup) {

    }

    // Returns 0 for straight, 1 for left, 2 for right, -1 otherwise
    public static int getPathArrowType(int index, Context context) {
        // Only navigation status 1 from the engine yields an arrow; any other status returns -1
        // before a path message is read.
        CoreEngine engine = CoreEngine.getInstance();
        int navigationStatus = engine.getCurrentNavigationStep();
        int arrowType = -1;
        if (navigationStatus != 1) {
            return -1;
        }
        String stepMsg = engine.getPathMessage(index).getStepMsg();
        // Matches the step text against localized strings, so a match depends on the context
        // resolving the same text as the message; unmatched text keeps -1.
        if (stepMsg.equals(context.getString(R.string.PMPMAP_NAV_STEP_MSG_STRAIGHT))) {
            arrowType = 0;
        } else if (stepMsg.equals(context.getString(R.string.PMPMAP_NAV_STEP_MSG_TURN_LEFT))) {
            arrowType = 1;
        } else if (stepMsg.equals(context.getString(R.string.PMPMAP_NAV_STEP_MSG_TURN_RIGHT))) {
            arrowType = 2;
        }
        return arrowType;
    }

    /**
     * Orders by distanceValue with larger distances first, so 5.0 against 3.0 gives -1. Equal
     * values give 1. If either object lacks a numeric distanceValue, the failure is logged and 0
     * is returned.
     */
    private static Comparator<JSONObject> poiDistanceComparator = new Comparator() {

        private int compareDistanceValues(JSONObject obj1, JSONObject obj2) {
            double distance1;
            double distance2;
            try {
                distance1 = obj1.getDouble("distanceValue");
                distance2 = obj2.getDouble("distanceValue");
            } catch (Exception e) {
                Log.e(TAG, "compare failed", e);
                return 0;
            }

            return distance1 > distance2 ? -1 : 1;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDistanceValues((JSONObject)lhs, (JSONObject)rhs);
        }
    };

    public static void setNavigationStep(int step) {
        ARManager.navigationStep = step;
    }

    public static void setStepMessage(String stepMessage) {
        ARManager.stepMessage = stepMessage;
    }

    /**
     * Clears the POI selection and the running flag and empties poiPinCache. isShouldUpdateAR is
     * left as it is, so an update thread already running keeps looping, and isInit stays set.
     */
    public static void reset() {
        Log.i(TAG, "reset AR status");
        poiType = 0;
        arPoiCatId = -1;
        poisData = null;
        selectedPoiCat = null;
        isRunning = false;
        isPlayCameraMode = true;
        loadPigViewScene();
        poiPinCache.clear();
    }
    public static synchronized void startARWayFinding() {
        // This guard keeps a second call from starting another update thread; reset() and
        // stopARWayFinding clear it.
        if(isRunning) {
            return;
        }
        Log.i(TAG, "start AR way finding");

        isShouldUpdateAR = true;

        isWayMessageHide = false;
        isPlayCameraMode = true;
        // Reseeds the az filter so the first accelerometer reading after start is used as is.
        az = 2;
        lastCompassData = 1000;
        startSensorUpdates();

        isRunning = true;
        // Calls updateAR about six times a second, one call per 166 ms sleep, while
        // isShouldUpdateAR holds; an interrupt during the sleep throws, is caught and ends the
        // thread.
        arThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isShouldUpdateAR) {
                        updateAR();
                        Thread.sleep(166);
                    }
                }catch (Exception e){
                    Log.i(TAG, "AR thread stop!");
                }

            }
        });
        arThread.start();
    }


    public static void startSensorUpdates(){
              Log.i(TAG, "start sensor update");
            isSensorRunning = true;
            // The SensorManager is fetched from the context again on each call, and the same
            // listener is registered for both sensors at SENSOR_DELAY_NORMAL.
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),   SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static void updateAR() {
    }

    /**
     * Clears both flags and interrupts the thread so it leaves its sleep at once instead of
     * finishing the 166 ms wait. The sensor listener stays registered until stopSensorUpdates
     * removes it.
     */
    public static synchronized void stopARWayFinding() {
        Log.i(TAG, "stop AR way finding");
        isRunning = false;
        isShouldUpdateAR= false;

        if(arThread != null) {
            arThread.interrupt();
            arThread = null;
        }
    }

    public static void stopSensorUpdates(){
        Log.i(TAG, "stop sensor update");
        // az goes back to the unseeded value 2 so the next start seeds it afresh.
        az = 2;
        isSensorRunning = false;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Passing only the listener removes it from both the accelerometer and the magnetometer.
        sensorManager.unregisterListener(sensorEventListener);
    }

    public static boolean isARReady() {
        return isARReady;
    }

    public static boolean isCharacterSelectScene() {
        return isCharacterSelectScene;
    }

    public static void setARWayFindingCallback(ArWayFindingCallback arWayFindingCallback) {
        ARManager.arWayFindingCallback = arWayFindingCallback;
    }

    public static void setARViewShowHideCallback(ArViewShowHideCallback arViewShowHideCallback) {
        ARManager.arViewShowHideCallback = arViewShowHideCallback;
    }

    public static void setSelectedDestinationPOI(Pois selectedDestinationPOI) {
        ARManager.selectedDestinationPOI = selectedDestinationPOI;
    }
}
