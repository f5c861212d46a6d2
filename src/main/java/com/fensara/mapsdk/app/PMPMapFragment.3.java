package com.fensara.mapsdk.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenmeria.pmpmap.Coord;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.ViewAngleHelper;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.LocationServiceHelper;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.core.RouteStepIndicator;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmap.ui.ErrorHeaderView;
import com.zenmeria.pmpmap.ui.ProximityView;
import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.app.view.ARNavigatingFooterView;
import com.fensara.mapsdk.app.view.FloorItemView;
import com.fensara.mapsdk.app.view.NavigatingFooterView;
import com.fensara.mapsdk.app.view.NavigatingHeaderView;
import com.fensara.mapsdk.app.view.NotificationView;
import com.fensara.mapsdk.app.view.RouteOverviewFooterView;
import com.fensara.mapsdk.app.view.RouteOverviewHeaderView;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.MapImage;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.sands.Poi;
import com.fensara.mapsdk.cms.model.sands.Tags;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.utils.PMPUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class PMPMapFragment extends Fragment implements TextToSpeech.OnInitListener, Toolbar.OnMenuItemClickListener, PMPAugmentedRealityCallback
        , PMPIndoorLocationManager.LocationListener2, PMPMapControllerCallback, CoreEngineListener {

    private RouteOverviewHeaderView routeOverviewHeader;
    private NavigatingHeaderView navigatingHeader;
    private ErrorHeaderView errorHeader;
    private NotificationView notificationView;


    /**
     * Child views.
     */
    private CocosFragment mapView;
    private ProximityView proximityView;
    private ImageButton backButton;
    private ImageButton compassButton;
    private ListView poiListView;
    private FloorItemView floorItemView;
    private Toolbar toolbar;
    private Button startButton;
    private ImageButton clearButton;
    private RouteOverviewFooterView routeOverviewFooter;
    private NavigatingFooterView navigatingFooter;
    private ARNavigatingFooterView arNavigatingFooter;
    private ImageButton chooseStartButton;
    private RelativeLayout compassHintLayout;
    private ImageView arHintImage;
    private View luggageHintView;
    private ImageView arIcon2;
    private ARFragment arFragment;
    /**
     * Adapters and listeners.
     */
    private FloorSelection mapListAdapter;
    private CocosFragment.CocosCallback cocosCallback;
    private BroadcastReceiver stateReceiver;
    /**
     * Current & selected PMPObjects
     */
    private Pois selectedPoi;
    private Pois fromPoi;
    private Pois toPoi;

    /**
     * Instance variables.
     */
    private int viewMode = 0;
    private boolean inStartPointMode = false;
    private boolean arCameraReady;
    boolean arViewActive = false;
    private boolean isFloorChanged;
    /**
     * Set when navigation starts toward a gate.
     */
    private AtomicBoolean arViewPending;
    private boolean arAnalyticsLogged;
    private int currentStepIndex = 0;

    public static SharedPreferences mySharedPreferences;

    private native void nativeSetLangId(int langId, String langCode);

    private native void nativeSetGLFrameSize(float density, int width, int height);

    private native boolean nativeShowingARScene();

    private static boolean isFirstLaunch = true;


    public interface FragmentCallback
    {
        public void onPrimaryAction();

        public void onSecondaryAction();
    }

    public class ViewModeTask extends TimerTask {
        @Override
        public void run() {
            runCloseListener();
        }
    }

    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            cancelHideTimer();
        }
    }
    /**
     * Shows the luggage hint at most once per whole day, and only when the route has an
     * age-restricted path or the destination's external id ends in "G" or "P". Does nothing when
     * there is no path result.
     */
    private void showLuggageHint(){
        PathResult result = CoreEngine.getInstance().getPathResult();
        if(null != result){

            boolean needShow = false;
            if(result.getHasAgeRestrictedPath()>0) {
                needShow = true;
            }else {
                if (null != toPoi) {
                    if(toPoi.getExternalId().endsWith("G")
                            || toPoi.getExternalId().endsWith("P")){
                        needShow = true;
                    }
                }
            }

            long lastShowTime = PMPUtil.getSharedPreferences(getActivity()).getLong("LUGGAGE_SHOW_TIME", -1);
            long currentTime = System.currentTimeMillis();
            int diff = -1;
            // The -1 default means the hint has never been shown, so this counts as a full day
            // having passed.
            if (lastShowTime == -1) {                          //first time show
                diff = 1;
            } else {
                long diffTime = currentTime - lastShowTime;
                diffTime = diffTime / 1000;
                // Whole days since the hint was last shown, truncated by integer division:
                // 129,600,000 ms is 129,600 s, which gives 1 day, while 23 hours gives 0 and keeps
                // the hint hidden.
                diffTime = diffTime / (60 * 60 * 24);
                diff = (int) diffTime;
            }

            if (needShow && diff >= 1) {
                // The timestamp is saved before the view is shown, so the one-day throttle holds
                // even if showing fails.
                PMPUtil.getSharedPreferences(getActivity()).edit().putLong("LUGGAGE_SHOW_TIME", System.currentTimeMillis()).commit();
                luggageHintView.setVisibility(View.VISIBLE);
            }
        }
    }
    private void searchLuggageStorage(){
        List<Pois> pois = new ArrayList<>();
        ArrayList<Tags> tagsList = PMPMapSDK.getTagList();
        ArrayList<Tags> luggageStorages = new ArrayList<>();
        for(Tags tags : tagsList){
            // Case-insensitive substring match, so any tag whose name contains "luggage storage"
            // qualifies.
            if(tags.getName().toLowerCase().indexOf("luggage storage".toLowerCase())!=-1){
                luggageStorages.add(tags);
            }
        }
        // The labeled continue adds each POI at most once, even when several of its tags match.
        nextPoi: for(Poi poi : PMPServerManager.getShared().getSandsResponseData().getPoi()){
            for(int id : poi.getTagsId()){
                for(Tags tags : luggageStorages){
                    // Tag ids pass through double and are truncated to int, so an id of 12.0
                    // matches 12.
                    if((int)Double.valueOf(tags.getId()).doubleValue()==id &&
                            tags.getName().toLowerCase().indexOf("luggage storage".toLowerCase())!=-1){
                        pois.add(findMatchingPois(poi));
                        continue nextPoi;
                    }
                }
            }
        }
        // With no matching POIs, nothing is shown. The four flags are true only when more than one
        // POI matched.
        if(!pois.isEmpty()){
            showPOIListOnMap(pois, "",
                    pois.size() > 1, pois.size() > 1, pois.size() > 1, pois.size() > 1);
        }
    }


    /**
     * Does nothing unless both a current location and a selected POI exist. The steps after the
     * findPathTo block run whether or not a path was found.
     */
    private void startNavigation() {
        if (CoreEngine.getInstance().getCurrentLocation() != null && selectedPoi != null) {
            notificationView.setNotificationType(1);
            navigatingFooter.setPOIName(PMPUtil.getLocalizedString(selectedPoi.getName()));
            arNavigatingFooter.setPOIName(PMPUtil.getLocalizedString(selectedPoi.getName()));

            if (CoreEngine.getInstance().findPathTo(((int) selectedPoi.getId()))) {
                // Origin location has path to target location
                PMPMapController.getInstance().setEnablePathOverview(false);
                // The step message is reset to step 0 before the engine switches to mode 1.
                onStepStepMessageUpdate(0, null, null, null, 0, 0);
                CoreEngine.getInstance().setMode(1);
                Coord mapCoord = PMPMapController.getInstance().getMapCoord();
                mapCoord.scale = (float) PMPDataManager.getInstance(null).getResponseData().getMapDefaultZoom();
                PMPMapController.getInstance().setMapCoord(mapCoord);
                // routing mode
                setViewMode(5);
                // The location name must parse as an integer floor id, or parseInt throws. If no
                // map has that id, the selected floor stays unchanged.
                int floorId = Integer.parseInt(CoreEngine.getInstance().getCurrentLocation().getName());
                for (Maps map : PMPDataManager.getInstance(getActivity()).getResponseData().getMaps()) {
                    if (map.getId() == floorId) {
                        setSelectedMap(map, true);
                        break;
                    }
                }
                updateTabBarVisibility(false);
            }

            PMPMapController.getInstance().setOverviewing(false);

            Integer match = CollectionUtils.find(PMPDataManager.getInstance(getActivity()).getResponseData().getGateIds(), new Predicate<Integer>() {
                @Override
                public boolean evaluate(Integer object) {
                    return object.intValue() == toPoi.getId();
                }
            });
            // AR is marked pending only when the destination id is one of the gate ids.
            arViewPending.set(match != null);
            changeMapIndicator(new HashMap<>(), false);

            // isFirstLaunch is static, so the compass hint appears once per process, not once per
            // fragment. The high Z keeps it above sibling views.
            if (isFirstLaunch) {
                compassHintLayout.setVisibility(View.VISIBLE);
                compassHintLayout.bringToFront();
                compassHintLayout.setZ(10000);
                isFirstLaunch = false;
            }
            logRouteEvent("Navigate_Start");

        }
    }

    private void stopNavigation() {

        // Analytics
        if (viewMode == 5) {
            logAnalyticsEvent("Navigate_Close");
        }

        setShowSelectionHeader(false);
        inStartPointMode = false;
        fromPoi = null;
        toPoi = null;
        arViewActive = false;
        arAnalyticsLogged = false;
        isFloorChanged = false;
        if(null != compassHintLayout) {
            compassHintLayout.setVisibility(View.GONE);
        }
        setSelectedPOI(null);
        PMPMapController.getInstance().setFocusPOIIds(null);
        changeMapIndicator(new HashMap<>(), false);

        setViewMode(0);
        CoreEngine.getInstance().setMode(0);
        PMPMapController.getInstance().setOverviewing(false);
        toggleInteractionBlocker(16, null, null);

        PMPMapController.getInstance().setEnablePathOverview(false);

        updateTabBarVisibility(true);

        // The path is cleared on the GL thread through mapView rather than on the calling thread.
        mapView.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                CoreEngine.getInstance().clearPath();
            }
        });

        cancelResumeTimer();

        // arCameraReady is read when the delayed task runs, 200 ms from now, not at this point.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (arCameraReady) {
                    showMapView();
                }
            }
        }, 200);

        if (arFragment != null) {
            arFragment.reset();
        }
        arIcon2.setVisibility(View.INVISIBLE);


        if (mapView != null && mapView.getGLView().getVisibility() != View.VISIBLE) {
            mapView.getGLView().setVisibility(View.VISIBLE);
        }
        FragmentManager fManager = getFragmentManager();
        // The AR fragment is removed only if it is still attached under the "AR" tag. The empty
        // scene is loaded first. commitAllowingStateLoss avoids an exception when state has
        // already been saved.
        if(arFragment !=null){
            Fragment ar = fManager.findFragmentByTag("AR");
            if (ar != null) {
                ARManager.loadEmptyScene();
                FragmentTransaction fragmentTransaction = fManager.beginTransaction();
                fragmentTransaction.remove(arFragment);
                fragmentTransaction.commitAllowingStateLoss();
                arFragment = null;
            }
        }
        if (ARManager.isInit()) {
            SurfaceView v = ARManager.getSurfaceView();
            if (v != null)
                v.setVisibility(View.VISIBLE);
        }
    }


    /**
     * selectedPoi must be non-null. The analytics event is logged even when no detail callback is
     * registered.
     */
    private void openPoiDetail() {
        if (PMPMapSDK.getPmpSandsOpenDetailViewCallback() != null) {
            PMPMapSDK.getPmpSandsOpenDetailViewCallback().onClicked(this, selectedPoi.getExternalId());
        }
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("selected_poi_id", selectedPoi.getExternalId());
        AnalyticsLogger.getInstance().logEvent("Search_View_Poi", eventMap);
    }

    private void updateStepButtons() {
        RouteStepIndicator[] indicators = CoreEngine.getInstance().getRouteStepIndicators();
        // step -1 is the whole-route overview, only offered when the route fits on screen
        int minStepIndex = isRouteFitInView() ? -1 : 0;
        // Step i spans indicators i and i+1, so the last step is length - 2. With 5 indicators the
        // steps are 0 to 3, plus -1 when the whole route fits.
        int maxStepIndex = indicators.length - 2;
        if (currentStepIndex == maxStepIndex) {
            routeOverviewFooter.setEnableNextButton(false);
        } else if (currentStepIndex == minStepIndex) {
            routeOverviewFooter.setEnableNextButton(true);
            routeOverviewFooter.setEnablePreviousButton(false);
            return;
        } else {
            routeOverviewFooter.setEnableNextButton(true);
        }
        routeOverviewFooter.setEnablePreviousButton(true);
    }

    /**
     * Step -1 frames the whole route with path overview on. Any other step frames just its two
     * indicators.
     */
    private void showRouteStep() {
        RouteStepIndicator[] indicators = CoreEngine.getInstance().getRouteStepIndicators();
        if (currentStepIndex == -1) {
            PMPMapController.getInstance().setEnablePathOverview(true);
            fitRouteIndicators(0, indicators.length - 1);
        } else {
            PMPMapController.getInstance().setEnablePathOverview(false);
            fitRouteIndicators(currentStepIndex, currentStepIndex + 1);
        }
    }

    /**
     * Needs a current location and loaded response data. Mode 0 jumps to the user's floor and
     * switches to mode 2. Mode 2 toggles follow mode. Other modes only recenter and reset the
     * zoom.
     */
    private void locateMe() {
        if (CoreEngine.getInstance().getCurrentLocation() != null) {
            Maps m = null;
            if (PMPDataManager.getInstance(null).getResponseData() == null) {
                return;
            }
            // The location name must parse as an integer floor id.
            int floorId = Integer.parseInt(CoreEngine.getInstance().getCurrentLocation().getName());
            CoreEngine.getInstance().focusOnLocation((int) CoreEngine.getInstance().getCurrentLocation().getX(),
                    (int) CoreEngine.getInstance().getCurrentLocation().getY(), floorId);
            int lastFloorId = 0;

            int mx = 0;
            int my = 0;

            if (mapListAdapter != null) {
                lastFloorId = (int) mapListAdapter.getSelectedMap().getId();
                mx = PMPMapController.getInstance().getScreenCenterX();
                my = PMPMapController.getInstance().getScreenCenterY();
            }
            Coord mapCoord = PMPMapController.getInstance().getMapCoord();
            mapCoord.scale = (float) PMPDataManager.getInstance(null).getResponseData().getMapDefaultZoom();
            PMPMapController.getInstance().setMapCoord(mapCoord);
            int mode = CoreEngine.getInstance().getMode();
            if (mode == 0) {
                int floor = Integer.parseInt(CoreEngine.getInstance().getCurrentLocation().getName());
                for (Maps map : PMPDataManager.getInstance(null).getResponseData().getMaps()) {
                    if ((int) map.getId() == floor) {
                        m = map;
                        break;
                    }
                }
                if (mapListAdapter != null && mapListAdapter.getSelectedMap().getId() != floor) {
                    setSelectedMap(m, true);
                }
                CoreEngine.getInstance().setMode(2);
                Map<String, Object> placement = new HashMap<>();
                placement.put("from_floor_id", lastFloorId + "");
                placement.put("to_floor_id", mapListAdapter != null ? (int) mapListAdapter.getSelectedMap().getId() + "" : "0");
                placement.put("from_x", mx);
                placement.put("from_y", my);
                placement.put("to_x", PMPMapController.getInstance().getScreenCenterX()+"");
                placement.put("to_y", PMPMapController.getInstance().getScreenCenterY()+"");
                // Locating during view modes 2 and 5 is logged as a navigation event. Any other
                // mode is logged as a main-screen event.
                if (viewMode == 2 || viewMode == 5) {
                    AnalyticsLogger.getInstance().logEvent("Navigate_Locate_Me", placement);
                } else {
                    AnalyticsLogger.getInstance().logEvent("Main_Locate_Me", placement);
                }
            } else if ((mode == 2)) {
                if (CoreEngine.getInstance().isFollowMode()) {
                    CoreEngine.getInstance().setFollowMode(false);
                } else {
                    CoreEngine.getInstance().setFollowMode(true);
                }
                // Mode 2 is set again after follow mode is toggled.
                CoreEngine.getInstance().setMode(2);
            }
        }
    }

    /**
     * Only the first and last indicators form the bounding box; intermediate steps are not
     * included. Needs at least one indicator and a non-null mapListAdapter.
     */
    private boolean isRouteFitInView() {
        RouteStepIndicator[] indicators = CoreEngine.getInstance().getRouteStepIndicators();
        RouteStepIndicator startIndicator = indicators[0];
        RouteStepIndicator endIndicator = indicators[indicators.length - 1];

        float minX = startIndicator.getX();
        float maxX = startIndicator.getX();
        float minY = startIndicator.getY();
        float maxY = startIndicator.getY();

        minX = Math.min(minX, Float.MAX_VALUE);
        minY = Math.min(minY, Float.MAX_VALUE);
        maxX = Math.max(maxX, Float.MIN_VALUE);
        maxY = Math.max(maxY, Float.MIN_VALUE);

        minX = Math.min(minX, endIndicator.getX());
        minY = Math.min(minY, endIndicator.getY());
        maxX = Math.max(maxX, endIndicator.getX());
        maxY = Math.max(maxY, endIndicator.getY());
        RectF rect = new RectF(minX, minY, maxX, maxY);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        RectF padding = new RectF();
        padding.left = 20.0F;
        padding.right = 20.0F;
        // View heights are pixels and are divided by density to match the other padding values.
        // With a 168 px header, no notification or error header, and density 2.0: (168 + 56) / 2 +
        // 20 = 132.
        padding.top = (routeOverviewHeader.getHeight() + notificationView.getHeight() +
                errorHeader.getHeight() + 56) / metrics.density + 20.0F;
        padding.bottom = (routeOverviewFooter.getHeight() + 24) / metrics.density + 20.0F;

        float scale = PMPMapController.getInstance().scaleForBounds(rect, padding);
        Maps floor = mapListAdapter.getSelectedMap();
        // The smallest image threshold on the floor caps the zoom. A floor with no images leaves
        // this at Float.MAX_VALUE, so any route counts as fitting.
        float zoomThrottle = Float.MAX_VALUE;

        if (floor.getImages() != null) {
            for (MapImage image : floor.getImages()) {
                if (zoomThrottle > image.getThreshold()) {
                    zoomThrottle = image.getThreshold();
                }
            }
        }
        return (scale <= zoomThrottle);
    }

    /**
     * Lazily opens the shared "data" preferences on first use, and the instance is then reused by
     * every fragment. Returns "fail" only when no application is set. apply() writes
     * asynchronously, so "success" does not mean the value is on disk yet.
     */
    public static String setUserDefaultString(String key, byte[] bytes) {
        String succ = "fail";
        if (PMPMapSDK.getApplication() != null) {
            if (mySharedPreferences == null)
                mySharedPreferences = PMPMapSDK.getApplication().getSharedPreferences(
                        "data", Context.MODE_PRIVATE);

            // The bytes are decoded as UTF-8, and malformed sequences become replacement
            // characters.
            String values = (new String(bytes, Charset.forName("UTF-8")));
            mySharedPreferences.edit().putString(key, values).apply();

            succ = "success";
        }
        return succ;
    }


    /**
     * Shows the area message only when Bluetooth is on, location services are enabled, and no
     * location has been found yet.
     */
    private void checkBluetoothState() {
        boolean enabled = false;
        BluetoothAdapter mBluetoothAdapter = null;
        // BluetoothManager exists only from API 18, so older devices fall back to the default
        // adapter.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter != null) {

            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                enabled = true;
            }
        }
        boolean gpsLocationEnable = LocationServiceHelper.isLocationEnabled(getContext());
        if (enabled && gpsLocationEnable) {

            if (CoreEngine.getInstance().getCurrentLocation() == null) {
                showAreaMessage(true);
            }

        }
    }


    /**
     * Creates and attaches the camera frame only once. blockerOverlayLayout must already be set.
     */
    private void initCameraView() {
        if (mapFrame == null) {
            mapFrame = new FrameLayout(getContext());
            mapFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            ViewAngleHelper.getCameraHelper(getContext()).attachCameraView(getContext(), mapFrame);
            blockerOverlayLayout.addView(mapFrame);
        }
    }
    FrameLayout mapContainer;

    FrameLayout mapFrame;

    RelativeLayout blockerOverlayLayout;

    private void startArIfAvailable() {
        if (checkCamera()) {
            startAr();
        }
    }

    /**
     * Returns true only when the device has a camera and permission is granted. Without
     * permission, this fragment is registered as the camera callback and false is returned.
     */
    private boolean checkCamera() {
        boolean hasCamera = ViewAngleHelper.hasCameraHardware(getContext());
        if (hasCamera) {
            boolean hasPermission = ViewAngleHelper.hasCameraPermission(getContext());

            if (hasPermission) {
                initCameraView();
                return true;
            } else {
                ViewAngleHelper.getCameraHelper(getContext());
                ViewAngleHelper.setCameraCallback(this);
            }
        } else {
            Log.e("Map Fragment", "no camera in this device");
            return false;
        }

        return false;
    }
}
