package com.fensara.mapsdk.app;
import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zenmeria.pmpmap.Coord;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapConfig;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.ar.ArSupport;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.core.RouteStepIndicator;
import com.zenmeria.pmpmap.service.MapService;
import com.zenmeria.pmpmap.ui.ErrorHeaderView;
import com.zenmeria.pmpmap.ui.ProximityView;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.app.view.ARNavigatingFooterView;
import com.fensara.mapsdk.app.view.FloorItemView;
import com.fensara.mapsdk.app.view.NavigatingFooterView;
import com.fensara.mapsdk.app.view.NavigatingHeaderView;
import com.fensara.mapsdk.app.view.NotificationView;
import com.fensara.mapsdk.app.view.POIGroupFooterView;
import com.fensara.mapsdk.app.view.POISelectionFooterView;
import com.fensara.mapsdk.app.view.RouteOverviewFooterView;
import com.fensara.mapsdk.app.view.RouteOverviewHeaderView;
import com.fensara.mapsdk.app.view.StartPointSelectionFooterView;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.sands.Result;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.external.SandsShowMessageOnMapCallback;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

// Members used here that the rest of the class declares:
//   resetViewState(), showSearchAround(boolean), showCameraPermissionDialog(), openPoiDetail(),
//   registerArCallback(), updateTabBarVisibility(boolean), isRouteFitInView(), stopNavigation(),
//   showRouteStep(), stopAr(), updateStepButtons(), cancelResumeTimer(), cancelHideTimer(),
//   onUpdateTimer(), locateMe(), searchLuggageStorage(), startNavigation(), setupToolbar(),
//   checkCameraPermissionGranted(), closeNavigating(), drawWalkingPath(), getLocalizedString(),
//   selectDestination(), selectStartLocation(), setCameraVisibility(), setSelectedMap(),
//   setShowArea(), setShowSelectionHeader(), setStatusBarColor(), setViewMode(), setupARView(),
//   showARView(), showMapView(), showPOIGroupIfNeeded(), showPOIGroupList(), showRouteOverview()
public class PMPMapFragment extends Fragment implements TextToSpeech.OnInitListener, Toolbar.OnMenuItemClickListener, PMPAugmentedRealityCallback, PMPIndoorLocationManager.LocationListener2, PMPMapControllerCallback, CoreEngineListener {

    private static final String TAG = "Map Fragment";

    private ListView poiListView;
    private FloorItemView floorItemView;

    private ImageButton backButton;
    private Button actionButton;
    private View anchorView;
    private RelativeLayout bottomBar;
    private ImageButton closeButton;
    private POISelectionFooterView poiSelectionFooter;
    private POIGroupFooterView poiGroupFooter;
    private NavigatingFooterView navigatingFooter;
    private ARNavigatingFooterView arNavigatingFooter;
    private RouteOverviewFooterView routeOverviewFooter;
    private StartPointSelectionFooterView startPointFooter;

    private Space buttonSpace;
    private Button startButton;

    private ErrorHeaderView errorHeader;

    private int viewMode = 0;
    /**
     * Handler() binds to the looper of the creating thread. Posted runnables run there, which is
     * the UI thread when the fragment is built on it.
     */
    private Handler mainHandler = new Handler();

    private ImageButton clearButton;
    private ImageButton compassButton;

    private RouteOverviewHeaderView routeOverviewHeader;
    private NavigatingHeaderView navigatingHeader;

    private ARViewFragment arFragment;

    private BroadcastReceiver _stateChangeBroadcastReceiver;

    private View headerContainer;
    private ImageButton chooseStartButton;
    private View areaView;
    private RelativeLayout blockerLayout;
    private ImageView blockerIcon;
    private TextView blockerText;
    private ImageView arHintImage;
    private ImageView cameraImage;

    private ProximityView proximityView;

    private NotificationView notificationView;

    private View arContainer;

    private ImageView arIcon;
    private ImageView arIcon2;

    private View luggageHintView;
    private TextView luggageOkText;
    private TextView luggageStoreText;

    private View arAgeWarningView;
    private ImageView blackMapImage;


    private View ageRestrictedTopView;
    private View ageRestrictedBottomView;
    private View ageRestrictedTutorial;
    private View ageRestrictedDialogView;
    private TextView ageRestrictedCancelView;
    private TextView ageRestrictedContinueText;
    private View ageRestrictedOkBottom;
    private View ageRestrictedBottom;
    private TextView ageRestrictedPromptTitle;


