package com.fensara.mapsdk.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapConfig;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.ViewAngleHelper;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.datamodel.Edge;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmap.ui.ErrorHeaderView;
import com.zenmeria.pmpmap.ui.ProximityView;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.app.view.ARNavigatingFooterView;
import com.fensara.mapsdk.app.view.FloorItemView;
import com.fensara.mapsdk.app.view.NavigatingFooterView;
import com.fensara.mapsdk.app.view.NavigatingHeaderView;
import com.fensara.mapsdk.app.view.NotificationView;
import com.fensara.mapsdk.app.view.RouteOverviewFooterView;
import com.fensara.mapsdk.app.view.RouteOverviewHeaderView;
import com.fensara.mapsdk.init.SdkInitializer;
import com.fensara.mapsdk.cms.CmsDataManager;
import com.fensara.mapsdk.cms.model.Areas;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.Result;
import com.fensara.mapsdk.cms.model.SaveUserFlightResponse;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.external.PMPNotification;
import com.fensara.mapsdk.location.PMPBeacon;
import com.fensara.mapsdk.location.PMPBeaconType;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.location.PMPLocationManager;
import com.fensara.mapsdk.location.PMPLocationManagerError;
import com.fensara.mapsdk.utils.PMPUtil;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class PMPMapFragment extends Fragment
        implements
        TextToSpeech.OnInitListener,
        Toolbar.OnMenuItemClickListener,
        PMPAugmentedRealityCallback,
        PMPIndoorLocationManager.LocationListener2,
        PMPMapControllerCallback,
        CoreEngineListener {

    /**
     * Caches the last permission result. Below M, once it is true it is never checked again.
     */
    private boolean cameraPermission;

    // key of layout to show
    private int viewMode = 0;

    // key to show header view to fit current navigation mode
    private int headerMode = 0;

    // toolbar
    private Toolbar toolbar;
    boolean arViewActive = false;

    // map
    FrameLayout mapFrame, mapContainer;
    private CocosFragment mapView;
    private ProximityView proximityView;
    private CocosFragment.Callback cocosCallback;

    // selected Poi
    private Pois selectedPoi;
    private boolean areaShown;
    private Pois fromPoi, toPoi;

    // map header view
    private RouteOverviewHeaderView routeOverviewHeader;
    private NavigatingHeaderView navigatingHeader;
    private ErrorHeaderView errorHeader;

    // map footes view
    private NavigatingFooterView navigatingFooter;
    private ARNavigatingFooterView arNavigatingFooter;
    private RouteOverviewFooterView routeOverviewFooter;
    private NotificationView notificationView;

    // Navigation Footer
    private ImageButton compassButton;
    private Button startButton;
    private ImageButton backButton;
    private ImageButton clearButton;
    private FloorItemView floorItemView;

    // Map Indicator
    private FloorSelection mapListAdapter;
    private ListView poiListView;
    private RelativeLayout bottomBar;

    // Broadcast Listener
    private BroadcastReceiver stateReceiver;

    private ImageView arHintImage;

    private RelativeLayout blockerLayout;
    private ImageView blockerIcon;
    private TextView blockerText;

    FragmentCallback callback;

    // navigation header button
    private ImageView arIcon;
    private ImageView arIcon2;

    /**
     * -1 means route overview with no focused step. Values of 0 and above index route steps.
     */
    private int currentStepIndex = 0;

    RelativeLayout blockerOverlayLayout;

    private boolean cameraFacingLocked;

    /**
     * Cleared on the first indoor fix that arrives while the map is ready. See
     * didIndoorLocationUpdated.
     */
    private boolean firstLocationPending = true;

    private boolean arCameraReady;
    private boolean characterActive;

    public interface FragmentCallback {
        void onPrimaryAction();
        void onSecondaryAction();
    }

    /**
     * This runs on the Timer's thread, not the UI thread.
     */
    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            cancelHideTimer();
        }
    }

    /**
     * The close listener touches views, so it is posted to the UI thread.
     */
    public class ViewModeTask extends TimerTask {
        @Override
        public void run() {
            runCloseListener();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initCocosFragment();
    }

    @Override
    public void onCameraFacedDown() {

        Log.d("Map Fragment", "Map - onCameraFacedDown : " + nativeShowingARScene());
        // AR is dismissed only in map mode 1 while both the flag and the native scene agree that
        // AR is showing.
        if (CoreEngine.getInstance().getMapMode() == 1 &&
                arViewActive && nativeShowingARScene()) {
            Log.d("Map Fragment", "Dismiss AR");

            arViewActive = false;

            stopAr();

            poiListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCameraFacedFront() {

        // While camera facing is locked, turning the phone upright never starts AR.
        if(cameraFacingLocked) {
            return;
        }

        Log.d("Map Fragment", "Map - onCameraFacedFront : " + nativeShowingARScene());
        // AR opens only in mode 1, when it is enabled in config, when it is not already showing
        // and while no blocker is visible.
        if (CoreEngine.getInstance().getMapMode() == 1 &&
                !arViewActive && !nativeShowingARScene() &&
                PMPMapConfig.getSharedConfig().getEnableARNavigation(getContext()) &&
                blockerLayout.getVisibility() != View.VISIBLE) {
            Log.d("Map Fragment", "Show AR");

            startArIfAvailable();

            poiListView.setVisibility(View.GONE);
            arViewActive = true;
        }
    }

    private void startAr() {
        setCameraVisibility(true);

        int step = CoreEngine.getInstance().getCurrentNavigationStep();

        boolean showDepartureGuide = false;
        boolean showArrivalGuide = false;
        boolean showTransferGuide = false;

        // Step 2 enables only the departure guide. Step 3 enables all three guides. Any other step
        // enables none.
        if (step == 2) {
            showDepartureGuide = true;
        } else if (step == 3) {
            showArrivalGuide = true;
            showDepartureGuide = true;
            showTransferGuide = true;
        }

        String mtelRecordId = "";
        String flightNo = "";
        String gateCode = "";
        String flightStatus = "";
        String departureTime = "";
        SaveUserFlightResponse flightResponse = CmsDataManager.getInstance().getUserFlightResponse();
        if (flightResponse != null && flightResponse.getResult() != null) {
            Result result = flightResponse.getResult();

            // Null or empty flight fields become "", so showAR always receives non-null strings.
            mtelRecordId = TextUtils.isEmpty(result.getMtelRecordId()) ? "" : result.getMtelRecordId();
            flightNo = TextUtils.isEmpty(result.getFlightNo()) ? "" : result.getFlightNo();
            gateCode = TextUtils.isEmpty(result.getGateCode()) ? "" : result.getGateCode();
            flightStatus = TextUtils.isEmpty(result.getFlightStatus()) ? "" : result.getFlightStatus();
            departureTime = TextUtils.isEmpty(result.getDepartureTime()) ? "" : result.getDepartureTime();
        }

        // The toolbar and AR footer heights are read here. If they have not been laid out yet they
        // read as 0.
        PMPMapController.getInstance().showAR(toolbar.getHeight(),
                arNavigatingFooter.getHeight(),
                ViewAngleHelper.getInstance(getContext()).getAngle(),
                showArrivalGuide, showDepartureGuide, showTransferGuide,
                mtelRecordId, flightNo, gateCode,
                flightStatus, departureTime);

        // hide views
        poiListView.setVisibility(View.INVISIBLE);
        navigatingHeader.setVisibility(View.GONE);
        navigatingFooter.setVisibility(View.GONE);
        arNavigatingFooter.setVisibility(View.VISIBLE);
        compassButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        arHintImage.setVisibility(View.GONE);

        // The screen stays on only while AR is shown. stopAr clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        updateBlockerView(step);
    }

    private void stopAr() {
        PMPMapController.getInstance().removeARCallback(this);

        // move map down
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ABOVE);
        mapContainer.setLayoutParams(layoutParams);

        PMPMapController.getInstance().replaceSceneWithMapScene();

        setCameraVisibility(false);
        navigatingHeader.setVisibility(View.VISIBLE);
        navigatingFooter.setVisibility(View.VISIBLE);
        arNavigatingFooter.setVisibility(View.GONE);

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void runCloseListener() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigatingHeader.getOnCloseClickedListener().run();
            }
        });
    }

    public void adjustToolbarHeight(int height) {
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();

        // The height is changed in place and adds up across calls. For example, 56 followed by a
        // call with 24 gives 80, and a second call with 24 gives 104.
        layoutParams.height += height;
    }

    public void changeMapIndicator(HashMap mapData, boolean force){

        if (mapListAdapter != null) {
            mapListAdapter.setMapData(mapData);
            mapListAdapter.notifyDataSetChanged();

            // With force, the list scrolls to the selected floor, or to the top when no floor is
            // selected.
            if (force) {
                int indx = 0;
                if (mapListAdapter.getSelectedItem() != null) {
                    indx = mapListAdapter.getPosition(mapListAdapter.getSelectedItem());
                    poiListView.setSelection(indx);
                } else {
                    poiListView.setSelection(0);
                }
            }
        }
    }

    public boolean checkCameraPermissionGranted() {
        boolean permissionGranted;
        // From M onwards, both camera and fine location must be granted. Below M, a cached true
        // value is returned as-is, and an initialised ARManager counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraPermission = PMPUtil.hasPermissions(getActivity().getApplication(), Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            permissionGranted = cameraPermission;
        } else {
            if (cameraPermission) {
                permissionGranted = true;
            } else {
                if (ARManager.isInit()) {
                    cameraPermission = true;
                } else {
                    cameraPermission = PMPUtil.hasPermissions(getActivity().getApplication(),
                            Manifest.permission.CAMERA);
                }
                permissionGranted = cameraPermission;
            }
        }

        return permissionGranted;
    }

    public void clear(){
        mapView.getSurfaceView().setVisibility(View.INVISIBLE);
        // Hiding the surface view before releasing its Surface leaves nothing visibly drawing to
        // it.
        mapView.getSurfaceView().getHolder().getSurface().release();
    }

    public void closeNavigating(){
        this.stopNavigation();
        this.showPOIGroupIfNeeded();
    }

    public void closeSelectLocation() {

        drawWalkingPath();
    }

    @Override
    public void didCompassUpdated(double heading) {
        ARManager.setHeading(heading);
    }

    @Override
    public void didError(PMPLocationManagerError pmpLocationManagerError) {
    }

    @Override
    public void didIndoorExitRegion() {
    }

    @Override
    public void didIndoorLocationUpdated(PMPBeaconType beaconType, PMPLocation location) {
        // Updates are ignored until the map scene exists, the surface is available and the
        // fragment is resumed.
        if (PMPMapController.getInstance().isMapSceneInitated() && mapView.getSurfaceView() != null && this.isResumed()) {

            // The share item is shown only once a location is known.
            // onCoreEngineDidLocationExitRegion hides it again.
            if (PMPMapSDK.getMapUISetting().isShowShareButton() && CoreEngine.getInstance().getLastLocation() != null) {
                MenuItem shareItem = toolbar.getMenu().findItem(R.id.menu_share);
                if (shareItem != null) shareItem.setVisible(true);
            }

            // Only the first fix after creation switches to mode 0, centres on the user and picks
            // their floor. Later fixes skip this because the flag is cleared.
            if (firstLocationPending) {
                CoreEngine.getInstance().setMapMode(0);
                this.locateMe();
                this.showAreaMessage(false);
                this.selectMapForLocation(location);
                firstLocationPending = false;
            } else {
                int mapMode = CoreEngine.getInstance().getMapMode();
                // In modes 1 and 2 the shown floor follows the user. Reselecting only on a change
                // avoids reloading the same floor on every fix.
                if (mapMode == 1 || mapMode == 2) {
                    int currentFloorId = -1;
                    if (mapListAdapter != null &&
                            mapListAdapter.getSelectedItem() != null) {
                        currentFloorId = (int) mapListAdapter.getSelectedItem().getId();
                    }
                    // A location name is treated as the floor id. It must parse as an integer, or
                    // this throws NumberFormatException.
                    int newFloorId = Integer.parseInt(location.getName());
                    if (currentFloorId != newFloorId) {
                        this.selectMapForLocation(location);
                    }
                }
            }

            arNavigatingFooter.setCurrentLoc(CoreEngine.getInstance().getCurrentAreaName() + " " + CoreEngine.getInstance().getCurrentMapName());

            if (CoreEngine.getInstance().getMapMode() == 1 &&
                    arCameraReady) {

                // characterActive makes changeCharacter fire only on entering or leaving a
                // restricted area, not on every location update.
                if (isInsideRestrictedArea(location)) {
                    if (!characterActive) {
                        ARManager.changeCharacter(1);
                    }
                    characterActive = true;
                } else {
                    if (characterActive) {
                        ARManager.changeCharacter(0);
                    }
                    characterActive = false;
                }
            }
        }
    }

    @Override
    public void didIndoorTransmissionsUpdated(List<PMPBeacon> list) {
        // During playback, recorded beacons are not overwritten by live transmissions.
        if (PMPLocationManager.getShared().isPlayback() == false) {
            PMPMapConfig.getSharedConfig().setBeacons(list);
        }
    }

    @Override
    public void didOutdoorLocationsUpdated() {
    }

    public void drawWalkingPath(){
        PathResult pathResult = CoreEngine.getInstance().getPathResult();

        boolean isFromPoiAgeRestricted = false;
        // The origin counts as age-restricted only when its external id ends in "G" or "P", and
        // only if no path has been computed yet or the last path reported an age-restricted
        // segment. If a path exists whose flag is 0, the origin is always treated as restricted.
        if (pathResult == null || pathResult.getHasAgeRestrictedPath() != 0) {
            if (this.fromPoi != null && (this.fromPoi.getExternalId().endsWith("G") || this.fromPoi.getExternalId().endsWith("P"))) {
                isFromPoiAgeRestricted = true;
            }
        } else {
            isFromPoiAgeRestricted = true;
        }

        boolean isToPoiAgeRestricted = false;
        if (this.toPoi != null && (this.toPoi.getExternalId().endsWith("G") || this.toPoi.getExternalId().endsWith("P"))) {
            isToPoiAgeRestricted = true;
        }
        // Routing goes ahead only when neither end is restricted or the header's age-restricted
        // switch is on. Otherwise the prompt is shown and no path search runs.
        if ((!isFromPoiAgeRestricted && !isToPoiAgeRestricted) || this.routeOverviewHeader.getAgeRestrictedModeSwitchState()) {

            PMPMapController.getInstance().setOverviewing(true);

            PMPMapController.getInstance().setFocusPOIIds(null);
            if (CoreEngine.getInstance().getLastLocation() != null || this.fromPoi != null) {

                int fromPOIID = this.fromPoi != null ? (int) this.fromPoi.getId() : -1;
                int toPOIID = this.toPoi != null ? (int) this.toPoi.getId() : -1;

                boolean foundPath = false;

                if (fromPOIID == -1) {
                    foundPath = CoreEngine.getInstance().searchPathToPoi(toPOIID);
                    backButton.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);

                } else {
                    // When the origin and the destination are the same POI, no search runs and
                    // foundPath stays false. That case then gets the same "path not found" dialog
                    // as a failed search.
                    if (fromPOIID != toPOIID) {
                        foundPath = CoreEngine.getInstance().searchPathFromPoiToPoi(fromPOIID, toPOIID);
                    }

                    backButton.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }

                if (toPOIID != -1) {
                    PMPMapController.getInstance().setSelectedPOIId(toPOIID);
                }

                if (foundPath) {

                    floorItemView.setVisibility(View.VISIBLE);
                    routeOverviewFooter.setVisibility(View.VISIBLE);
                    int duration = CoreEngine.getInstance().getNavigationTotalTime();
                    routeOverviewFooter.setDuration(duration);

                    int mapId = -1;
                    if (fromPOIID == -1) {
                        // The location name is used as the map id, so it must be a decimal integer
                        // string. Anything else throws NumberFormatException.
                        mapId = Integer.parseInt(CoreEngine.getInstance().getLastLocation().getName());
                    } else {
                        mapId = (int) this.fromPoi.getMapId();
                    }

                    if (mapListAdapter != null) {
                        for (Maps map : PMPDataManager.getInstance(getActivity()).getResponseData().getMaps()) {
                            if (map.getId() == mapId) {
                                setSelectedMap(map, true);
                                break;
                            }
                        }

                        // This assumes the adapter already has a selected floor. If mapId matched
                        // no map and nothing was selected before, getSelectedItem() is null here.
                        floorItemView.setTitle(mapListAdapter.getSelectedItem().getName());
                    }

                    floorItemView.setIndictorText(null);
                    floorItemView.setSelected(true);

                    int[] schedule = new int[1];
                    // selectedPoi must be non-null here. The one-element array is an out-parameter
                    // that the engine fills in.
                    CoreEngine.getInstance().parseScheduleByPoi((int) this.selectedPoi.getId(), schedule);

                    // Immigration takes precedence over security. Type 4 is used only when the
                    // route has a security check but no immigration check, and 1 is used when it
                    // has neither.
                    if (CoreEngine.getInstance().hasPathType(Edge.PathType.Immigration_Check)) {
                        notificationView.setNotificationType(2);
                    }else {
                        if (CoreEngine.getInstance().hasPathType(Edge.PathType.Security_Check)) {
                            notificationView.setNotificationType(4);
                        } else {
                            notificationView.setNotificationType(1);
                        }
                    }

                    // -1 means the whole route already fits on screen, so no step is focused. 0
                    // starts at the first step.
                    if (isRouteFitInView()) {
                        currentStepIndex = -1;
                    } else {
                        currentStepIndex = 0;
                    }

                    updateStepButtons();

                    if (CoreEngine.getInstance().getRouteStepIndicators().length > 2) {
                        routeOverviewFooter.setShowStep(true);
                    } else {
                        routeOverviewFooter.setShowStep(false);
                    }

                    // The same listener instance is added to two views, and each view detaches it
                    // from itself after its first layout. So showRouteStep can run up to twice. It
                    // waits until both the header and the footer have a non-zero height, because
                    // it needs their measured sizes.
                    View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            if (routeOverviewHeader.getHeight() != 0 && routeOverviewFooter.getHeight() != 0) {
                                showRouteStep();
                            }

                            v.removeOnLayoutChangeListener(this);
                        }
                    };

                    routeOverviewHeader.addOnLayoutChangeListener(onLayoutChangeListener);
                    floorItemView.addOnLayoutChangeListener(onLayoutChangeListener);
                    updateTabBarVisibility(false);
                    // Returning here keeps the route controls visible. The block below hides them,
                    // and only runs when no path was found or when there was neither a location
                    // nor an origin.
                    return;
                } else {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("")
                            .setMessage(getResources().getString(R.string.PMPMAP_ERROR_PATH_NOT_FOUND_TITLE));
                    builder.show();

                    if (toPOIID != -1) {
                        PMPMapController.getInstance().setSelectedPOIId(toPOIID);
                    }

                    PMPMapController.getInstance().setOverviewing(true);

                    //no path
                    //set from location to current location
                    this.fromPoi = null;
                    this.routeOverviewHeader.setFromLocationAlpha(0.5f);
                    this.routeOverviewHeader.setFromLocation(getResources().getString(R.string.PMPMAP_CHOOSE_START_POINT));
                }
            }
            clearButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            floorItemView.setVisibility(View.GONE);
            routeOverviewFooter.setVisibility(View.GONE);
        } else {
            this.showAgeRestrictedPrompt(isFromPoiAgeRestricted);
        }
    }

    public FragmentCallback getCallback() {
        return callback;
    }

    public CocosFragment.Callback getCocosFragmentCallback() {
        return cocosCallback;
    }

    public int getHeaderMode() {
        return headerMode;
    }

    public Pois getSelectedPOI(){
        return selectedPoi;
    }

    public int getViewMode() {
        return viewMode;
    }

    public boolean isShowArea(){
        return areaShown;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Map Fragment", "onActivityResult:" + "requestCode" + requestCode + " resultCode:" + resultCode);

        PMPMapConfig.getSharedConfig().applyNewConfig();
    }

    @Override
    public void onAreaChanged(Areas newArea) {
        showAreaMessage(false);
    }

    @Override
    public void onArrivalDestination() {
        if (blockerOverlayLayout.getVisibility() != View.GONE) {
            // The tag "3" marks the blocker as the bypass-destination message. Arrival hides the
            // blocker only when it carries that content.
            if (blockerLayout.getTag() != null && blockerLayout.getTag().equals("3")) {
                blockerLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAwayFromRoute() {

    }

    @Override
    public void onBypassDestination() {
        if (blockerOverlayLayout.getVisibility() != View.GONE) {
            blockerLayout.setVisibility(View.GONE);
            blockerIcon.setImageResource(R.drawable.icon_bypass);
            blockerText.setText(getString(R.string.PMPMAP_NAV_BYPASS_DEST));
            blockerLayout.setTag("3");
        } else {
            if (blockerLayout.getTag() != null && blockerLayout.getTag().equals("3")) {
                blockerLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClearSearchResult() {
    }

    @Override
    public void onCoreEngineDidLocationExitRegion() {
        showAreaMessage(true);

        if (PMPMapSDK.getMapUISetting().isShowShareButton()) {
            MenuItem shareItem = toolbar.getMenu().findItem(R.id.menu_share);
            if (shareItem != null) shareItem.setVisible(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsLogger.getInstance().logEvent("Main_Open_Map");

        // The SDK is initialised before anything below reads shared engine or config state.
        SdkInitializer.initialize(getActivity().getApplication());

        //***** Notification initialization

        //Notification callback
        IntentFilter s_intentFilter = new IntentFilter();
        s_intentFilter.addAction("BROADCAST_NOTIFICATION_ACTION");
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Map Fragment", "Notification!");

                // The extra must be a PMPNotification. If it is missing or null, nothing is
                // queued.
                PMPNotification notification = (PMPNotification) intent.getSerializableExtra("NOTIFICATION_KEY");
                if (notification != null) {
                    proximityView.enqueue(notification);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, s_intentFilter);

        //PathForeSeeingDistance config
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("PREF_PMP_LOCATION_SETTINGS",
                Context.MODE_PRIVATE);
        // If the preference was never stored, it falls back to 20.
        int pathForeSeeingDistance = sharedPreferences.getInt(getString(R.string.Preference_PathForeSeeingDistance), 20); //default: 20
        CoreEngine.getInstance().setPathForeSeeingDistance(pathForeSeeingDistance);
    }

}
