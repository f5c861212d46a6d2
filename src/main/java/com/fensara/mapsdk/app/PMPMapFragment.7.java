package com.fensara.mapsdk.app;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.cocos.CocosCallback;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.ui.ProximityKind;
import com.zenmeria.pmpmap.ui.ProximityView;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.app.view.ARNavigatingFooterView;
import com.fensara.mapsdk.app.view.NavigatingFooterView;
import com.fensara.mapsdk.app.view.NavigatingHeaderView;
import com.fensara.mapsdk.app.view.POISelectionFooterView;
import com.fensara.mapsdk.app.view.RouteOverviewHeaderView;
import com.fensara.mapsdk.app.view.StartPointSelectionFooterView;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.sands.Poi;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.location.PMPBeaconType;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.utils.PMPUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Map screen fragment that switches between browsing, POI selection, start-point selection and
 * navigation through viewMode. It also relays location, navigation-step and AR callbacks into the
 * header, footer and analytics.
 */
public class PMPMapFragment extends Fragment implements TextToSpeech.OnInitListener, Toolbar.OnMenuItemClickListener, PMPAugmentedRealityCallback, PMPIndoorLocationManager.LocationListener2, PMPMapControllerCallback, CoreEngineListener {

    /**
     * Runs on the java.util.Timer thread, not the main thread, so anything cancelHideTimer touches
     * must tolerate that.
     */
    public class RefreshTask extends TimerTask {

        @Override
        public void run() {
            cancelHideTimer();
        }
    }

    public interface FragmentCallback {
        public void onPrimaryAction();
        public void onSecondaryAction();
    }

    /**
     * Also runs on the Timer thread; runCloseListener is invoked from there.
     */
    public class ViewModeTask extends TimerTask {

        @Override
        public void run() {
            runCloseListener();
        }
    }

    private static final String TAG_AR = "AR";

    /**
     * Values of viewMode; setSelectedPOI switches on these to pick the next mode.
     */
    public static final int VIEW_MODE_NORMAL = 0;
    public static final int VIEW_MODE_NAVIGATING = 1;
    public static final int VIEW_MODE_POI_SELECTION = 2;
    public static final int VIEW_MODE_STARTPOINT_SELECTION = 3;
    public static final int VIEW_MODE_CONFIRM_STARTING_POINT = 4;
    public static final int VIEW_MODE_NAVIGATING_OVERVIEW = 5;
    public static final int VIEW_MODE_CONFIRM_STARTING_POINT_OVERVIEW = 6;
    public static final int VIEW_MODE_CONFIRM_STARTING_POINT_IN_STARTING_SELECTION = 7;
    public static final int VIEW_MODE_SELECTION_ON_MAP = 8;


    public static final int HEADER_MODE_NORMAL = 0;

    private Pois selectedPoi;
    private Pois fromPoi, toPoi;
    private Pois defaultPoi;
    private FloorSelection mapListAdapter;
    private ListView poiListView;
    private View areaView;
    private View headerContainer;

    private boolean isNavigating;
    private boolean isPoiListMode;
    private boolean isFromPoiSet;
    private boolean arrivalLogged;
    private boolean areaShown;

    // User Control.
    FrameLayout mapContainer;
    RelativeLayout blockerOverlayLayout;
    FragmentCallback callback;
    Timer refreshTimer;

    private Toolbar toolbar;
    private POISelectionFooterView poiSelectionFooter;
    private NavigatingHeaderView navigatingHeader;
    private NavigatingFooterView navigatingFooter;
    private ARNavigatingFooterView arNavigatingFooter;
    private RouteOverviewHeaderView routeOverviewHeader;
    private ProximityView proximityView;
    private StartPointSelectionFooterView startPointFooter;
    private CocosCallback cocosCallback;

    private int viewMode = VIEW_MODE_NORMAL;
    private int headerMode = HEADER_MODE_NORMAL;
    private ARFragment arFragment;
    boolean arViewActive = false;
    private boolean firstLocationPending = true;
    private int arMode = 0;
    private ImageView cameraImage;
    private ImageButton backButton;
    private AtomicBoolean arViewPending;
    public AtomicBoolean isShowCloseButtonOnTop;