    private RelativeLayout compassHintLayout;
    private Button reloadButton;

    private MapService mapService;
    private Pois selectedPoi;
    private Pois fromPoi;
    private Pois toPoi;
    private FrameLayout contentLayout;
    FragmentCallback callback;
    FrameLayout mapContainer;
    RelativeLayout blockerOverlayLayout;
    FrameLayout frameContainer;
    boolean isActive = false;
    /**
     * Index into the route step indicators. It may be -1 while the whole route fits in the view.
     */
    private int currentStepIndex = 0;
    private boolean arSensorActive;


    public interface FragmentCallback {
        void onPrimaryAction();

        void onSecondaryAction();
    }

    /**
     * TimerTask.run executes on the Timer's background thread, not on the UI thread.
     */
    public class RefreshTask extends TimerTask {@Override public void run() {PMPMapFragment.this.cancelHideTimer();}}

    /**
     * Runs on the Timer's background thread as well. onUpdateTimer is called from that thread.
     */
    public class UpdateTask extends TimerTask {@Override public void run() {PMPMapFragment.this.onUpdateTimer();}}

    private FloorSelection mapListAdapter;
    private Toolbar toolbar;
    private Pois defaultPoi;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CoreEngine.getInstance().clearSearchResult();

        // The message callback writes to proximityView, which is assigned further down this
        // method. Pushed results are shown only once that assignment has run.
        PMPMapSDK.setSandsShowMessageOnMapCallback(new SandsShowMessageOnMapCallback() {
            @Override
            public void pushMessage(Result result) {
                proximityView.pushResult(result);
            }
        });



        // The locale is set on a copy of the current configuration. updateConfiguration then
        // applies it to the shared Resources. This must run before inflate and getLocalizedString
        // so that strings loaded afterward use the chosen language.
        final Configuration configuration = new Configuration(getResources().getConfiguration());
        int langSet = PMPMapSDK.getLangID();
        Locale newLocale;

        // Language ids 1 to 5 map to a locale. Every other id, including 0 and negatives, falls
        // back to English.
        switch (langSet) {
            case 1:
                newLocale = Locale.ENGLISH;
                break;
            case 2:
                newLocale =  Locale.TRADITIONAL_CHINESE;
                break;
            case 3:
                newLocale =  Locale.SIMPLIFIED_CHINESE;
                break;
            case 4:
                newLocale =  Locale.JAPANESE;
                break;
            case 5:
                newLocale =  Locale.KOREAN;
                break;
            default:
                newLocale =  Locale.ENGLISH;
                break;
        }
        configuration.locale = newLocale;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());



        View view = inflater.inflate(R.layout.pmp_map_fragment, container, false);

        // Toolbar
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(PMPMapSDK.getMapUISetting().getSandsThemeColor());


        setStatusBarColor(PMPMapSDK.getMapUISetting().getSandsThemeColor());

        // Route Overview Header

        routeOverviewHeader = (RouteOverviewHeaderView) view.findViewById(R.id.view_header_route_overview);
        routeOverviewHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());

        // Navigatiing Header
        navigatingHeader = (NavigatingHeaderView) view.findViewById(R.id.view_header_navigating);
        navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());



        areaView = view.findViewById(R.id.area_view);
        areaView.setBackgroundColor(PMPMapSDK.getMapUISetting().getSandsThemeColor());

        headerContainer = view.findViewById(R.id.selection_header_view);
        headerContainer.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());

        View headerLayout = view.findViewById(R.id.rl_header_holder);
        headerLayout.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());

        notificationView = (NotificationView) view.findViewById(R.id.notification_view);

        // error header
        errorHeader = (ErrorHeaderView) view.findViewById(R.id.error_header);

        compassButton = (ImageButton) view.findViewById(R.id.btn_compass);
        compassButton.setImageResource(PMPMapSDK.getMapUISetting().getCompassImageResource());

        // Floor switch list
        poiListView = (ListView) view.findViewById(R.id.floor_switch_listview);
        ViewGroup.LayoutParams params = poiListView.getLayoutParams();
        params.width = PMPMapSDK.getMapUISetting().getFloorSwitchWidth();
        poiListView.setLayoutParams(params);

        luggageHintView = (View) view.findViewById(R.id.luggage_view);
        luggageOkText = (TextView) view.findViewById(R.id.luggage_ok);
        luggageStoreText = (TextView) view.findViewById(R.id.luggage_store);
        luggageHintView.setVisibility(View.GONE);
        luggageOkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                luggageHintView.setVisibility(View.GONE);
                Map<String, Object> tmpMap = new HashMap<>();
                // The state is 0 for the OK choice and 1 for the store choice. Both events are
                // logged with the same map.
                tmpMap.put("state", 0);
                AnalyticsLogger.getInstance().logEvent("Navigate_Close_Preview", tmpMap);
                AnalyticsLogger.getInstance().logEvent("Navigate_Show_Luggage_Reminder", tmpMap);

            }
        });
        luggageStoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                luggageHintView.setVisibility(View.GONE);

                // Runs the route overview close handler registered below. That handler logs the
                // preview close and stops navigation before closeNavigating and the luggage
                // search.
                routeOverviewHeader.getOnCloseClickedListener().run();

                Map<String, Object> tmpMap = new HashMap<>();
                tmpMap.put("state", 1);
                AnalyticsLogger.getInstance().logEvent("Navigate_Close_Preview", tmpMap);
                AnalyticsLogger.getInstance().logEvent("Navigate_Show_Luggage_Reminder", tmpMap);



                closeNavigating();

                searchLuggageStorage();

            }
        });

        arAgeWarningView = (View)view.findViewById(R.id.camera_black_view);
        blackMapImage = (ImageView) view.findViewById(R.id.black_map_iv);
        arAgeWarningView.setVisibility(View.GONE);
        blackMapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                arAgeWarningView.setVisibility(View.GONE);
                // Reuses arIcon2's click handler to return to the map view.
                arIcon2.performClick();

            }
        });

        ageRestrictedTutorial = (View)view.findViewById(R.id.age_restricted_tutorial);
        ageRestrictedTutorial.setVisibility(View.GONE);
        ageRestrictedTopView = (View)view.findViewById(R.id.age_restricted_tutorial_top);
        ageRestrictedBottomView = (View)view.findViewById(R.id.age_restricted_tutorial_bottom);
        ageRestrictedDialogView = (View)view.findViewById(R.id.age_restricted_view);
        ageRestrictedCancelView = (TextView)view.findViewById(R.id.age_restricted_destination);
        ageRestrictedContinueText = (TextView)view.findViewById(R.id.age_restricted_continue);
        ageRestrictedPromptTitle = (TextView)view.findViewById(R.id.age_restricted_prompt_title);
        ageRestrictedOkBottom = (View)view.findViewById(R.id.age_restricted_ok_bottom);
        ageRestrictedBottom = (View)view.findViewById(R.id.age_restricted_bottom);

        ageRestrictedDialogView.setVisibility(View.GONE);

        //ar button
        arContainer = view.findViewById(R.id.ar_nav_holder);
        arIcon = (ImageView) view.findViewById(R.id.btn_nav_ar_view);
        arIcon2= (ImageView) view.findViewById(R.id.btn_2d_menu);
        cameraImage = (ImageView) view.findViewById(R.id.circle_blocker_icon);

        //Mapview
        clearButton = (ImageButton) view.findViewById(R.id.btn_locate_me);
        startButton = (Button) view.findViewById(R.id.btn_recenter);
        startButton.setText(getLocalizedString("PMPMAP_NAV_RECENTER"));
        startButton.setTextColor(Color.parseColor("#878787"));

        arHintImage = (ImageView) view.findViewById(R.id.btn_recenter_iv);
        // The initial icon reflects the compass state at creation. The compass button keeps it in
        // sync afterward.
        arHintImage.setImageResource((CoreEngine.getInstance().isCompassEnable())?R.drawable.btn_locatemecompass_off:R.drawable.btn_location_off);

        backButton = (ImageButton) view.findViewById(R.id.btn_start_nav);
        backButton.setBackgroundResource(PMPMapSDK.getMapUISetting().getStartNavButtonImageResource());

        actionButton = (Button) view.findViewById(R.id.btn_rect_start_nav);
        actionButton.setBackgroundResource(PMPMapSDK.getMapUISetting().getNavRectButtonImageResource());
        actionButton.setTextColor(PMPMapSDK.getMapUISetting().getNavRectButtonTitleColor());
        actionButton.setText(PMPMapSDK.getMapUISetting().getNavRectButtonTitle());

        buttonSpace = (Space)view.findViewById(R.id.btnSpace);

        chooseStartButton = (ImageButton) view.findViewById(R.id.btn_choose_start_pt);

        anchorView = (View)view.findViewById(R.id.footer_content);
        bottomBar = (RelativeLayout) anchorView.findViewById(R.id.startNavRelativeLayout);
        closeButton = (ImageButton) bottomBar.findViewById(R.id.btn_start_overview);

        poiSelectionFooter = (POISelectionFooterView) view.findViewById(R.id.view_footer_poi_selection);

        poiGroupFooter = (POIGroupFooterView) view.findViewById(R.id.view_footer_poi_group);

        navigatingFooter = (NavigatingFooterView) view.findViewById(R.id.view_footer_navigating);
        arNavigatingFooter = (ARNavigatingFooterView) view.findViewById(R.id.view_footer_navigating_ar);


        routeOverviewFooter = (RouteOverviewFooterView) view.findViewById(R.id.view_footer_route_overview);

        floorItemView = (FloorItemView) view.findViewById(R.id.route_overview_floor_holder);
        floorItemView.setSelectedStatus(true);

        startPointFooter = (StartPointSelectionFooterView) view.findViewById(R.id.view_footer_startpoint_selection);

        navigatingFooter.showAROptionButton.setVisibility(View.GONE);


        navigatingFooter.showAROptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (navigatingFooter.arOptionsLayout.getVisibility()==View.VISIBLE){
                    navigatingFooter.arOptionsLayout.setVisibility(View.GONE);
                }else{
                    navigatingFooter.arOptionsLayout.setVisibility(View.VISIBLE);

                    // With neither AR backend available, the label is greyed and the switch keeps
                    // its current state. Otherwise the switch is synced from the saved config.
                    if ((ArSupport.getInstance(getActivity()).getArCoreSupport() == null) && (ArSupport.getInstance(getActivity()).getArKitSupport() == null)) {
                        navigatingFooter.enableARNavText.setTextColor(Color.parseColor("#8a000000"));

                    }else{
                        navigatingFooter.enableARNavText.setTextColor(Color.parseColor("#000000"));
                        navigatingFooter.arNavSwitch.setChecked(PMPMapConfig.getSharedConfig().getEnableARNavigation(getContext()));
                    }

                    navigatingFooter.enableARNavText.setText(getResources().getString(R.string.PMP_ENABLE_AR_NAV));
                }
            }
        });

        navigatingFooter.enableARNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((ArSupport.getInstance(getActivity()).getArCoreSupport() == null) && (ArSupport.getInstance(getActivity()).getArKitSupport() == null)) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("").setMessage("This device does not support AR Navigation.");
                    builder.setPositiveButton("OK", null);
                    builder.show();

                }else{
                    // The switch is flipped first and then persisted. The saved setting always
                    // matches what the switch shows.
                    navigatingFooter.arNavSwitch.setChecked(!navigatingFooter.arNavSwitch.isChecked());
                    PMPMapConfig.getSharedConfig().setEnableARNavigation(getContext(),navigatingFooter.arNavSwitch.isChecked());

                    // The view state is reset only when AR is turned on. Turning it off leaves the
                    // current view as is.
                    if (navigatingFooter.arNavSwitch.isChecked()) {

                        resetViewState();

                    }
                }
            }
        });


        contentLayout = (FrameLayout) view.findViewById(R.id.fragment_container);
        mapContainer = (FrameLayout) view.findViewById(R.id.pmp_map_holder);
        compassHintLayout = (RelativeLayout)view.findViewById(R.id.rl_compass);
        reloadButton = (Button)view.findViewById(R.id.bt_understand);

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compassHintLayout.setVisibility(View.GONE);
            }
        });

        blockerOverlayLayout = (RelativeLayout)view.findViewById(R.id.cameraContainer);

        proximityView = (ProximityView) view.findViewById(R.id.pv_banner);
        proximityView.setProximityListener(new ProximityView.ProximityListener() {
            @Override
            public void onDismiss() {

            }

            @Override
            public void onAction() {
                proximityView.setVisibility(View.GONE);

                // The destination is kept as the default POI before the search-around view opens
                // and navigation stops.
                defaultPoi = toPoi;
                showSearchAround(true);
                stopNavigation();

            }
        });

        blockerLayout = (RelativeLayout)view.findViewById(R.id.rl_blocker);
        blockerIcon = (ImageView)view.findViewById(R.id.iv_blocker);
        blockerText = (TextView)view.findViewById(R.id.tv_blocker);

        // Returning true consumes every touch. Views under the blocker receive none while it is
        // shown.
        blockerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // change mode
        setViewMode(0);

        //Config Header
        setShowSelectionHeader(false);
        setShowArea(false);


        //show PoiDetail
        poiSelectionFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPoiDetail();
            }
        });


        View.OnClickListener nextStepListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Modes 1, 7 and 8 open the route overview; mode 2 starts navigation; others do nothing
                switch (viewMode) {
                    case 1:
                    case 7:
                    case 8:
                        break;
                    case 2:

                        startNavigation();



                        // AR is usable when either ARCore or ARKit support is reported. Here the
                        // saved AR navigation setting must also be on.
                        if (((ArSupport.getInstance(getActivity()).getArCoreSupport() != null) || (ArSupport.getInstance(getActivity()).getArKitSupport() != null)) && (PMPMapConfig.getSharedConfig().getEnableARNavigation(getContext()))) {
                            resetViewState();
                        }

                        return;
                    default:
                        return;
                }

                String warningMessage = null;
                // A null selectedPoi means no warning. Otherwise getExternalId() must be non-null
                // for the prefix check.
                if (selectedPoi!=null && selectedPoi.getExternalId().startsWith("SCC")) {
                    warningMessage =  getResources().getString(R.string.PMPMAP_NAV_POI_SCC_WARNING_MSG);
                }

                // The dialog does not block. showRouteOverview() still runs right after show(),
                // and the dialog sits on top of the overview.
                if (warningMessage != null) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("").setMessage(warningMessage);
                    builder.setPositiveButton(getResources().getString(R.string.PMPMAP_SEARCH_BUTTON_CONFIRM), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();

                }

                showRouteOverview();

            }
        };

        backButton.setOnClickListener(nextStepListener);
        closeButton.setOnClickListener(nextStepListener);
        actionButton.setOnClickListener(nextStepListener);


        chooseStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRouteOverview();
            }
        });

        routeOverviewHeader.setOnCloseClickedListener(new Runnable() {
            @Override
            public void run() {



                notificationView.setNotificationType(1);

                showPOIGroupIfNeeded();

                cancelResumeTimer();

                Map<String, Object> tmpMap = new HashMap<>();
                // A missing POI is logged as an empty string rather than null.
                tmpMap.put("from_POI", (fromPoi !=null)? fromPoi.getExternalId():"");
                tmpMap.put("to_POI", (toPoi !=null)? toPoi.getExternalId():"");

                AnalyticsLogger.getInstance().logEvent("Navigate_Close_Preview", tmpMap);

                stopNavigation();
            }
        });
        routeOverviewHeader.setOnChangeStartLocationListener(new Runnable() {
            @Override
            public void run() {
                selectStartLocation();
            }
        });
        routeOverviewHeader.setOnChangeDestinationListener(new Runnable() {
            @Override
            public void run() {
                selectDestination();
            }
        });
        routeOverviewHeader.setOnChangeDisabilityModeListener(new Runnable() {
            @Override
            public void run() {

                // The flag is updated before drawWalkingPath so that the redrawn route uses the
                // new setting.
                PMPMapSDK.setIsDisability(routeOverviewHeader.getDisabilityModeSwitchState());
                drawWalkingPath();

                Map<String, Object> tmpMap = new HashMap<>();
                tmpMap.put("is_on", (routeOverviewHeader.getDisabilityModeSwitchState()?"1":"0"));
                AnalyticsLogger.getInstance().logEvent("Navigate_Show_Routes_Lift", tmpMap);
            }
        });

        routeOverviewHeader.setOnChangeAgeRestrictedListener(new Runnable() {
            @Override
            public void run() {
                // The SDK flag is set to the inverse of the switch state. The is_on value logged
                // below is the switch state itself.
                PMPMapSDK.setIsAgeRestrict(!routeOverviewHeader.getAgeRestrictedModeSwitchState());
                drawWalkingPath();

                Map<String, Object> tmpMap = new HashMap<>();
                tmpMap.put("is_on", (routeOverviewHeader.getAgeRestrictedModeSwitchState()?"1":"0"));
                AnalyticsLogger.getInstance().logEvent("Navigate_Show_Routes_Age_Restricted", tmpMap);


            }
        });

        navigatingHeader.setOnCloseClickedListener(new Runnable() {
            @Override
            public void run() {

                // AR is stopped only while the camera overlay is visible. Navigation is stopped in
                // every case.
                if (blockerOverlayLayout.getVisibility() == View.VISIBLE){

                    setCameraVisibility(false);
                    stopAr();

                }

                stopNavigation();
            }
        });

        //POI Group
        poiGroupFooter.setOnExpandButtonClickedListener(new Runnable() {
            @Override
            public void run() {
                showPOIGroupList();
            }
        });
        poiGroupFooter.setOnCollapseEventListener(new Runnable() {
            @Override
            public void run() {
                setViewMode(4);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locateMe();
            }
        });


        arIcon.setVisibility(View.GONE);
        arIcon2.setVisibility(View.GONE);
        arIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission check comes before the mode check. The permission dialog can
                // therefore appear even when the view mode is not 5.
                if (!PMPMapFragment.this.checkCameraPermissionGranted()) {
                    PMPMapFragment.this.showCameraPermissionDialog();
                    return;
                }

                // The AR view can only be entered from view mode 5.
                if(viewMode != 5){
                    return;
                }

                // The sensor state is captured before the view switch. It is true only when the
                // sensor runs outside level mode.
                arSensorActive = ARManager.isSensorRunning() && !ARManager.isLevelMode();

                arIcon.setVisibility(View.GONE);

                // An AR fragment that is already attached is reused. Otherwise setupARView()
                // creates it.
                if (arFragment!=null && arFragment.isAdded()) {
                    showARView();
                }else{

                    setupARView();
                }

            }
        });


        arIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // INVISIBLE keeps the button's layout space while it is hidden, unlike GONE.
                arIcon2.setVisibility(View.INVISIBLE);

                if (viewMode != 5) {
                    arIcon.setVisibility(View.GONE);
                }

                // The switch back to the map view runs 100 ms later on mainHandler, after the
                // buttons have been hidden.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMapView();

                    }
                }, 100);
            }
        });

        compassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In map mode 1 the button toggles the compass and swaps the recenter icon to
                // match. In other modes it only resets the map rotation to 0, and only while the
                // compass is off.
                if (CoreEngine.getInstance().getMapMode() == 1) {
                    if (CoreEngine.getInstance().isCompassEnable()){
                        CoreEngine.getInstance().setCompassEnable(false);
                        arHintImage.setImageResource(R.drawable.btn_location_off);
                    } else {
                        CoreEngine.getInstance().setCompassEnable(true);
                        arHintImage.setImageResource(R.drawable.btn_locatemecompass_off);
                    }

                } else {
                    if (!CoreEngine.getInstance().isCompassEnable()){
                        Coord coord = PMPMapController.getInstance().getMapCoord();
                        // The Coord returned by getMapCoord is modified and then passed back
                        // through setMapCoord so that the new rotation takes effect.
                        coord.rotation = 0f;
                        PMPMapController.getInstance().setMapCoord(coord);
                    }
                }
            }
        });



        //arHintImage
        arHintImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startButton.performClick();
            }
        });

        //Recenter
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Recentering does nothing until a location has been received.
                if (CoreEngine.getInstance().getLastLocation() == null) {
                    return;
                }

                // These stay 0 and are logged as such when mapListAdapter is null.
                int fromMapId =0;
                int fromX=0;
                int fromY=0;
                if (mapListAdapter!=null) {
                    fromMapId = (int) mapListAdapter.getSelectedMap().getId();
                    fromX = PMPMapController.getInstance().getScreenCenterX();
                    fromY = PMPMapController.getInstance().getScreenCenterY();
                }


                // The last location's name must parse as an integer map id. Any other value throws
                // NumberFormatException here.
                int locMapId = Integer.parseInt(CoreEngine.getInstance().getLastLocation().getName());
                Maps tmpMap = null;

                // tmpMap stays null when no loaded map has the location's id.
                for (Maps map:PMPDataManager.getInstance((Context) null).getResponseData().getMaps()) {
                    if ((int)map.getId()==locMapId){
                        tmpMap = map;
                        break;
                    }
                }

                // Switch Map immediately when location map differs from map view
                if (mapListAdapter!=null && (mapListAdapter.getSelectedMap().getId()!= locMapId)){
                    setSelectedMap(tmpMap,false);
                }

                // Each press toggles recenter mode rather than only turning it on.
                if (CoreEngine.getInstance().isRecenterModeEnable()){
                    CoreEngine.getInstance().setRecenterModeEnable(false);
                }else {
                    CoreEngine.getInstance().setRecenterModeEnable(true);
                }

                Map<String, Object> tmpMapForReacenter = new HashMap<>();
                tmpMapForReacenter.put("from_map", fromMapId+"");
                // Read after the possible map switch, so to_map records the map now shown.
                // from_map keeps the one captured before the switch, or "0" when there is no
                // adapter.
                tmpMapForReacenter.put("to_map", (mapListAdapter!=null)?(int)mapListAdapter.getSelectedMap().getId()+"":"0");
                tmpMapForReacenter.put("from_x", fromX);
                tmpMapForReacenter.put("from_y", fromY);
                tmpMapForReacenter.put("to_x", PMPMapController.getInstance().getScreenCenterX()+"");
                tmpMapForReacenter.put("to_y", PMPMapController.getInstance().getScreenCenterY()+"");
                AnalyticsLogger.getInstance().logEvent("Navigate_Recenter", tmpMapForReacenter);
            }
        });

        poiSelectionFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openPoiDetail();
            }
        });


        setupToolbar();

        routeOverviewFooter.setOnNextClickListner(new Runnable() {
            @Override
            public void run() {
                currentStepIndex++;
                // Clamps the step index to length - 2 so that indicators[currentStepIndex + 1]
                // below stays in bounds. With 5 indicators the index stops at 3 and the next index
                // is 4. The route therefore needs at least two indicators, or the index goes
                // negative.
                if (currentStepIndex >= CoreEngine.getInstance().getRouteStepIndicators().length - 2) {
                    currentStepIndex = CoreEngine.getInstance().getRouteStepIndicators().length - 2;
                }
                RouteStepIndicator[] indicators = CoreEngine.getInstance().getRouteStepIndicators();
                RouteStepIndicator curIndicator = indicators[currentStepIndex];
                RouteStepIndicator nextIndicator = indicators[currentStepIndex + 1];
                // Skip consecutive steps of path type 25
                if (curIndicator.getPathType() == 25 && nextIndicator.getPathType() == 25) {
                    run();
                    return;
                }

                updateStepButtons();
                showRouteStep();
            }
        });
        routeOverviewFooter.setOnPreviousClickListener(new Runnable() {
            @Override
            public void run() {
                currentStepIndex--;
                // The index may go down to -1 only when isRouteFitInView() is true. Otherwise it
                // stops at 0.
                int min = isRouteFitInView() ? -1 : 0;
                if (currentStepIndex < min) {
                    currentStepIndex = min;
                }
                CoreEngine coreEngine = CoreEngine.getInstance();
                // At -1 there is no indicator pair to inspect, so the type-25 skip is bypassed and
                // the step display is updated directly.
                if (currentStepIndex >= 0) {
                    RouteStepIndicator[] indicators = coreEngine.getRouteStepIndicators();
                    RouteStepIndicator curIndicator = indicators[currentStepIndex];
                    RouteStepIndicator nextIndicator = indicators[currentStepIndex + 1];
                    // Moving backward skips consecutive type-25 steps the same way moving forward
                    // does. It calls itself again until it reaches a different pair or the lower
                    // bound.
                    if (curIndicator.getPathType() == 25 && nextIndicator.getPathType() == 25) {
                        run();
                        return;
                    }
                }
                updateStepButtons();
                showRouteStep();
            }
        });

        ((ViewGroup) view).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        Log.v(TAG, "on create view");

        if (getArguments() != null) {
            Bundle bundle = getArguments();

            String[] selectedPOICodes = bundle.getStringArray("POI_IDS");
            String brandID = bundle.getString("BRAND_ID");
            String poiCategoryId = bundle.getString("POI_CATEGORY_ID");

            // Mode 6 is used when any filter argument is present: a non-empty POI_IDS array, a
            // BRAND_ID or a POI_CATEGORY_ID. An empty POI_IDS array alone does not count.
            if ((selectedPOICodes != null && selectedPOICodes.length != 0) || brandID != null || poiCategoryId != null) {
                setViewMode(6);
            }
        }

        // The callback is optional and only invoked if it was set before the view is created.
        if (callback != null) {
            callback.onPrimaryAction();
        }
        updateTabBarVisibility(true);

        registerArCallback();
        return view;
    }

}