    @Override
    public void onStepStepMessageUpdate(int navigationStep, String stepMessage, String stepMessageIcon, String stepMessageIconPictureName, float remainingTime, float remainingDistance) {
        Log.d("Map Fragment", "onStepStepMessageUpdate :" + stepMessage);
        // getString and getResources need an attached context, so callbacks arriving after detach
        // are dropped before any state changes.
        if(!isAdded()) {
            return;
        }

        // Stored before the switch, so any step value is kept here even when no case below handles
        // it.
        arMode = navigationStep;
        switch (navigationStep){
            // moving along the path
            case 1: {
                String unicodeStraight = getString(R.string.PMPMAP_NAV_STEP_MSG_STRAIGHT);
                String unicodeTurnLeft = getString(R.string.PMPMAP_NAV_STEP_MSG_TURN_LEFT);
                String unicodeTurnRight = getString(R.string.PMPMAP_NAV_STEP_MSG_TURN_RIGHT);
                // The message is replaced only when it is one of the three plain direction
                // strings. The AR arrow type then decides which of the three is shown; other arrow
                // types leave the message as it came.
                if(stepMessage != null && (stepMessage.equals(unicodeStraight) || stepMessage.equals(unicodeTurnLeft) || stepMessage.equals(unicodeTurnRight))) {
                    switch (ARManager.getPathArrowType(PMPBeaconType.Positioning.getValue(),getActivity())) {
                        case 0:
                            stepMessageIconPictureName = "nav_icon_straight@2x";
                            stepMessage = unicodeStraight;
                            break;
                        case 1:
                            stepMessageIconPictureName = "icon_nav_left@2x";
                            stepMessage = unicodeTurnLeft;
                            break;
                        case 2:
                            stepMessageIconPictureName = "icon_nav_right@2x";
                            stepMessage = unicodeTurnRight;
                            break;
                    }
                }
                String liftTo = getString(R.string.PMPMAP_NAV_STEP_LIFT_TO);
                // replaceAll treats liftTo as a regular expression, so it matches literally only
                // while the resource text holds no regex metacharacters. Every occurrence is
                // swapped for the fixed literal below.
                if(stepMessage != null && stepMessage.contains(liftTo)){
                    stepMessage =  stepMessage.replaceAll(liftTo, "\u642d\u4e58\u5347\u964d\u673a\u524d\u5f80");
                }
                navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
                navigatingHeader.setInstruction(stepMessage);
                navigatingHeader.setDistance(remainingDistance);
                navigatingHeader.setIconImage(stepMessageIconPictureName);

                // Seconds to whole minutes, rounded up: 90 s gives 1.5 and then 2; 0 s gives 0,
                // which the check below raises to 1.
                double duration = Math.ceil(CoreEngine.getInstance().getNavigationTimeRemaining() / 60.0f);  //convert second to minute

                if (duration < 1) {
                    duration = 1;
                }

                String formatToUse = getString(R.string.PMPMAP_N_MINS);
                // After the clamp, below 2 means exactly 1, which takes the singular format.
                // "%.0f" prints the whole number, for example "2".
                if(duration < 2){
                    formatToUse = getString(R.string.PMPMAP_N_MIN);
                }
                navigatingFooter.setDurationText(String.format(formatToUse,String.format("%.0f", duration)));
                arNavigatingFooter.setDurationText(String.format(formatToUse,String.format("%.0f", duration)));

                // Moving again re-arms the one-time destination arrival event for the next
                // arrival.
                arrivalLogged = false;
            }

            break;

            // arrived at the destination
            case 2: {
                // Step 2 can be reported repeatedly; the timer is started only while refreshTimer
                // holds none.
                if (refreshTimer == null) {
                    startResumeTimer();
                }

                navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getSandsThemeColor());
                navigatingHeader.setInstruction(stepMessage);
                navigatingHeader.setDistance(0);
                navigatingHeader.setIconImage(stepMessageIconPictureName);
                navigatingFooter.setDurationText(getString(R.string.PMPMAP_NAV_ARRIVED));
                arNavigatingFooter.setDurationText(getString(R.string.PMPMAP_NAV_ARRIVED));


                if(arViewPending.get()){
                    proximityView.showMessage(getResources().getString(R.string.PMPMAP_SEARCH_AROUND_GATE));
                }

                HashMap<String, Object> params = new HashMap<>();
                params.put("arrival_poi_id", selectedPoi != null ? selectedPoi.getExternalId() : "");
                params.put("is_ar_view", arViewActive ? 1 : 0);
                // Logged on every arrival callback. The "_Dest" event below fires once per arrival
                // until step 1 or a bypass clears the flag.
                AnalyticsLogger.getInstance().logEvent("Navigate_Arrival", params);
                if(!arrivalLogged) {
                    arrivalLogged = true;
                    AnalyticsLogger.getInstance().logEvent("Navigate_Arrival_Dest", params);
                }
            }

            break;

            // destination passed by
            case 3: {
                // Passing the destination cancels what arrival started.
                cancelResumeTimer();
                navigatingHeader.setBackgroundColor(getResources().getColor(R.color.nav_bypass_view_color));
                navigatingHeader.setInstruction(stepMessage);
                navigatingHeader.setDistance(0);
                navigatingHeader.setIconImage(stepMessageIconPictureName);
                navigatingFooter.setDurationText(getString(R.string.PMPMAP_NAV_ARRIVED));
                arNavigatingFooter.setDurationText(getString(R.string.PMPMAP_NAV_ARRIVED));

                if(arViewPending.get()){
                    proximityView.dismissByKind(ProximityKind.Gate);
                }

                HashMap<String, Object> params = new HashMap<>();
                params.put("destination_poi_id", selectedPoi != null ? selectedPoi.getExternalId() : "");
                params.put("is_ar_view", arViewActive ? 1 : 0);
                AnalyticsLogger.getInstance().logEvent("Navigate_Bypass", params);
                // The bypass "_Dest" event is logged only after a logged arrival, so each one
                // pairs with a preceding "Navigate_Arrival_Dest".
                if(arrivalLogged) {
                    arrivalLogged = false;
                    AnalyticsLogger.getInstance().logEvent("Navigate_Bypass_Dest", params);
                }
            }

            break;

        }
        // Runs for every step value, including ones no case handles, and passes the message as
        // rewritten above.
        ARManager.setNavigationStep(navigationStep);
        ARManager.setStepMessage(stepMessage);
    }

    public void removeAR() {
        FragmentManager fm = getFragmentManager();
        // Removes the AR fragment only while it is still registered under TAG_AR.
        // commitAllowingStateLoss avoids the exception a plain commit throws after the state is
        // saved.
        if(arFragment != null && fm.findFragmentByTag(TAG_AR) != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(arFragment);
            ft.commitAllowingStateLoss();
        }
        PMPLocation lastLocation = CoreEngine.getInstance().getLastLocation();
        int defaultMapId;
        if (lastLocation == null) {
            return;
        }
        // The last location's name must be a decimal map id; any other text makes parseInt throw.
        defaultMapId = Integer.parseInt(lastLocation.getName());
        ResponseData responseData = PMPDataManager.getInstance(null).getResponseData();
        if(responseData == null) {
            return;
        }
        // Stays null when no map has that id; setSelectedMap ignores a null map.
        Maps defaultMap = null;
        for(Maps maps : responseData.getMaps()) {
            if((int) maps.getId() == defaultMapId) {
                defaultMap = maps;
                break;
            }
        }
        // Reselects the floor only when the shown floor differs from the one the user is on.
        if(mapListAdapter != null && mapListAdapter.getSelectedMap().getId() != defaultMapId) {
            setSelectedMap(defaultMap, true);
        }
    }

    public void selectDestination() {
        isFromPoiSet = false;
    }

    /**
     * isFromPoiSet decides whether the choice fills the start or the destination. A null choice
     * draws no path, but overview mode and the AR destination are still set.
     */
    public void selectLocationForPath(Pois selectedPoi) {
        if (selectedPoi != null) {
            if (isFromPoiSet) {
                fromPoi = selectedPoi;
                routeOverviewHeader.setFromLocationAlpha(1.0f);
                routeOverviewHeader.setFromLocation(PMPUtil.getLocalizedString(fromPoi.getName()));
            } else {
                toPoi = selectedPoi;
                routeOverviewHeader.setToLocation(PMPUtil.getLocalizedString(toPoi.getName()));
            }
            drawWalkingPath();
        }
        PMPMapController.getInstance().setOverviewing(true);
        ARManager.setSelectedDestinationPOI(toPoi);
        updateTabBarVisibility(false);
    }

    public void selectPOIOnMap(){
        setSelectedPOI(null);
        updateTabBarVisibility(true);
        changeMapIndicator(new HashMap<String, String>(), true);
        toolbar.setTitle(getResources().getString(R.string.PMPMAP_CHOOSE_ON_MAP));
        centerToolbarTitle(toolbar);
        setViewMode(VIEW_MODE_SELECTION_ON_MAP);
        PMPMapController.getInstance().setOverviewing(false);
        PMPMapController.getInstance().setFocusPOIIds(null);
    }

    public void selectStartLocation() {
        // The start-point picker opens only when there is neither a chosen start POI nor a
        // location fix.
        if (fromPoi != null || CoreEngine.getInstance().getLastLocation() != null) {
            return;
        }
        // Set before the data check, so it stays true even when the picker cannot open.
        isFromPoiSet = true;
        CoreEngine.getInstance().clearSearchResult();
        ResponseData responseData = PMPDataManager.getInstance(getActivity()).getResponseData();
        if (responseData == null) {
            return;
        }
        Fragment startPointSelectionFragment = new StartPointSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("ARGS_DESTINATION", toPoi);
        startPointSelectionFragment.setArguments(args);
        // Added to the back stack so Back returns from the picker to the map.
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragment_container, startPointSelectionFragment).commit();
    }


    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    public void setCameraVisibility(final boolean visible){
        // May be called off the main thread. View visibility is changed on the UI thread, which
        // requires the fragment to still have an activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (blockerOverlayLayout != null) {
                    if (visible) {
                        blockerOverlayLayout.setVisibility(View.VISIBLE);
                    } else {
                        blockerOverlayLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void setCocosFragmentCallback(CocosCallback callback) {
        cocosCallback = callback;
    }

    /**
     * Counts focus POIs per map id, stored as decimal strings for the floor indicator. Ids on maps
     * 5, 5 and 7 give {5:"2", 7:"1"}. A null list gives an empty map and clears the focus. Every
     * id must be present in the POI map.
     */
    public void setForcuPOIIds(List<Integer> integers) {
        HashMap<Integer, String> mapPoints = new HashMap<Integer, String>();
        int i;
        if(integers != null){
            Map<Integer, Pois> map = PMPDataManager.getInstance(null).getResponseData().getPoisMap();
            for(Integer poiId : integers) {
                Pois pois = map.get(poiId.intValue());
                if(mapPoints.containsKey((int)pois.getMapId())){
                    i = Integer.parseInt(mapPoints.get((int)pois.getMapId()));
                } else {
                    i = 0;
                }
                i = (i + 1);
                mapPoints.put((int)pois.getMapId(), i+"");
            }
        }
        PMPMapController.getInstance().setFocusPOIIds(integers);
        changeMapIndicator(mapPoints, false);
    }

    public void setHeaderMode(int headerMode) {
        this.headerMode = headerMode;
    }

    public void setSelectedMap(Maps map, boolean scroll) {
        // A missing adapter or a null map is ignored. Otherwise the floor analytics event is
        // logged even when the floor is already selected.
        if(mapListAdapter != null) {
            if(map != null){
                mapListAdapter.setSelectedMap(map);
                mapListAdapter.notifyDataSetChanged();
                if(scroll) {
                    poiListView.setSelection(mapListAdapter.getPosition(map));
                }
                HashMap<String, Object> params = new HashMap<>();
                params.put("selected_floor_id", (int) map.getId() + "");
                AnalyticsLogger.getInstance().logEvent("Main_Select_Floor", params);
            }
        }
    }

    public void setSelectedPOI(Pois poi) {
        selectedPoi = poi;
        if (selectedPoi != null) {
            // Once a POI is chosen, the pending first-location handling no longer applies.
            firstLocationPending = false;
            Poi sandsPoi = PMPMapSDK.getPoiByExternalId(selectedPoi.getExternalId());
            if (sandsPoi != null) {
                poiSelectionFooter.setAddress(PMPUtil.getLocalizedString(sandsPoi.getAddress()));
                poiSelectionFooter.setCategoryText(PMPUtil.getCategoryText(getActivity(), sandsPoi));
                poiSelectionFooter.setPOIName(PMPUtil.getLocalizedString(sandsPoi.getName()));
            }

            startPointFooter.setPOIName(getResources().getString(R.string.PMPMAP_CHOOSE_START_PT_SUBTITLE));
            startPointFooter.setAddress(getResources().getString(R.string.PMPMAP_SELECT_CONFIRMATION));

            if (mapListAdapter != null) {
                // Switches the floor list to the POI's map. This needs the response data to be
                // loaded.
                if (selectedPoi.getMapId() != mapListAdapter.getSelectedMap().getId()) {
                    List<Maps> allMaps = PMPDataManager.getInstance(null).getResponseData().getMaps();
                    for (Maps txMap : allMaps) {
                        if (txMap.getId() == selectedPoi.getMapId()) {
                            setSelectedMap(txMap, true);
                            break;
                        }
                    }
                }
            }

            // POI-selection and overview modes keep their mode. Start-point modes move to
            // confirming in the start selection. Normal and navigating set the destination and
            // enter navigation.
            switch (viewMode) {
                case VIEW_MODE_POI_SELECTION:
                case VIEW_MODE_NAVIGATING_OVERVIEW:
                    break;

                case VIEW_MODE_STARTPOINT_SELECTION:
                case VIEW_MODE_CONFIRM_STARTING_POINT:
                case VIEW_MODE_CONFIRM_STARTING_POINT_OVERVIEW:
                case VIEW_MODE_CONFIRM_STARTING_POINT_IN_STARTING_SELECTION:
                    setViewMode(VIEW_MODE_CONFIRM_STARTING_POINT_IN_STARTING_SELECTION);
                    break;
                case VIEW_MODE_SELECTION_ON_MAP:
                    setViewMode(VIEW_MODE_SELECTION_ON_MAP);
                    break;
                default:
                    routeOverviewHeader.setToLocation(PMPUtil.getLocalizedString(selectedPoi.getName()));
                    setViewMode(VIEW_MODE_NAVIGATING);
                    break;
            }
        } else {
            PMPMapController.getInstance().deselectAllPOI();

            switch (viewMode) {
                case VIEW_MODE_POI_SELECTION:
                case VIEW_MODE_CONFIRM_STARTING_POINT:
                case VIEW_MODE_NAVIGATING_OVERVIEW:
                case VIEW_MODE_CONFIRM_STARTING_POINT_OVERVIEW:
                    break;
                case VIEW_MODE_STARTPOINT_SELECTION:
                    setViewMode(VIEW_MODE_CONFIRM_STARTING_POINT);
                    break;
                case VIEW_MODE_CONFIRM_STARTING_POINT_IN_STARTING_SELECTION:
                    // Deselecting while confirming returns to the list or to the overview,
                    // depending on how the start point was being chosen.
                    setViewMode(isPoiListMode ? VIEW_MODE_STARTPOINT_SELECTION : VIEW_MODE_CONFIRM_STARTING_POINT_OVERVIEW);
                    break;
                case VIEW_MODE_SELECTION_ON_MAP:
                    setViewMode(VIEW_MODE_SELECTION_ON_MAP);
                    break;
                default:
                    // With the close button on top, clearing the POI restores the default
                    // destination and hides search-around before returning to normal mode.
                    if (isShowCloseButtonOnTop.get()) {
                        toPoi = defaultPoi;
                        showSearchAround(false);
                    }
                    setViewMode(VIEW_MODE_NORMAL);
                    break;
            }
        }
    }

    public void setShowArea(boolean showArea) {
        areaShown = showArea;
        areaView.setVisibility(showArea ? View.VISIBLE : View.GONE);
    }


    public void setShowSelectionHeader(boolean showSelectionHeader) {
        // Recorded even when the header view does not exist yet.
        isNavigating = showSelectionHeader;

        if(headerContainer == null){
            return;
        }
        if (showSelectionHeader) {
            ((TextView)headerContainer.findViewById(R.id.area_msg)).setText(getResources().getString(R.string.PMPMAP_SELECTION_MESSAGE));
            headerContainer.setVisibility(View.VISIBLE);
        } else {
            headerContainer.setVisibility(View.GONE);
        }
    }

    public void setStatusBarColor(int color) {
        Window window = getActivity().getWindow();
        //to be able to affect color of statusbar, youll have to clear FLAG_TRANSLUCENT_STATUS flag and add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag.
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(color);
    }

}
