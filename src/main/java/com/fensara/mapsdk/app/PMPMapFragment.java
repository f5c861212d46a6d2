/*
 * Hosts the indoor map screen as an Android fragment. It inflates the map layout, adds the map
 * rendering fragment as a child, and lets setViewMode decide which headers, footers, buttons and
 * toolbar menu are shown while the user browses floors, picks POIs, previews a route and
 * navigates. Engine, controller, location and AR callbacks arrive through the implemented
 * interfaces and update the same shared fields, chiefly viewMode, selectedPoi, fromPoi, toPoi,
 * arViewActive and mapListAdapter, the floor selection that most floor switches go through. A
 * route moves from selectedPoi through showRouteOverview and drawWalkingPath to startNavigation,
 * and stopNavigation resets it. The AR view is laid over the map by setupARView and showARView and
 * taken away by showMapView, while most content setup waits for map data, so setupContent is
 * retried from several callbacks until the data manager has a response.
 */
package com.fensara.mapsdk.app;

import android.Manifest;
import android.animation.LayoutTransition;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.Coord;
import com.zenmeria.pmpmap.LocationServiceHelper;
import com.zenmeria.pmpmap.MapModule;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapConfig;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.ViewAngleHelper;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.ar.ArSupport;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.core.RouteStepIndicator;
import com.zenmeria.pmpmap.datamodel.Edge;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmap.datamodel.SPLocation;
import com.zenmeria.pmpmap.renderer.MapRenderer;
import com.zenmeria.pmpmap.service.MapService;
import com.zenmeria.pmpmap.ui.ErrorHeaderView;
import com.zenmeria.pmpmap.ui.ProximityKind;
import com.zenmeria.pmpmap.ui.ProximityView;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.app.adapter.POIGroupAdapter;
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
import com.fensara.mapsdk.cms.CmsDataManager;
import com.fensara.mapsdk.cms.PMPPOIByDuration;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Areas;
import com.fensara.mapsdk.cms.model.MapImage;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Message;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.PromotionMessage;
import com.fensara.mapsdk.cms.model.Promotions;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.Result;
import com.fensara.mapsdk.cms.model.SaveUserFlightResponse;
import com.fensara.mapsdk.cms.model.SaveUserLocationResponse;
import com.fensara.mapsdk.cms.model.sands.Category;
import com.fensara.mapsdk.cms.model.sands.Merchant;
import com.fensara.mapsdk.cms.model.sands.Poi;
import com.fensara.mapsdk.cms.model.sands.Tags;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.external.PMPNotification;
import com.fensara.mapsdk.external.SandsShowMessageOnMapCallback;
import com.fensara.mapsdk.init.SdkInitializer;
import com.fensara.mapsdk.location.GeoCoordinate;
import com.fensara.mapsdk.location.PMPApplication;
import com.fensara.mapsdk.location.PMPBeacon;
import com.fensara.mapsdk.location.PMPBeaconType;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.location.PMPLocationManager;
import com.fensara.mapsdk.location.PMPLocationManagerError;
import com.fensara.mapsdk.utils.Comm;
import com.fensara.mapsdk.utils.PMPUtil;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

/**
 * The map controller callback is added in onResume and removed in onPause, but the core engine
 * listener is removed only in onDestroyView, so engine callbacks such as step messages can still
 * arrive between onPause and onDestroyView. The AR callback is added in startAr and removed in
 * stopAr.
 */
public class PMPMapFragment extends Fragment implements TextToSpeech.OnInitListener, Toolbar.OnMenuItemClickListener, PMPAugmentedRealityCallback, PMPIndoorLocationManager.LocationListener2, PMPMapControllerCallback, CoreEngineListener {
    /**
     * Argument bundle keys. The code below reads these arguments through the same string literals
     * rather than through the constants, so changing a value here changes what a caller writes but
     * not what this fragment reads.
     */
    public static final String POI_CATEGORY_ID = "POI_CATEGORY_ID";
    public static final String BRAND_ID = "BRAND_ID";
    public static final String POI_IDS = "POI_IDS";
    public static final String SELECTED_POI_EXTERNALID = "SELECTED_POI_EXTERNALID";
    public static final String POI_TITLE = "POI_TITLE";
    public static final String FLOOR_NAME = "FLOOR_NAME";

    // MODE
    public static final int PMPMapFragmentDisplayOptionDefault = 0;
    /**
     * Values of the "display_option" argument read in onStart: AroundMe and AroundBoardingGate
     * both open the search screen every time the fragment starts, while 0 or any other value
     * leaves the map as it is.
     */
    public static final int PMPMapFragmentDisplayOptionAroundMe = 1;
    public static final int PMPMapFragmentDisplayOptionAroundBoardingGate = 2;

    // POI View mode
    public static final int PMPMapViewModeNormal = 0;
    /**
     * Values held in viewMode. setViewMode first hides every header and footer, then shows the set
     * for the given mode; numbers not listed here fall to its default branch, which shows the
     * locate button and hides the start buttons and the bottom bar.
     */
    public static final int PMPMapViewModePOIInfo = 1;
    public static final int PMPMapViewModeRouteOverview = 2;
    public static final int PMPMapViewModePOIGroupExpend = 3;
    public static final int PMPMapViewModePOIGroupCollapse = 4;
    public static final int PMPMapViewModeNavigating = 5;
    public static final int PMPMapViewModePOIGroupOnly = 6;
    public static final int PMPMapViewModePOIGroupWithPOIInfo = 7;
    public static final int PMPMapViewModePOISelection = 8;

    // AR Mode
    public static final int AR_VIEW_BTN_NORMAL = 0;
    /**
     * Passed to updateArButtonMode through applyFloorChange; applyFloorChange also hides
     * mapViewIcon when given AR_VIEW_BTN_HIDE, which showMapView passes after rebuilding the map.
     */
    public static final int AR_VIEW_BTN_NORMAL_SELECT_CATEGORY = 1;
    public static final int AR_VIEW_BTN_NAVIGATING_NORMAL = 2;
    public static final int AR_VIEW_BTN_NAVIGATING_SELECT_CATEGORY = 3;
    public static final int AR_VIEW_BTN_HIDE = 4;
    public static final int AR_VIEW_BTN_CHARACTER_SELECT = 5;

    /**
     * Tags stored on blockerLayout to record which blocker it shows. onArrivalDestination,
     * onBypassDestination and onResetBypassDest hide the layout only when the tag equals
     * PMPMapViewBlockerBypassed, so a lift, escalator or transit blocker set by
     * toggleInteractionBlocker stays up through those events.
     */
    public static final String PMPMapViewBlockerNone = "0";
    public static final String PMPMapViewBlockerFollowPath = "1";
    public static final String PMPMapViewBlockerFaceDown = "2";
    public static final String PMPMapViewBlockerBypassed = "3";
    public static final String PMPMapViewBlockerTransport = "4";
    public static final String PMPMapViewBlockerOthers = "5";

    // Header Mode
    public static final int PMPMapHeaderNormal = 0;
    /**
     * Stored by setHeaderMode and returned by getHeaderMode for the host; setViewMode does not
     * read it.
     */
    public static final int PMPMapHeaderTitleAndClose = 1;

    /**
     * Static, so the compass hint in startNavigation appears on the first navigation of the
     * process, not once per instance of this fragment.
     */
    private static boolean isFirstLaunch = true;
    /**
     * Static: setupMapView passes the screen size to the renderer only while this is false, and
     * showMapView treats false as a sign that the map must be rebuilt through setupMapView rather
     * than swapped back from AR.
     */
    private static boolean glFrameSizeSet;
    /**
     * Public flag the host sets before opening its permission screen; onResume then skips one call
     * to startDetection and clears the flag, so the next resume starts detection again.
     */
    public static boolean isOpenedPMPCheckPermissionActivity;
    /**
     * Lazily opened "data" preferences shared by getUserDefaultString and setUserDefaultString;
     * each opens it from the SDK application when it is still null.
     */
    public static SharedPreferences mySharedPreferences;

    private ImageView badgeImageView;
    private ImageButton startNavButton;
    private ImageButton startOverviewButton;
    private RelativeLayout bottomBar;
    private Button actionButton;
    private View footerView;
    private POISelectionFooterView poiSelectionFooterView;
    private NavigatingFooterView navigatingFooterView;
    private ARNavigatingFooterView arNavigatingFooterView;
    private StartPointSelectionFooterView startPointSelectionFooterView;
    private Space buttonSpace;
    private View footerShadowView;
    private View luggageHintView;
    private TextView luggageOkText;
    private TextView luggageStoreText;
    private View luggagePointingAt;
    private ImageView arrowImageView;
    private View luggageFromCircle;
    private View luggageToCircle;
    private View luggageWarningView;

    private View dimBackgroundView;
    private View loadingView;
    private RelativeLayout arButtonLayout;
    private Button arCloseButton;
    private long bypassDestTime;
    /**
     * Cleared when the hide timer starts and set whenever cancelHideTimer runs, which includes the
     * timer's own RefreshTask after 30 s.
     */
    private boolean isBackPressed;
    /**
     * Thirty-second daemon timer created by startHideTimer; while one is pending startHideTimer
     * returns early, so repeated calls do not restart the countdown.
     */
    private Timer hideTimer;
    /**
     * While true, onCameraFacedFront returns at once, so tilting the phone up cannot open the AR
     * view.
     */
    private boolean cameraFacingLocked;
    private boolean glSurfaceReady;
    private boolean mapReadyNotified;
    /**
     * AR child fragment. setupARView creates it once and adds it under the tag "AR" in the parent
     * fragment manager; stopNavigation removes it and drops the reference so the next AR entry
     * builds a new one, while removeAR removes it but keeps the reference.
     */
    private ARFragment arFragment;
    private AlertDialog cameraPermissionDialog;
    private NotificationView notificationView;
    /**
     * Which AR character was last requested; didIndoorLocationUpdated calls
     * ARManager.changeCharacter only when the location crosses the edge of the fixed area, not on
     * every update.
     */
    private boolean characterActive;
    /**
     * Mirrors areaView's visibility; written only through setShowArea and read by isShowArea.
     */
    private boolean areaShown;
    /**
     * Set by the first showRouteOverview call and cleared by stopNavigation. While set, a second
     * showRouteOverview passes the selected POI to selectLocationForPath as an end of the route,
     * and setViewMode shows the start-point footer in the group-with-info mode.
     */
    private boolean inStartPointMode;
    /**
     * Chooses which end selectLocationForPath fills: true, set by selectStartLocation, makes the
     * POI the origin; false, the default and what selectDestination sets, makes it the
     * destination.
     */
    private boolean isFromPoiSet;

    // Blocker
    private ImageView blockerIcon;
    private TextView blockerText;
    private RelativeLayout blockerLayout;

    /**
     * The POI shown in the selection footer and used as the route target by showRouteOverview and
     * startNavigation; written only through setSelectedPOI (showPOIListOnMap has a parameter of
     * the same name that shadows it).
     */
    private Pois selectedPoi;
    /**
     * Taken from the listMode argument of showPOIListOnMap; setSelectedPOI reads it to choose
     * where a deselection in the group-with-info mode returns.
     */
    private boolean isPoiListMode;
    /**
     * Set while a POI list is being laid out (showPOIListOnMap until its onReady); the hide timer's
     * isBackPressed is a separate flag.
     */
    private boolean poiListBusy;
    /**
     * Pairs the arrival and bypass analytics: Navigate_Arrival_Dest is logged only while this is
     * false and sets it, Navigate_Bypass_Dest only while it is true and clears it, and every
     * on-the-way step clears it. Arrive, bypass, arrive therefore logs a "Dest" event on each
     * change, while repeated arrival steps log Navigate_Arrival_Dest once.
     */
    private boolean arrivalLogged;
    /**
     * Reset by stopNavigation together with mapViewAnalyticsLogged, so the first AR and map views
     * of the next navigation are logged again.
     */
    private boolean arAnalyticsLogged;
    /**
     * Route origin; null means the route starts at the user's location fix, which drawWalkingPath
     * then searches from.
     */
    private Pois fromPoi;
    /**
     * Route destination, set from selectedPoi by showRouteOverview or by selectLocationForPath;
     * setViewMode hands it to the AR layer at the end of every mode change.
     */
    private Pois toPoi;
    private Pois pendingPoi;
    private FrameLayout arLayout;
    /**
     * Host callback, may be null: onPrimaryAction runs at the end of onCreateView and
     * onSecondaryAction 700 ms after setupContent first builds the floor list.
     */
    FragmentCallback callback;
    FrameLayout mapContainer;
    RelativeLayout rootLayout;
    FrameLayout overlayContainer;
    /**
     * Pending 20-second auto-close after arrival; null when none is pending, which
     * onStepStepMessageUpdate checks so repeated arrival steps do not start a second timer.
     */
    Timer arrivalCloseTimer;
    /**
     * The map rendering child fragment, replaced by a new instance every time setupMapView runs;
     * onResume hands it to the map controller and onPause takes it away again.
     */
    private CocosFragment mapView;
    private CocosFragment.Listener cocosCallback;
    private Toolbar toolbar;
    private BroadcastReceiver notificationReceiver;
    private ProximityView proximityView;
    private NavigatingHeaderView navigatingHeaderView;
    private ImageButton floorButton;
    private ListView floorListView;
    private FloorItemView floorItemView;
    private ImageButton locateMeButton;
    private ImageButton zoomButton;
    private Button arButton;
    private ImageView overlayImageView;
    private ImageView headerImageView;
    private ImageView footerImageView;

    /**
     * Current view mode, written only by setViewMode; many handlers branch on it, for example
     * onPOISelect ignores taps in route overview and navigation.
     */
    private int viewMode = 0;
    private int headerMode = 0;
    /**
     * True while the AR camera view is meant to be shown during navigation; cleared by
     * stopNavigation, by facing the camera down and when a blocker closes AR, and reported as
     * is_ar_view in analytics.
     */
    boolean arViewActive = false;
    /**
     * Route preview step: -1 is the whole-route overview; any other value is the index of the
     * indicator where the shown section starts, so the section spans indicators currentStepIndex
     * and currentStepIndex + 1.
     */
    private int currentStepIndex = 0;
    /**
     * Last navigationStep received by onStepStepMessageUpdate; logAnalyticsEvent turns it into the
     * "state" value.
     */
    private int lastNavigationStep = 0;
    /**
     * True until the first location fix or the first POI selection; the first fix while it is true
     * switches to browsing, locates the user, shows the area message and selects the user's floor.
     */
    private boolean firstLocationPending = true;
    /**
     * Current status for the error header, written by bluetoothStateReceiver and shown by
     * updateErrorHeader.
     */
    ErrorType errorState = ErrorType.None;
    /**
     * Set from the zoom in onMapCoordUpdate: true while the map scale is below the smallest image
     * threshold of the selected floor, false at or above it; in normal mode true hides the floor
     * list.
     */
    private boolean isGuiEnabled = true;
    private int selectedFloorIndex = 0;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * constructs the fragment; the delayed AR and map switches run through it.
     */
    private Handler mainHandler = new Handler();
    private final String arTag = "AR";
    /**
     * Cached result of the last permission check; checkCameraPermissionGranted refreshes it on
     * Android 6.0 and later and reuses a true value on older versions.
     */
    private boolean cameraPermission = false;
    /**
     * True once setupARView found the camera permission; stopNavigation uses it to decide whether
     * the map view must be restored, and location updates switch AR characters only while it is
     * set.
     */
    private boolean arCameraReady = false;
    /**
     * Time of the last map-view switch in showMapView, used to ignore a switch that comes within
     * 300 ms during navigation.
     */
    private long lastModeChangeTime = 0L;
    private int defaultZoomLevel = 4;

    /**
     * Registered in onResume for Bluetooth state, location provider and connectivity broadcasts
     * and unregistered in onPause. Whichever broadcast arrives, the whole status is derived again
     * with a fixed priority: Bluetooth off wins over location services off, which wins over no
     * network.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            BluetoothAdapter mBluetoothAdapter;
            // BluetoothManager exists from API 18; older versions use the static default adapter.
            // A null adapter, as on a device without Bluetooth, counts as Bluetooth disabled.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bm.getAdapter();
            } else {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                boolean isLocationEnabled = LocationServiceHelper.isLocationServiceEnabled(context);
                if (!isLocationEnabled) {
                    errorState = ErrorType.LocationServiceDisabled;
                } else {
                    boolean isConnected = PMPUtil.isNetworkAvailable(context);
                    if (isConnected) {
                        // Only with Bluetooth, location and network all available is the status
                        // cleared; checkBluetoothState may then show the not-in-coverage message
                        // if there is still no location fix.
                        errorState = ErrorType.None;
                        checkBluetoothState();
                    } else {
                        errorState = ErrorType.NetworkConnection;
                    }
                }
            } else {
                errorState = ErrorType.BluetoothDisabled;
            }
            // The header is refreshed for every broadcast, also when the status did not change.
            updateErrorHeader();
        }
    };

    private boolean arErrorBarShowing = false;
    private Runnable pendingRunnable = null;
    private boolean areFirstTimeShownDialogs = false;
    private boolean isShowBluetoothWarning = false;
    private boolean isShowLocationWarning = false;
    /**
     * Set in startNavigation when the destination id is one of the data's gate ids. While true,
     * arrival queues the search-around-gate banner and a bypass dismisses gate banners; entering
     * normal mode clears it.
     */
    private AtomicBoolean destinationIsGate = new AtomicBoolean();
    /**
     * Public switch read by setViewMode and setSelectedPOI: when true, normal and POI info modes
     * use the close menu, and deselecting a POI outside the group and route modes restores
     * defaultPoi as destination and reopens search-around.
     */
    public AtomicBoolean isShowCloseButtonOnTop = new AtomicBoolean();

    // View Constants
    private final int VIEW_MAP = 0;
    /**
     * Compared with viewMode in registerArCallback and in the floor listener; its value 5 equals
     * PMPMapViewModeNavigating, so those checks pass during navigation.
     */
    private final int VIEW_AR = 5;

    // Other Constants
    private final int REQUEST_CAMERA_PERMISSION_CODE = 10002;

    /**
     * Floor list adapter and holder of the selected floor; null until setupContent finds map data,
     * and many methods skip floor work while it is null. Once created it is kept, so later
     * setupContent calls only reattach it.
     */
    private FloorSelection mapListAdapter;
    /**
     * Camera preview frame, created once by initCameraView inside cameraContainer.
     */
    FrameLayout cameraFrame;

    private RouteOverviewHeaderView routeOverviewHeader;
    private NavigatingHeaderView navigatingHeader;
    private ErrorHeaderView errorHeader;
    private ListView floorSwitchListView;
    private ImageView arIcon;
    private View areaView;
    RelativeLayout cameraContainer;

    /**
     * True when the fragment was opened with POI, brand or category filter arguments; sent as
     * "from_external" in analytics and cleared after the close-menu event reports it.
     */
    private boolean filterApplied;

    /**
     * Whether the AR sensor runs outside level mode, sampled when the AR button or the permission
     * result opens AR; registerArCallback uses it to choose between showing AR again and returning
     * to the map when the AR layer asks to hide.
     */
    private boolean arSensorActive;
    private ImageButton compassButton;
    private Button recenterButton;
    private ImageButton locateButton;
    private RouteOverviewFooterView routeOverviewFooter;
    private NavigatingFooterView navigatingFooter;
    private ARNavigatingFooterView arNavigatingFooter;
    private ImageButton chooseStartButton;
    private RelativeLayout compassHintLayout;
    private ImageView recenterImage;
    private ImageView mapViewIcon;
    private boolean mapViewAnalyticsLogged;

    private static final String TAG = "Map Fragment";
    private View anchorView;
    private POISelectionFooterView poiSelectionFooter;
    private POIGroupFooterView poiGroupFooter;
    private StartPointSelectionFooterView startPointFooter;

    private BroadcastReceiver _stateChangeBroadcastReceiver;

    private View headerContainer;
    private ImageView cameraImage;

    private View arContainer;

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
    private Button understandButton;

    private MapService mapService;
    private FrameLayout contentLayout;
    FrameLayout frameContainer;
    boolean isActive = false;
    /**
     * Destination kept when the proximity banner's action stops navigation; setSelectedPOI puts it
     * back into toPoi when a POI is deselected with the close button on top, so search-around
     * opens for that destination again.
     */
    private Pois defaultPoi;

    private static final String TAG_AR = "AR";

    /**
     * Other names for the values of viewMode; the PMPMapViewMode names above say what each mode
     * shows.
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

    private boolean selectionHeaderShown;
    private boolean interactionBlockerEnabled;
    private boolean arInitialized;

    Timer timer;

    /**
     * Last state given to toggleInteractionBlocker, starting at 0; a call with the same state is
     * ignored, so stopNavigation's state 16 acts only when the state is not already 16.
     */
    private int interactionBlockerState = 0;
    private MapModule mapModule;
    private MapModule.Callback mapModuleCallback;
    /**
     * liftIcon and cameraImage are assigned the same ImageView in onCreateView.
     */
    private ImageView liftIcon;
    private ImageView indicatorImage;

    public interface FragmentCallback {
        void onPrimaryAction();

        void onSecondaryAction();
    }

    /**
     * Runs on the hide timer's background thread after 30 s; it only cancels that timer and sets
     * isBackPressed, touching no views.
     */
    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            cancelHideTimer();
        }
    }

    /**
     * Runs on the arrival timer's thread; runCloseListener moves the close action onto the UI
     * thread.
     */
    public class CloseNavigationTask extends TimerTask {
        @Override
        public void run() {
            runCloseListener();
        }
    }

    public class UpdateTask extends TimerTask {@Override public void run() {PMPMapFragment.this.onUpdateTimer();}}

    /**
     * Runs on the Timer's thread; the status header is refreshed on the main thread.
     */
    private void onUpdateTimer() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The post can run after the fragment was detached; isAdded skips the refresh
                // then.
                if (isAdded()) {
                    updateErrorHeader();
                }
            }
        });
    }

    /**
     * AR navigation has just become usable: the AR view is entered as the AR button does it
     * (camera permission first, navigation mode only).
     */
    private void openArView() {
        arIcon.performClick();
    }

    /**
     * java.util.Timer runs CloseNavigationTask on the timer's own background thread after 20 s,
     * not on the main thread.
     */
    private void startArrivalCloseTimer() {
        // A daemon thread, so a pending auto-close does not keep the process alive. Each call
        // replaces the field, which is why the arrival handler starts a timer only while
        // arrivalCloseTimer is null.
        arrivalCloseTimer = new Timer(true);
        arrivalCloseTimer.schedule(new CloseNavigationTask(), 20 * 1000);
    }

    private void cancelArrivalCloseTimer() {
        // The field is read once so cancel and clear act on the same timer; nulling it lets the
        // next arrival start a fresh 20-second countdown. With no pending timer nothing happens.
        Timer arrivalCloseTimer = this.arrivalCloseTimer;
        if (arrivalCloseTimer != null) {
            arrivalCloseTimer.cancel();
            this.arrivalCloseTimer = null;
        }
    }

    private void startHideTimer() {
        // A pending timer is left running, so the 30-second window counts from the first call.
        if (hideTimer != null) return;
        isBackPressed = false;
        hideTimer = new Timer(true);
        hideTimer.schedule(new RefreshTask(), 30 * 1000);
    }

    private void cancelHideTimer() {
        Timer hideTimer = this.hideTimer;
        if (hideTimer != null) {
            hideTimer.cancel();
            this.hideTimer = null;
        }
        // Set even when no timer was pending, so any cancel marks the hide period as over.
        isBackPressed = true;
    }

    private void refreshArView() {
    }

    /**
     * Linear search of the server response POIs for the same external id; returns the first match,
     * or null when none matches.
     */
    private Pois findMatchingPois(Poi poi) {
        for (Pois tmp : PMPServerManager.getShared().getServerResponse().getPois()) {
            if (tmp.getExternalId().equals(poi.getExternalId())) {
                return tmp;
            }
        }
        return null;
    }

    private void updateArButtons() {
    }

    private void updateArButtonMode(int mode) {
    }

    // Zooms the map to the route between two step indicators and switches to the matching floor
    private void fitRouteSection(int fromIndex, int toIndex) {
        RouteStepIndicator[] indicators = CoreEngine.getInstance().getRouteStepIndicators();
        // Both indices must lie inside the indicator array; out of range, nothing happens, neither
        // zoom nor floor switch.
        if (indicators.length > toIndex && indicators.length > fromIndex) {
            RouteStepIndicator from = indicators[fromIndex];
            RouteStepIndicator to = indicators[toIndex];
            float minX = Math.min(Float.MAX_VALUE, from.getX());
            float minY = Math.min(Float.MAX_VALUE, from.getY());
            float maxX = Math.max(Float.MIN_VALUE, from.getX());
            float maxY = Math.max(Float.MIN_VALUE, from.getY());
            // The bounds are the axis-aligned box spanning the two indicators in map coordinates:
            // from (100, 400) to (300, 200) gives left 100, top 200, right 300, bottom 400.
            float left = Math.min(minX, to.getX());
            float top = Math.min(minY, to.getY());
            float right = Math.max(maxX, to.getX());
            float bottom = Math.max(maxY, to.getY());
            RectF bounds = new RectF(left, top, right, bottom);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            RectF padding = new RectF();
            padding.left = 20.0f;
            padding.right = 20.0f;
            // Padding in dp: the header, notification and error heights in pixels plus 56 are
            // divided by density and 20 dp is added. A 300 px header with the other two at 0 and
            // density 2 gives (300 + 56) / 2 + 20 = 198; a 200 px footer gives (200 + 24) / 2 + 20
            // = 132 at the bottom.
            padding.top = (routeOverviewHeader.getHeight() + notificationView.getHeight() + errorHeader.getHeight() + 56) / displayMetrics.density + 20.0f;
            padding.bottom = (routeOverviewFooter.getHeight() + 24) / displayMetrics.density + 20.0f;
            PMPMapController.getInstance().fitBounds(bounds, padding, true);
            from.getNextMapId();
            int mapId;
            // The floor to show: the first section (fromIndex 0 or below) uses the start
            // indicator's map, the last section (fromIndex equal to length - 2) the end
            // indicator's next map, and any other section the start indicator's next map. With 4
            // indicators, sections 0, 1 and 2 use indicators[0].getMapId(),
            // indicators[1].getNextMapId() and indicators[3].getNextMapId().
            if (fromIndex <= 0) {
                mapId = from.getMapId();
            } else {
                int nextMapId = from.getNextMapId();
                mapId = fromIndex == indicators.length - 2 ? to.getNextMapId() : nextMapId;
            }
            // The floor is switched only when it differs from the selected one and exists among
            // the maps; the floor item title is read from the selection afterwards, so it names
            // whichever floor ended up selected.
            if (mapListAdapter != null) {
                double currentMapId = mapListAdapter.getSelectedMap().getId();
                double targetMapId = mapId;
                if (currentMapId != targetMapId) {
                    for (Maps maps : PMPDataManager.getInstance(null).getResponseData().getMaps()) {
                        if (maps.getId() == targetMapId) {
                            setSelectedMap(maps, true);
                            break;
                        }
                    }
                }
                floorItemView.setTitle(this.mapListAdapter.getSelectedMap().getName());
            }
            // The floor item loses its indicator text and is marked selected even when no floor
            // list exists yet.
            floorItemView.setIndictorText(null);
            floorItemView.setSelected(true);
        }
    }

    /**
     * Searches the toolbar for views whose text equals the current title, then stretches the first
     * one to full width and centers its text. If no view matches, nothing changes, so the title
     * must be set before this runs.
     */
    private void centerToolbarTitle(@NonNull Toolbar toolbar) {
        CharSequence title = toolbar.getTitle();
        ArrayList<View> views = new ArrayList<>(1);
        toolbar.findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
        if (!views.isEmpty()) {
            TextView titleView = (TextView) views.get(0);
            titleView.setGravity(Gravity.CENTER);
            ((Toolbar.LayoutParams) titleView.getLayoutParams()).width = Toolbar.LayoutParams.MATCH_PARENT;
            toolbar.requestLayout();
        }
    }

    /**
     * Logs a route event with both ends by external id (empty when unset), the engine's total
     * distance as a string and is_ar_view as 1 or 0; startNavigation uses it for Navigate_Start.
     */
    private void logRouteEvent(String eventName) {
        HashMap map = new HashMap<>();
        map.put("from_POI", fromPoi != null ? fromPoi.getExternalId() : "");
        map.put("to_POI", toPoi != null ? toPoi.getExternalId() : "");
        map.put("route_distance", "" + CoreEngine.getInstance().getNavigationTotalDistance());
        map.put("is_ar_view", arViewActive ? 1 : 0);
        AnalyticsLogger.getInstance().logEvent(eventName, map);
    }

    /**
     * casino true shows the single OK button with the casino title, false the two-choice bottom
     * with the general title. The listeners are assigned again on every call, so the handlers of
     * the latest prompt are the ones that run.
     */
    private void showAgeRestrictedPrompt(boolean casino) {
        ageRestrictedDialogView.setVisibility(View.VISIBLE);
        if (casino) {
            ageRestrictedBottom.setVisibility(View.GONE);
            ageRestrictedOkBottom.setVisibility(View.VISIBLE);
            ageRestrictedPromptTitle.setText(getContext().getResources().getString(R.string.PMPMAP_AGE_RETRICTED_PROMPT_CASINO_TITLE));
        } else {
            ageRestrictedBottom.setVisibility(View.VISIBLE);
            ageRestrictedOkBottom.setVisibility(View.GONE);
            ageRestrictedPromptTitle.setText(getContext().getResources().getString(R.string.PMPMAP_AGE_RETRICTED_PROMPT_TITLE));
        }
        // Accepting, through OK or continue, turns the age-restricted switch on in the route
        // header; cancelling runs the header's close action instead.
        ageRestrictedOkBottom.setOnClickListener(view -> {
            ageRestrictedDialogView.setVisibility(View.GONE);
            routeOverviewHeader.setAgeRestrictedModeSwitchState(true);
            onAgeRestrictedPromptClosed();
        });
        ageRestrictedCancelView.setOnClickListener(view -> {
            ageRestrictedDialogView.setVisibility(View.GONE);
            // The close action is the one set in onCreateView: it logs Navigate_Close_Preview and
            // calls stopNavigation.
            routeOverviewHeader.getOnCloseClickedListener().run();
            onAgeRestrictedPromptClosed();
        });
        ageRestrictedContinueText.setOnClickListener(view -> {
            ageRestrictedDialogView.setVisibility(View.GONE);
            routeOverviewHeader.setAgeRestrictedModeSwitchState(true);
            onAgeRestrictedPromptClosed();
        });
    }

    /**
     * The prompt stands where the route preview shows the luggage hint, so the hint follows it while
     * the preview is still open (a cancel has closed it).
     */
    private void onAgeRestrictedPromptClosed() {
        if (viewMode == PMPMapViewModeRouteOverview) {
            showLuggageHint();
        }
    }

    // Checks whether the location lies inside a fixed area of the map
    private boolean isInsideArea(PMPLocation location) {
        // The polygon spans x from 1964 to 5200 and y from about 5813 to 7660 in map coordinates.
        // A location at (3000, 7000) is inside and (1000, 7000) outside; only x and y are tested,
        // not the floor.
        PointF[] area = {new PointF(1964.0f, 5813.0f), new PointF(5200.0f, 6000.0f), new PointF(5200.0f, 7660.0f),
                new PointF(1964.0f, 7660.0f)};
        PointF point = new PointF();
        point.set((float) location.getX(), (float) location.getY());
        return GeoCoordinate.isInsidePolygon(point, area);
    }

    private void setupMapView() {
        // Sent once per process: the renderer gets the density and the screen size in dp, so 1080
        // × 2160 px at density 3 becomes 360 × 720.
        if (!glFrameSizeSet) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            nativeSetGLFrameSize(density, (int) (displayMetrics.widthPixels / density),
                    (int) (displayMetrics.heightPixels / density));
            glFrameSizeSet = true;
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        // A new map fragment is built on every call, replacing the old reference and listener.
        mapView = new CocosFragment();
        final Runnable onMapLoaded = () -> {
            if (PMPDataManager.getInstance(getActivity()).getResponseData() != null) {
                // Captured before setupContent, so showPOIGroupIfNeeded depends on whether a
                // floor selection existed before this refresh.
                boolean hadFloorSelection = mapListAdapter != null;
                setupContent();
                if (hadFloorSelection) {
                    showPOIGroupIfNeeded();
                }
                checkBluetoothState();
            }
        };
        cocosCallback = new CocosFragment.Listener() {
            @Override
            public void onMapLoaded() {
                // The loaded notice is moved onto the UI thread before setupContent touches views.
                getActivity().runOnUiThread(onMapLoaded);
            }

            @Override
            public void onFragmentReady(CocosFragment fragment) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        };
        mapView.setListener(cocosCallback);
        // Added to pmp_map_holder through the child fragment manager, so the map lives and dies
        // with this fragment.
        childFragmentManager.beginTransaction().add(R.id.pmp_map_holder, mapView).commit();
        poiGroupFooter.setCocosFragmentReference(mapView);
        // An AR fragment still registered under "AR" in the parent manager is removed in the same
        // pass, so the rebuilt map is not covered by an old AR layer; commitAllowingStateLoss lets
        // this commit run even after state has been saved.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (arFragment != null && fragmentManager.findFragmentByTag("AR") != null) {
            transaction.remove(arFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Type 2 hides the blocker. Type 3 shows it with the bypass icon and text and the tag "3",
     * which matches PMPMapViewBlockerBypassed. Any other value leaves the blocker untouched.
     */
    private void updateBlocker(int blockerType) {
        if (blockerType == PMPMapConfig.NavigationStep_Arrived) {
            blockerLayout.setVisibility(View.GONE);
        } else if (blockerType == PMPMapConfig.NavigationStep_ByPassed) {
            blockerLayout.setVisibility(View.VISIBLE);
            blockerIcon.setImageResource(R.drawable.icon_bypass);
            blockerText.setText(getString(R.string.PMPMAP_NAV_BYPASS_DEST));
            blockerLayout.setTag(PMPMapViewBlockerBypassed);
        }
    }

    /**
     * Location names hold the floor id as a decimal string, and Integer.parseInt throws
     * NumberFormatException for anything else. The first map with that id is selected and the list
     * scrolls to it; with no match nothing changes.
     */
    private void selectMapForLocation(PMPLocation loc) {
        for (Maps map : PMPDataManager.getInstance(null).getResponseData().getMaps()) {
            if (map.getId() == Integer.parseInt(loc.getName())) {
                setSelectedMap(map, true);
                break;
            }
        }
    }

    /**
     * Logs a navigation event with both route ends by external id, the last navigation step as
     * "state" and is_ar_view as 1 or 0; stopNavigation calls it before it clears the route, so
     * both ends are still set.
     */
    private void logAnalyticsEvent(String event) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("from_POI", fromPoi != null ? fromPoi.getExternalId() : "");
        paramMap.put("to_POI", toPoi != null ? toPoi.getExternalId() : "");
        // For lastNavigationStep 0 or any value above 3, no "state" key is added.
        switch (lastNavigationStep){
            case PMPMapConfig.NavigationStep_OnTheWay:
                paramMap.put("state", "navigating");
                break;
            case PMPMapConfig.NavigationStep_Arrived:
                paramMap.put("state", "destination_arrival");
                break;
            case PMPMapConfig.NavigationStep_ByPassed:
                paramMap.put("state", "bypass_destination");
                break;
        }
        paramMap.put("is_ar_view", arViewActive ? 1 : 0);
        AnalyticsLogger.getInstance().logEvent(event, paramMap);
    }

    private void showSearchAround(boolean animate) {
        Pois poi = null;
        // The destination is looked up again in the data manager's POI list by numeric id, and the
        // search screen gets that object; timers are cancelled only when there is a destination.
        if(toPoi != null) {
            List<Pois> poisList = PMPDataManager.getInstance(null).getResponseData().getPois();

            poi = (Pois) CollectionUtils.find(
                    poisList,
                    new Predicate() {
                        @Override
                        public boolean evaluate(Object object) {
                            Pois tstPoi = (Pois)object;
                            if (tstPoi.getId() == toPoi.getId()) {
                                return true;
                            }
                            return false;
                        }
                    });

            cancelArrivalCloseTimer();
            cancelHideTimer();
        }


        SearchAroundFragment fragment = new SearchAroundFragment();
        Bundle b = new Bundle();
        // Without a found destination the search screen gets an empty bundle, without the gate or
        // the back-to-browsing flag.
        if(poi != null) {
            b.putParcelable("ARGS_GATE", poi);
            b.putBoolean("ARGS_BACK_TO_BROWSING", animate);
        }
        fragment.setArguments(b);
        // Added on top of fragment_container with a back stack entry, so back removes it;
        // showRouteOverview pops this stack as well.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, "PMPSearchAroundFragment")
                .addToBackStack(null)
                .commit();

    }

    /**
     * Map
     */

    private void selectCurrentMap() {
        // Follows the user's floor: without a location fix or map data nothing happens, and when
        // the list already shows the fix's floor it returns before any change.
        PMPLocation lastLocation = CoreEngine.getInstance().getLastLocation();
        if (lastLocation == null) {
            return;
        }

        Maps currentMap = null;
        int mapId = Integer.parseInt(lastLocation.getName());

        ResponseData data = PMPDataManager.getInstance(null).getResponseData();
        if (data == null) {
            return;
        }

        for (Maps m : data.getMaps()) {
            if ((int) m.getId() == mapId) {
                currentMap = m;
                break;
            }
        }

        if (mapListAdapter != null) {
            if (mapListAdapter.getSelectedMap().getId() == mapId) {
                return;
            }

            // currentMap stays null when the fix's floor id is missing from the maps, and
            // setSelectedMap ignores null.
            setSelectedMap(currentMap, true);
        }
    }

    private void showAreaMessage(boolean outdoor) {
        // outdoor true shows the not-in-coverage text; otherwise the current area's name goes into
        // the area message. Either way the area view is shown and hidden again 3 s later; a
        // detached fragment skips it all.
        if (!isAdded()) return;

        String areaMsg;
        TextView label = areaView.findViewById(R.id.area_msg);
        if (outdoor) {
            areaMsg = getString(R.string.PMPMAP_NOT_IN_COVERAGE);
            label.setText(areaMsg);
            setShowArea(true);
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setShowArea(false);
                }
            }, 3000);

            return;
        }

        Areas currentArea = null;

        if (!outdoor) {
            currentArea = CoreEngine.getInstance().getCurrentArea();
        }

        String areaName = "";

        if (currentArea != null) {
            areaName = PMPUtil.getLocalizedText(currentArea.getName());
        }

        if (areaName == null || areaName.isEmpty()) {
            // Used when the engine reports no area or an area whose localized name is empty.
            areaName = getString(R.string.PMPMAP_SANDS);
        }

        if (!outdoor) {
            areaMsg = String.format(getString(R.string.PMPMAP_CURRENT_AREA_MSG), areaName);
            SpannableString spannable = new SpannableString(areaMsg);
            StyleSpan bold = new StyleSpan(Typeface.BOLD);
            // Bolds the last areaName.length() characters, which is the name itself when the
            // format string ends with it; a 6-character name bolds the final 6 characters of the
            // message.
            spannable.setSpan(bold, areaMsg.length() - areaName.length(), areaMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setText(spannable);
        } else if (outdoor) {
            areaMsg = getString(R.string.PMPMAP_NOT_IN_COVERAGE);
            label.setText(areaMsg);
        }

        setShowArea(true);
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                setShowArea(false);
            }
        }, 3000);
    }

    private void registerArCallback() {
        // Lets the AR layer ask to show or hide the AR view; each request is checked 300 ms later
        // on the main thread, against the fields as they are then.
        ARManager.setARViewShowHideCallback(new ARManager.ArViewShowHideCallback() {
            @Override
            public void onArViewVisibilityChanged(boolean shouldShow) {
                mainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Acts only with camera permission, in navigation (VIEW_AR equals the
                        // navigating mode) and with the AR button gone, its state after the user
                        // opened AR; any other request is dropped.
                        if(!cameraPermission) {
                            return;
                        }
                        if(viewMode != VIEW_AR) {
                            return;
                        }
                        if(arIcon.getVisibility() == View.VISIBLE || arIcon.getVisibility() == View.INVISIBLE) {
                            return;
                        }

                        // A show request marks the sensor active and shows AR. A hide request
                        // shows AR again while the sensor is not marked active, and returns to the
                        // map only when it is.
                        if(shouldShow) {
                            arSensorActive = true;
                            showARView();
                        } else if (!arSensorActive){
                            showARView();
                        }
                        else {
                            showMapView();
                        }
                    }
                }, 300);

            }
        });
    }

    /***
     * bottombar updates
     */

    private void updateTabBarVisibility(boolean visible) {
        // Passes the wanted visibility to the host's tab bar callback when the host set one; route
        // and navigation screens hide the bar, browsing shows it.
        if(PMPMapSDK.getTabBarVisibilityUpdateCallback() != null) {
            PMPMapSDK.getTabBarVisibilityUpdateCallback().updateTabBarVisibilityUpdate(visible);
        }
    }

    private void showCameraPermissionDialog() {
        // At most one dialog at a time: while one is showing, further calls do nothing.
        if(cameraPermissionDialog != null && cameraPermissionDialog.isShowing()) {
            return;
        }

        cameraPermissionDialog = PMPUtil.showDialog(getContext(), getString(R.string.PMPMAP_ERROR_CAMERA_SERVICE_DISABLED_TITLE), getString(R.string.PMPMAP_ERROR_CAMERA_SERVICE_DISABLED_DESC), getString(R.string.PMPMAP_CANCEL), getString(R.string.PMPMAP_SEARCH_BUTTON_CONFIRM), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cameraPermissionDialog = null;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Camera, fine location and storage are requested together with
                // REQUEST_CAMERA_PERMISSION_CODE, whose result opens the AR view.
                requestPermissions(new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST_CAMERA_PERMISSION_CODE);
                cameraPermissionDialog = null;
            }
        });


    }

    private void setupToolbar() {
        // The title is set before centerToolbarTitle, which finds the title view by this text.
        toolbar.setTitle(R.string.PMPMAP_TITLE);
        centerToolbarTitle(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setOnMenuItemClickListener(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back clears focused POIs, the focused category and any selection before the
                // host's back callback runs, so no highlight is left if the fragment stays on
                // screen.
                PMPMapController.getInstance().setFocusPOIIds(null);
                PMPMapController.getInstance().setFocusPOICategoryId(0);
                PMPMapController.getInstance().deselectAllPOI();
                if(PMPMapSDK.getOnBackButtonClickedCallback() != null)
                    PMPMapSDK.getOnBackButtonClickedCallback().onMenuClicked(PMPMapFragment.this);
            }
        });
    }

    private void updateErrorHeader() {
        // Made visible first; ErrorType.None reaches the default branch, which hides it again.
        errorHeader.setVisibility(View.VISIBLE);

        switch (errorState) {
            default:
                errorHeader.setVisibility(View.GONE);
                break;
            case NoGPSSignal:
                errorHeader.messageView.setText(getLocalizedString("PMPMAP_ERROR_HEADER_NO_GPS"));
                break;
            case BluetoothDisabled:
                errorHeader.messageView.setText(R.string.PMPMAP_ERROR_HEADER_BLT_MSG);
                break;
            case NetworkConnection:
                errorHeader.messageView.setText(getLocalizedString("PMPMAP_ERROR_HEADER_NETWORK_CONNECTION"));
                break;
            case LocationServiceDisabled:
                errorHeader.messageView.setText(getLocalizedString("PMPMAP_ERROR_HEADER_NO_LOCATION_SERVICE"));
                break;
        }
    }

    /**
     * Looks up a string resource by name at run time, so the name must match a string resource in
     * the application package; without an SDK application it returns "".
     */
    public static String getLocalizedString(String stringName) {
        if(PMPMapSDK.getApplication() != null) {
            int resourceId = PMPMapSDK.getApplication().getResources().getIdentifier(stringName, "string", PMPMapSDK.getApplication().getPackageName());
            return PMPMapSDK.getApplication().getString(resourceId);

        }
        return "";
    }

    /**
     * Resolves the string in a locale chosen by id (1 English, 2 traditional Chinese, 3 simplified
     * Chinese, 4 Japanese, 5 Korean, anything else English) through a configuration context, so
     * the app's own locale stays as it is. Id 4 returns the Japanese version of the named string
     * when the app has one.
     */
    public static String getLocalizedStringWithSpecifiedLanguage(String stringName, int languageID) {
        if(PMPMapSDK.getApplication() != null) {
            Context context = PMPMapSDK.getApplication();
            Configuration config = context.getResources().getConfiguration();
            Configuration c = new Configuration(config);
            Locale locale;
            switch(languageID){
                case 1:
                    locale = Locale.ENGLISH;
                    break;
                case 2:
                    locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case 3:
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case 4:
                    locale = Locale.JAPANESE;
                    break;
                case 5:
                    locale = Locale.KOREAN;
                    break;
                default:
                    locale = Locale.ENGLISH;
            }
            c.setLocale(locale);
            Context localeContext = context.createConfigurationContext(c);


            int resourceId = PMPMapSDK.getApplication().getResources().getIdentifier(stringName, "string", PMPMapSDK.getApplication().getPackageName());
            return localeContext.getResources().getString(resourceId);
        }
        return "";
    }

    /**
     * Same lookup keyed by code: "en", "zh-Hant", "zh-Hans", "ja" and "ko" select those locales,
     * and any other code falls back to English.
     */
    public static String getLocalizedStringWithSpecifiedLanguage(String stringName, String languageCode) {
        if(PMPMapSDK.getApplication() != null) {
            Context context = PMPMapSDK.getApplication();
            Configuration config = context.getResources().getConfiguration();
            Configuration c = new Configuration(config);
            Locale locale;
            switch (languageCode) {
                case "en":
                    locale = Locale.ENGLISH;
                    break;
                case "zh-Hant":
                    locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case "zh-Hans":
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case "ja":
                    locale = Locale.JAPANESE;
                    break;
                case "ko":
                    locale = Locale.KOREAN;
                    break;
                default:
                    locale = Locale.ENGLISH;
            }
            c.setLocale(locale);
            Context localeContext = context.createConfigurationContext(c);


            int resourceId = PMPMapSDK.getApplication().getResources().getIdentifier(stringName, "string", PMPMapSDK.getApplication().getPackageName());
            return localeContext.getResources().getString(resourceId);
        }
        return "";
    }

        /**
         * Reads a string from the "data" preferences, opening them on first use; without an SDK
         * application or a stored value, defaultStr is returned.
         */
        public static String getUserDefaultString(String str, String defaultStr) {
        if(PMPMapSDK.getApplication() != null) {
            if(mySharedPreferences == null ) {
                mySharedPreferences = PMPMapSDK.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
            }
            return mySharedPreferences.getString(str, defaultStr);
        }
        return defaultStr;
    }

    private void setupContent() {
        // Called from onEngineInitialDone, onMapSceneInitated, onResume and the map-loaded
        // callback, so it runs many times: the language goes to the renderer on each call, and the
        // floor list is built once, on the first call that finds map data.
        Log.d("Map Fragment", "setupContent");

            // Language ids 1 to 5 map to the same codes as
            // getLocalizedStringWithSpecifiedLanguage, with "en" as fallback.
            String languageString = "en";
            int languageId = PMPMapSDK.getLangID();
            switch(languageId){
                case 1:
                    languageString = "en";
                    break;
                case 2:
                    languageString = "zh-Hant";
                    break;
                case 3:
                    languageString = "zh-Hans";
                    break;
                case 4:
                    languageString = "ja";
                    break;
                case 5:
                    languageString = "ko";
                    break;
                default:
                    languageString = "en";
            }
            nativeSetLangId(PMPMapSDK.getLangID(), languageString);
        if (mapListAdapter != null) {
            // Later calls only reattach the existing adapter; the list height, mode and delayed
            // selection below run only when the adapter is first built.
            floorSwitchListView.setAdapter(mapListAdapter);
        } else {
            // setup data
            ResponseData data = PMPDataManager.getInstance(getActivity()).getResponseData();
            // Without data nothing is built and mapListAdapter stays null, so the next call tries
            // again.
            if (data == null) {
                return;
            }
            if (data.getMaps() != null) {
                mapListAdapter = new FloorSelection(data.getMaps());
                // When the adapter starts without a selection, the controller's current floor is
                // chosen if it matches a map, else the first map flagged as default.
                if (mapListAdapter.getSelectedMap() == null) {
                    boolean selected = false;
                    for (Maps maps : data.getMaps()) {
                        if (maps.getId() == PMPMapController.getInstance().getCurrentFloorId()) {
                            mapListAdapter.setSelectedMap(maps);
                            selected = true;
                            break;
                        }
                    }
                    if (!selected) {
                        for (Maps maps : data.getMaps()) {
                            if (maps.getDefaultProperty()) {
                                mapListAdapter.setSelectedMap(maps);
                                break;
                            }
                        }
                    }
                }
                mapListAdapter.setOnFloorSelectedListener(new FloorSelection.OnFloorSelectedListener() {
                    @Override
                    public void onFloorSelected(Maps map) {
                        setSelectedMap(map, true);
                        // In navigation (VIEW_AR equals the navigating mode) picking a floor turns
                        // recenter mode on; otherwise the engine returns to browsing, so the map
                        // stops following the user.
                        if (getViewMode() == VIEW_AR) {
                            CoreEngine.getInstance().setRecenterModeEnable(true);
                        } else {
                            CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeBrowsing);
                        }
                    }
                });
                floorSwitchListView.setAdapter(mapListAdapter);
            }

            ViewGroup.LayoutParams params = floorSwitchListView.getLayoutParams();
            if(PMPMapSDK.getMapUISetting().getNumOfVisibleCell() == 0.0) {
                // With no visible-cell count (0.0) the list is tall enough for every floor, else
                // for that many cells: cell height 48 with 6 floors gives 288, and 3.5 visible
                // cells give (int) 168.
                params.height = PMPMapSDK.getMapUISetting().getFloorCellHeight() * data.getMaps().size();
            } else {
                params.height = (int) (PMPMapSDK.getMapUISetting().getFloorCellHeight() * PMPMapSDK.getMapUISetting().getNumOfVisibleCell());
            }
            floorSwitchListView.setLayoutParams(params);

            updateErrorHeader();
            // Applies the current mode again now that the adapter exists, since setViewMode shows
            // the floor list only when mapListAdapter is set.
            setViewMode(viewMode);
            // POI, brand or category arguments mark the map as opened with a filter, reported as
            // from_external in analytics.
            if(getArguments() != null && (getArguments().getStringArray("POI_IDS") != null || getArguments().getString("BRAND_ID") != null || getArguments().getString("POI_CATEGORY_ID") != null)) {
                filterApplied = true;
            }
            // Runs 700 ms later on a handler of the calling thread's looper: it restores a
            // selected POI or loads the POI group from the arguments, then scrolls the list to the
            // selected floor. isAdded drops it if the fragment was detached meanwhile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isAdded()) return;
                    if (callback != null) {
                        callback.onSecondaryAction();
                    }

                    if (selectedPoi != null){
                        setSelectedPOI(selectedPoi);
                    } else {
                        showPOIGroupIfNeeded();
                    }
                    setSelectedMap(mapListAdapter.getSelectedMap(), true);

                }
            }, 700);
        }

    }

    private void showSearch() {
        // Needs map data; the search screen gets this fragment's own arguments, so its filters
        // carry over.
        ResponseData data = PMPDataManager.getInstance(getActivity()).getResponseData();
        if (data == null) {
            return;
        }

        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(getArguments());


        // replace rather than add, with a back stack entry, so back brings back what
        // fragment_container held.
        getChildFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_container, fragment)
                .commit();

        AnalyticsLogger.getInstance().logEvent("Search_Open");
    }

    private boolean hasPathToSelectedPoi() {
        // False without a location fix or a selected POI; otherwise the engine's result of
        // searching a path from the fix to the POI's id.
        if(CoreEngine.getInstance().getLastLocation() != null && selectedPoi != null)
        {
            return CoreEngine.getInstance().searchPathToPoi((int)selectedPoi.getId());
        }
        return false;
    }

    private void nativeSetLangId(int langId, String langCode) {
        MapRenderer.getShared().setLanguage(langId, langCode);
    }

    private void nativeSetGLFrameSize(float density, int width, int height) {
        MapRenderer.getShared().setFrameSize(density, width, height);
    }

    private boolean nativeShowingARScene() {
        return MapRenderer.getShared().isARShowing();
    }

    private void showLuggageHint(){
        // Shows the luggage hint at most once per day, and only for a route that crosses an
        // age-restricted path or ends at a POI whose external id ends in "G" or "P"; without a
        // path result nothing happens.
        PathResult result = CoreEngine.getInstance().getPathResult();
        if(null != result){

            boolean needShow = false;
            if(result.getHasAgeRestrictedPath()>0) {
                needShow = true;
            }else {
                if (null != toPoi) {
                    // Only the destination's external id is checked, not the origin's.
                    if(toPoi.getExternalId().endsWith("G")
                            || toPoi.getExternalId().endsWith("P")){
                        needShow = true;
                    }
                }
            }

            long lastShowTime = PMPUtil.getPreferences(getActivity()).getLong("LUGGAGE_SHOW_TIME", -1);
            long currentTime = System.currentTimeMillis();
            int diff = -1;
            // No stored time means the hint was never shown, which counts as one day.
            if (lastShowTime == -1) {                          //first time show
                diff = 1;
            } else {
                // Whole days since the last showing, truncated: 36 h is 129600000 ms, 129600 s, 1
                // day, so the hint shows; 20 h gives 0 and it does not.
                long diffTime = currentTime - lastShowTime;
                diffTime = diffTime / 1000;
                diffTime = diffTime / (60 * 60 * 24);
                diff = (int) diffTime;
            }

            if (needShow && diff >= 1) {
                // The time is written with commit, synchronously, before the hint appears, so a
                // second route soon after does not show it again.
                PMPUtil.getPreferences(getActivity()).edit().putLong("LUGGAGE_SHOW_TIME", System.currentTimeMillis()).commit();
                luggageHintView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void searchLuggageStorage(){
        // Collects POIs tagged as luggage storage and shows them as a POI list on the map.
        List<Pois> pois = new ArrayList<>();
        ArrayList<Tags> tagsList = PMPMapSDK.getTagList();
        ArrayList<Tags> luggageStorages = new ArrayList<>();
        for(Tags tags : tagsList){
            // Tags qualify by case-insensitive substring match of "luggage storage" in their name.
            if(tags.getName().toLowerCase().indexOf("luggage storage".toLowerCase())!=-1){
                luggageStorages.add(tags);
            }
        }
        // The first matching tag adds the POI and continue nextPoi moves on, so a POI with several
        // luggage tags is added once; each is mapped to the server response POI with the same
        // external id.
        nextPoi: for(Poi poi : PMPServerManager.getShared().getSandsResponseData().getPoi()){
            for(int id : poi.getTagsId()){
                for(Tags tags : luggageStorages){
                    if((int) tags.getId()==id &&
                            tags.getName().toLowerCase().indexOf("luggage storage".toLowerCase())!=-1){
                        pois.add(findMatchingPois(poi));
                        continue nextPoi;
                    }
                }
            }
        }
        // Two or more results open in list mode and focused; a single result is shown without list
        // mode or focus.
        if(!pois.isEmpty()){
            showPOIListOnMap(pois, "",
                    pois.size() > 1, pois.size() > 1, pois.size() > 1, pois.size() > 1);
        }
    }

    private void startNavigation() {
        // Needs a location fix and a selected POI; otherwise nothing happens.
        if (CoreEngine.getInstance().getLastLocation() != null && selectedPoi != null) {
            // The notification view and both footers are set up for the new destination before the
            // path search.
            notificationView.setNotificationType(1);
            navigatingFooter.setPOIName(PMPUtil.getLocalizedText(selectedPoi.getName()));
            arNavigatingFooter.setPOIName(PMPUtil.getLocalizedText(selectedPoi.getName()));

            // Navigation mode, zoom, floor and tab bar change only when the engine finds a path
            // from the fix to the POI; the overview flag, gate check, compass hint and
            // Navigate_Start event below follow either way.
            if (CoreEngine.getInstance().searchPathToPoi(((int) selectedPoi.getId()))) {
                // Origin location has path to target location
                PMPMapController.getInstance().setEnablePathOverview(false);
                // The not-navigating step matches no case in onStepStepMessageUpdate, so this call
                // only records it as lastNavigationStep and forwards it to the AR layer.
                onStepStepMessageUpdate(PMPMapConfig.NavigationStep_NotNavigating, null, null, null, 0, 0);
                CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeNavigating);
                Coord mapCoord = PMPMapController.getInstance().getMapCoord();
                // Only the scale of the current map coordinate changes, to the data's default
                // zoom.
                mapCoord.scale = (float) PMPDataManager.getInstance(null).getResponseData().getMapDefaultZoom();
                PMPMapController.getInstance().setMapCoord(mapCoord);
                // routing mode
                setViewMode(PMPMapViewModeNavigating);
                // The floor of the location fix is selected so navigation starts on the user's
                // floor.
                int floorId = Integer.parseInt(CoreEngine.getInstance().getLastLocation().getName());
                for (Maps map : PMPDataManager.getInstance(getActivity()).getResponseData().getMaps()) {
                    if (map.getId() == floorId) {
                        setSelectedMap(map, true);
                        break;
                    }
                }
                updateTabBarVisibility(false);
            }

            PMPMapController.getInstance().setOverviewing(false);

            // toPoi must be set here, since the predicate reads its id for each gate id.
            Integer match = CollectionUtils.find(PMPDataManager.getInstance(getActivity()).getResponseData().getGateIds(), new Predicate<Integer>() {
                @Override
                public boolean evaluate(Integer object) {
                    return object.intValue() == toPoi.getId();
                }
            });
            // The destination counts as a gate only when its id is one of the gate ids.
            destinationIsGate.set(match != null);
            // An empty map clears the per-floor counts on the floor list.
            changeMapIndicator(new HashMap<>(), false);

            // The hint is raised above everything with a large Z so it covers the map; the
            // understand button hides it.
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
        if (viewMode == PMPMapViewModeNavigating) {
            // Logged before fromPoi and toPoi are cleared, so the event still carries both ends.
            logAnalyticsEvent("Navigate_Close");
        }

        setShowSelectionHeader(false);
        inStartPointMode = false;
        fromPoi = null;
        toPoi = null;
        arViewActive = false;
        arAnalyticsLogged = false;
        mapViewAnalyticsLogged = false;
        if(null != compassHintLayout) {
            compassHintLayout.setVisibility(View.GONE);
        }
        // While the mode is still route overview or navigating, clearing the selection keeps the
        // mode; the explicit normal mode follows below.
        setSelectedPOI(null);
        PMPMapController.getInstance().setFocusPOIIds(null);
        changeMapIndicator(new HashMap<>(), false);

        setViewMode(PMPMapViewModeNormal);
        CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeBrowsing);
        PMPMapController.getInstance().setOverviewing(false);
        // State 16 reaches the default branch of toggleInteractionBlocker and hides any blocker;
        // the setViewMode call just above has re-enabled the blocker, so the call is not skipped
        // for that reason.
        toggleInteractionBlocker(16, null, null);

        PMPMapController.getInstance().setEnablePathOverview(false);

        updateTabBarVisibility(true);

        // The engine's search result is cleared on the map's GL thread instead of here.
        mapView.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                CoreEngine.getInstance().clearSearchResult();
            }
        });

        cancelArrivalCloseTimer();

        // 200 ms later the map view is restored if AR had the camera ready.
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
        mapViewIcon.setVisibility(View.INVISIBLE);


        if (mapView != null && mapView.getGLView().getVisibility() != View.VISIBLE) {
            mapView.getGLView().setVisibility(View.VISIBLE);
        }
        // An AR fragment still registered under "AR" is removed after an empty AR scene is loaded,
        // and the reference is dropped so the next AR entry starts fresh.
        FragmentManager fManager = getFragmentManager();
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
        // With the AR fragment gone, the AR surface is made visible again when the AR layer is
        // initialised.
        if (ARManager.isInit()) {
            SurfaceView v = ARManager.getSurfaceView();
            if (v != null)
                v.setVisibility(View.VISIBLE);
        }
    }

    private void openPoiDetail() {
        // Needs selectedPoi: the host's detail view is opened by external id and the visit is
        // logged as Search_View_Poi.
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
        // The last section starts at length - 2. With 5 indicators and a fitting route, index -1
        // disables only previous, 3 disables only next, and 0 to 2 enable both. With 2 indicators
        // and no fit, index 0 equals both bounds and only next is disabled, since the max check
        // comes first.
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

    private void showRouteStep() {
        RouteStepIndicator[] indicators = CoreEngine.getInstance().getRouteStepIndicators();
        // -1 turns the path overview on and fits the whole route from the first to the last
        // indicator; any other index fits only its section with the overview off.
        if (currentStepIndex == -1) {
            PMPMapController.getInstance().setEnablePathOverview(true);
            fitRouteSection(0, indicators.length - 1);
        } else {
            PMPMapController.getInstance().setEnablePathOverview(false);
            fitRouteSection(currentStepIndex, currentStepIndex + 1);
        }
    }

    private void locateMe() {
        // Needs a location fix. The fix is always centred and the zoom reset; then the mode
        // decides: browsing switches to the fix's floor and enters locate-me mode, locate-me
        // toggles recenter mode, and other modes keep only the jump.
        if (CoreEngine.getInstance().getLastLocation() != null) {
            Maps m = null;
            if (PMPDataManager.getInstance(null).getResponseData() == null) {
                return;
            }
            int floorId = Integer.parseInt(CoreEngine.getInstance().getLastLocation().getName());
            // The fix is centred at half the screen size in dp: 1080 × 2160 px at density 3 puts
            // it at (180, 360).
            PMPMapController.getInstance().jumpToPosition((int) CoreEngine.getInstance().getLastLocation().getX(),
                    (int) CoreEngine.getInstance().getLastLocation().getY(), getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density / 2, getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density / 2);
            int lastFloorId = 0;

            int mx = 0;
            int my = 0;

            // The starting floor and screen centre are read before the floor changes, for the
            // analytics record; without a floor list they stay 0.
            if (mapListAdapter != null) {
                lastFloorId = (int) mapListAdapter.getSelectedMap().getId();
                mx = PMPMapController.getInstance().getScreenCenterX();
                my = PMPMapController.getInstance().getScreenCenterY();
            }
            Coord mapCoord = PMPMapController.getInstance().getMapCoord();
            mapCoord.scale = (float) PMPDataManager.getInstance(null).getResponseData().getMapDefaultZoom();
            PMPMapController.getInstance().setMapCoord(mapCoord);
            int mode = CoreEngine.getInstance().getMapMode();
            if (mode == PMPMapConfig.PMPMapModeBrowsing) {
                int floor = Integer.parseInt(CoreEngine.getInstance().getLastLocation().getName());
                for (Maps map : PMPDataManager.getInstance(null).getResponseData().getMaps()) {
                    if ((int) map.getId() == floor) {
                        m = map;
                        break;
                    }
                }
                // setSelectedMap ignores m when the fix's floor is missing from the maps.
                if (mapListAdapter != null && mapListAdapter.getSelectedMap().getId() != floor) {
                    setSelectedMap(m, true);
                }
                CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeLocateMe);
                Map<String, Object> placement = new HashMap<>();
                placement.put("from_floor_id", lastFloorId + "");
                placement.put("to_floor_id", mapListAdapter != null ? (int) mapListAdapter.getSelectedMap().getId() + "" : "0");
                placement.put("from_x", mx);
                placement.put("from_y", my);
                placement.put("to_x", PMPMapController.getInstance().getScreenCenterX()+"");
                placement.put("to_y", PMPMapController.getInstance().getScreenCenterY()+"");
                // Route overview and navigation log Navigate_Locate_Me, any other mode
                // Main_Locate_Me.
                if (viewMode == PMPMapViewModeRouteOverview || viewMode == PMPMapViewModeNavigating) {
                    AnalyticsLogger.getInstance().logEvent("Navigate_Locate_Me", placement);
                } else {
                    AnalyticsLogger.getInstance().logEvent("Main_Locate_Me", placement);
                }
            } else if ((mode == PMPMapConfig.PMPMapModeLocateMe)) {
                if (CoreEngine.getInstance().isRecenterModeEnable()) {
                    CoreEngine.getInstance().setRecenterModeEnable(false);
                } else {
                    CoreEngine.getInstance().setRecenterModeEnable(true);
                }
                CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeLocateMe);
            }
        }
    }

    private boolean isRouteFitInView() {
        // Decides whether the whole route can be shown at once: the scale needed to fit the start
        // and end indicators with the preview's padding is compared with the smallest image
        // threshold of the selected floor. Needs at least one indicator and a floor list with a
        // selection.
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
        padding.top = (routeOverviewHeader.getHeight() + notificationView.getHeight() +
                errorHeader.getHeight() + 56) / metrics.density + 20.0F;
        padding.bottom = (routeOverviewFooter.getHeight() + 24) / metrics.density + 20.0F;

        float scale = PMPMapController.getInstance().scaleForBounds(rect, padding);
        Maps floor = mapListAdapter.getSelectedMap();
        // With image thresholds 2.0 and 3.5 the limit is 2.0, so a required scale of 1.8 fits and
        // 2.4 does not; a floor without images keeps Float.MAX_VALUE, so any finite scale fits.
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

    public static String setUserDefaultString(String key, byte[] bytes) {
        // Decodes the bytes as UTF-8 and stores them with apply, which writes in the background;
        // returns "success" once queued, or "fail" without an SDK application.
        String succ = "fail";
        if (PMPMapSDK.getApplication() != null) {
            if (mySharedPreferences == null)
                mySharedPreferences = PMPMapSDK.getApplication().getSharedPreferences(
                        "data", Context.MODE_PRIVATE);

            String values = (new String(bytes, Charset.forName("UTF-8")));
            mySharedPreferences.edit().putString(key, values).apply();

            succ = "success";
        }
        return succ;
    }

    private void checkBluetoothState() {
        // Shows the not-in-coverage message only when Bluetooth is on, location is enabled and
        // there is no fix yet; it changes no error state.
        boolean enabled = false;
        BluetoothAdapter mBluetoothAdapter = null;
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

            if (CoreEngine.getInstance().getLastLocation() == null) {
                showAreaMessage(true);
            }

        }
    }

    /**
     * Creates and attaches the camera frame only once. cameraContainer must already be set.
     */
    private void initCameraView() {
        if (cameraFrame == null) {
            cameraFrame = new FrameLayout(getContext());
            cameraFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            ViewAngleHelper.getCameraHelper(getContext()).attachCameraView(getContext(), cameraFrame);
            cameraContainer.addView(cameraFrame);
        }
    }

    private void startArIfAvailable() {
        if (checkCamera()) {
            startAr();
        }
    }

    private boolean checkCamera() {
        // True only with camera hardware and permission, after making sure the camera view exists;
        // without permission it registers this fragment as camera callback and returns false.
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

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupMapView();
    }

    @Override
    public void onCameraFacedDown() {

        Log.d("Map Fragment", "Map - onCameraFacedDown : " + nativeShowingARScene());
        // Facing down closes AR only while navigating with AR active and the AR scene showing; the
        // floor list comes back.
        if (CoreEngine.getInstance().getMapMode() == PMPMapConfig.PMPMapModeNavigating &&
                arViewActive && nativeShowingARScene()) {
            Log.d("Map Fragment", "Dismiss AR");

            arViewActive = false;

            stopAr();

            floorSwitchListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCameraFacedFront() {

        if(cameraFacingLocked) {
            return;
        }

        Log.d("Map Fragment", "Map - onCameraFacedFront : " + nativeShowingARScene());
        // Facing up opens AR only while navigating, with AR off, no AR scene showing, AR
        // navigation enabled and no blocker on screen, so a lift or transit blocker keeps AR
        // closed.
        if (CoreEngine.getInstance().getMapMode() == PMPMapConfig.PMPMapModeNavigating &&
                !arViewActive && !nativeShowingARScene() &&
                PMPMapConfig.getSharedConfig().getEnableARNavigation(getContext()) &&
                blockerLayout.getVisibility() != View.VISIBLE) {
            Log.d("Map Fragment", "Show AR");

            startArIfAvailable();

            floorSwitchListView.setVisibility(View.GONE);
            arViewActive = true;
        }
    }

    private void startAr() {
        // Shows the camera, picks the guides from the current step, passes the saved flight's
        // details to the AR layer and hides the 2D navigation views.
        setCameraVisibility(true);

        int step = CoreEngine.getInstance().getCurrentNavigationStep();

        boolean showDepartureGuide = false;
        boolean showArrivalGuide = false;
        boolean showTransferGuide = false;

        // Arrival shows only the departure guide, a bypassed destination shows arrival, departure
        // and transfer guides, and any other step shows none.
        if (step == PMPMapConfig.NavigationStep_Arrived) {
            showDepartureGuide = true;
        } else if (step == PMPMapConfig.NavigationStep_ByPassed) {
            showArrivalGuide = true;
            showDepartureGuide = true;
            showTransferGuide = true;
        }

        String mtelRecordId = "";
        String flightNo = "";
        String gateCode = "";
        String flightStatus = "";
        String departureTime = "";
        SaveUserFlightResponse flightResponse = CmsDataManager.getInstance().getSavedFlightResponse();
        // Each flight field defaults to "" when there is no saved flight or the field is empty, so
        // the AR call never receives null for them.
        if (flightResponse != null && flightResponse.getResult() != null) {
            Result result = flightResponse.getResult();

            mtelRecordId = TextUtils.isEmpty(result.getMtelRecordId()) ? "" : result.getMtelRecordId();
            flightNo = TextUtils.isEmpty(result.getFlightNo()) ? "" : result.getFlightNo();
            gateCode = TextUtils.isEmpty(result.getGateCode()) ? "" : result.getGateCode();
            flightStatus = TextUtils.isEmpty(result.getFlightStatus()) ? "" : result.getFlightStatus();
            departureTime = TextUtils.isEmpty(result.getDepartureTime()) ? "" : result.getDepartureTime();
        }

        PMPMapController.getInstance().addARCallback(this);
        // The AR layer gets the toolbar and AR footer heights in pixels and the device's view
        // angle for laying out its scene.
        PMPMapController.getInstance().showAR(toolbar.getHeight(),
                arNavigatingFooter.getHeight(),
                ViewAngleHelper.getInstance(getContext()).getAngle(),
                showArrivalGuide, showDepartureGuide, showTransferGuide,
                mtelRecordId, flightNo, gateCode,
                flightStatus, departureTime);

        // hide views
        floorSwitchListView.setVisibility(View.INVISIBLE);
        navigatingHeader.setVisibility(View.GONE);
        navigatingFooter.setVisibility(View.GONE);
        arNavigatingFooter.setVisibility(View.VISIBLE);
        compassButton.setVisibility(View.GONE);
        recenterButton.setVisibility(View.GONE);
        recenterImage.setVisibility(View.GONE);

        // The screen is kept on while AR runs; stopAr clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The blocker follows the current step: arrival hides it and a bypass shows the bypass
        // blocker.
        updateBlocker(step);
    }

    private void stopAr() {
        // Undoes startAr: the AR callback is removed, the map container loses its ABOVE rule so it
        // fills down to the bottom, the map scene comes back and the 2D navigation views return.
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
        // Timer tasks run off the main thread, so the navigating header's close action, which
        // stops navigation and changes views, is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigatingHeader.getOnCloseClickedListener().run();
            }
        });
    }

    public void adjustToolbarHeight(int height) {
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();

        layoutParams.height += height;
    }

    public void changeMapIndicator(HashMap mapData, boolean force){

        // mapData maps floor id to the text shown for that floor in the list, a POI count in
        // setForcuPOIIds and showPOIListOnMap. force also scrolls the list to the selected floor,
        // or to the top without one. Before the floor list exists nothing happens.
        if (mapListAdapter != null) {
            mapListAdapter.setMapData(mapData);
            mapListAdapter.notifyDataSetChanged();

            if (force) {
                int indx = 0;
                if (mapListAdapter.getSelectedItem() != null) {
                    indx = mapListAdapter.getPosition(mapListAdapter.getSelectedItem());
                    floorSwitchListView.setSelection(indx);
                } else {
                    floorSwitchListView.setSelection(0);
                }
            }
        }
    }

    public boolean checkCameraPermissionGranted() {
        boolean permissionGranted;
        // From Android 6.0 both camera and fine location are required and checked every time;
        // before that a granted result is cached, and an initialised AR layer counts as granted.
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
        // Hides the map surface and releases its drawing surface.
        mapView.getSurfaceView().setVisibility(View.INVISIBLE);
        mapView.getSurfaceView().getHolder().getSurface().release();
    }

    public void closeNavigating(){
        // Ends navigation and then reloads the POI group from the arguments, if any.
        this.stopNavigation();
        this.showPOIGroupIfNeeded();
    }

    public void closeSelectLocation() {

        // Redraws the route after the start location has changed.
        drawWalkingPath();
    }

    @Override
    public void didCompassUpdated(double heading) {
        // The compass heading goes to the AR layer unchanged.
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
        // Location updates are used only once the map scene exists, the map surface is present and
        // the fragment is resumed.
        if (PMPMapController.getInstance().isMapSceneInitated() && mapView.getSurfaceView() != null && this.isResumed()) {

            // The share item appears once a fix exists, when the UI setting allows sharing.
            if (PMPMapSDK.getMapUISetting().isShowShareButton() && CoreEngine.getInstance().getLastLocation() != null) {
                MenuItem shareItem = toolbar.getMenu().findItem(R.id.menu_share);
                if (shareItem != null) shareItem.setVisible(true);
            }

            // The first fix locates the user, shows the area message and selects the fix's floor;
            // afterwards the flag is cleared so later fixes only follow floors.
            if (firstLocationPending) {
                CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeBrowsing);
                this.locateMe();
                this.showAreaMessage(false);
                this.selectMapForLocation(location);
                firstLocationPending = false;
            } else {
                int mapMode = CoreEngine.getInstance().getMapMode();
                // Later fixes move the floor list only in navigation or locate-me mode, and only
                // when the fix's floor differs from the selected one, so in browsing the floor the
                // user picked stays.
                if (mapMode == PMPMapConfig.PMPMapModeNavigating || mapMode == PMPMapConfig.PMPMapModeLocateMe) {
                    int currentFloorId = -1;
                    if (mapListAdapter != null &&
                            mapListAdapter.getSelectedItem() != null) {
                        currentFloorId = (int) mapListAdapter.getSelectedItem().getId();
                    }
                    int newFloorId = Integer.parseInt(location.getName());
                    if (currentFloorId != newFloorId) {
                        this.selectMapForLocation(location);
                    }
                }
            }

            arNavigatingFooter.setCurrentLoc(CoreEngine.getInstance().getCurrentAreaName() + " " + CoreEngine.getInstance().getCurrentMapName());

            if (CoreEngine.getInstance().getMapMode() == PMPMapConfig.PMPMapModeNavigating &&
                    arCameraReady) {

                // Inside the fixed area the AR layer gets character 1 and outside character 0,
                // each only when the location crosses the area's edge.
                if (isInsideArea(location)) {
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
        // Beacon lists produced during playback are not stored in the config.
        if (PMPLocationManager.getShared().isPlayback() == false) {
            PMPMapConfig.getSharedConfig().setBeacons(list);
        }
    }

    @Override
    public void didOutdoorLocationsUpdated() {
    }

    public void drawWalkingPath(){
        // Recomputes the route preview from fromPoi, or from the location fix, to toPoi; on
        // success it fills the footer, floor title, notification type and step index and shows the
        // first section once the header and floor item have been laid out.
        PathResult pathResult = CoreEngine.getInstance().getPathResult();

        boolean isFromPoiAgeRestricted = false;
        // Before any path, or after one with no age-restricted segment, the origin counts as
        // age-restricted only when its external id ends in "G" or "P". After a path that crossed
        // an age-restricted segment, the origin is always treated as restricted.
        if (pathResult == null || pathResult.getHasAgeRestrictedPath() == 0) {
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
        // The path is searched when neither end is age-restricted or the user has accepted such
        // routes with the header switch; otherwise the prompt asks first.
        if ((!isFromPoiAgeRestricted && !isToPoiAgeRestricted) || this.routeOverviewHeader.getAgeRestrictedModeSwitchState()) {

            PMPMapController.getInstance().setOverviewing(true);

            PMPMapController.getInstance().setFocusPOIIds(null);
            // With neither a fix nor an origin POI nothing is searched and the block below hides
            // the footer, buttons and floor item.
            if (CoreEngine.getInstance().getLastLocation() != null || this.fromPoi != null) {

                int fromPOIID = this.fromPoi != null ? (int) this.fromPoi.getId() : -1;
                int toPOIID = this.toPoi != null ? (int) this.toPoi.getId() : -1;

                boolean foundPath = false;

                // No origin POI means starting at the fix, so the start and locate buttons show.
                // With an origin POI equal to the destination no search runs, foundPath stays
                // false and the not-found dialog follows.
                if (fromPOIID == -1) {
                    foundPath = CoreEngine.getInstance().searchPathToPoi(toPOIID);
                    startNavButton.setVisibility(View.VISIBLE);
                    locateButton.setVisibility(View.VISIBLE);

                } else {
                    if (fromPOIID != toPOIID) {
                        foundPath = CoreEngine.getInstance().searchPathFromPoiToPoi(fromPOIID, toPOIID);
                    }

                    startNavButton.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }

                if (toPOIID != -1) {
                    PMPMapController.getInstance().setSelectedPOIId(toPOIID);
                }

                if (foundPath) {

                    floorItemView.setVisibility(View.VISIBLE);
                    routeOverviewFooter.setVisibility(View.VISIBLE);
                    int duration = (int) CoreEngine.getInstance().getNavigationTotalTime();
                    routeOverviewFooter.setDuration(duration);

                    // The floor follows the origin: the fix's floor without an origin POI, else
                    // the origin POI's map.
                    int mapId = -1;
                    if (fromPOIID == -1) {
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

                        floorItemView.setTitle(mapListAdapter.getSelectedItem().getName());
                    }

                    floorItemView.setIndictorText(null);
                    floorItemView.setSelected(true);

                    int[] schedule = new int[1];
                    CoreEngine.getInstance().parseScheduleByPoi((int) this.selectedPoi.getId(), schedule);

                    // An immigration check on the route takes precedence over a security check
                    // when the notification type is chosen.
                    if (CoreEngine.getInstance().checkResultPathType(Edge.PathType.Immigration_Check.getValue())) {
                        notificationView.setNotificationType(2);
                    }else {
                        if (CoreEngine.getInstance().checkResultPathType(Edge.PathType.Security_Check.getValue())) {
                            notificationView.setNotificationType(4);
                        } else {
                            notificationView.setNotificationType(1);
                        }
                    }

                    // A route that fits on screen starts at the overview (-1), any other at its
                    // first section.
                    if (isRouteFitInView()) {
                        currentStepIndex = -1;
                    } else {
                        currentStepIndex = 0;
                    }

                    updateStepButtons();

                    // Step buttons appear only with more than 2 indicators, that is at least two
                    // sections.
                    if (CoreEngine.getInstance().getRouteStepIndicators().length > 2) {
                        routeOverviewFooter.setShowStep(true);
                    } else {
                        routeOverviewFooter.setShowStep(false);
                    }

                    // The section fit needs the header and footer heights for its padding, so it
                    // waits for the next layout of the header or the floor item and skips the fit
                    // while either height is 0; the listener then removes itself from the view
                    // that fired.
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
                    // Returning keeps the buttons and footer shown; the hide block below is
                    // reached only without a path or without any start.
                    return;
                } else {
                    // The dialog reports the missing path; the destination stays selected and the
                    // origin falls back to the current location, shown as a faded choose-start
                    // label.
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
            locateButton.setVisibility(View.GONE);
            startNavButton.setVisibility(View.GONE);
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

    public CocosFragment.Listener getCocosFragmentCallback() {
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
        // Any returning activity result, whatever its request code, applies the shared config.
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
        if (cameraContainer.getVisibility() != View.GONE) {
            if (blockerLayout.getTag() != null && blockerLayout.getTag().equals(PMPMapViewBlockerBypassed)) {
                blockerLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAwayFromRoute() {

    }

    @Override
    public void onBypassDestination() {
        if (cameraContainer.getVisibility() != View.GONE) {
            blockerLayout.setVisibility(View.VISIBLE);
            blockerIcon.setImageResource(R.drawable.icon_bypass);
            blockerText.setText(getString(R.string.PMPMAP_NAV_BYPASS_DEST));
            blockerLayout.setTag(PMPMapViewBlockerBypassed);
        } else {
            if (blockerLayout.getTag() != null && blockerLayout.getTag().equals(PMPMapViewBlockerBypassed)) {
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

        // Analytics and SDK initialisation run before any view exists.
        AnalyticsLogger.getInstance().logEvent("Main_Open_Map");

        SdkInitializer.initialize(getActivity().getApplication());

        //***** Notification initialization

        //Notification callback
        IntentFilter intentFilter = new IntentFilter();
        // Notifications come through LocalBroadcastManager, which delivers in process on the main
        // thread; each non-null PMPNotification joins the banner queue. The receiver is removed in
        // onDestroy.
        intentFilter.addAction("BROADCAST_NOTIFICATION_ACTION");
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Map Fragment", "Notification!");

                PMPNotification notification = (PMPNotification) intent.getSerializableExtra("NOTIFICATION_KEY");
                if (notification != null) {
                    proximityView.enqueue(notification);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, intentFilter);

        //PathForeSeeingDistance config
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("PREF_PMP_LOCATION_SETTINGS",
                Context.MODE_PRIVATE);
        // The path fore-seeing distance comes from the location settings preferences, 20 when
        // never set, and is passed to the engine on every create.
        int pathForeSeeingDistance = sharedPreferences.getInt(getString(R.string.Preference_PathForeSeeingDistance), 20); //default: 20
        CoreEngine.getInstance().setPathForeSeeingDistance(pathForeSeeingDistance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears any route left in the shared engine before the views are built.
        CoreEngine.getInstance().clearSearchResult();

        // Messages the SDK pushes for the map go to the banner.
        PMPMapSDK.setSandsShowMessageOnMapCallback(new SandsShowMessageOnMapCallback() {
            @Override
            public void pushMessage(com.fensara.mapsdk.cms.model.sands.Result result) {
                proximityView.pushResult(result);
            }
        });



        // The fragment's resources take the SDK language before inflation, so the layout and later
        // getString calls use it; ids 1 to 5 map as in getLocalizedStringWithSpecifiedLanguage,
        // with English as fallback.
        final Configuration configuration = new Configuration(getResources().getConfiguration());
        int langSet = PMPMapSDK.getLangID();
        Locale newLocale;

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
        floorSwitchListView = (ListView) view.findViewById(R.id.floor_switch_listview);
        ViewGroup.LayoutParams params = floorSwitchListView.getLayoutParams();
        params.width = PMPMapSDK.getMapUISetting().getFloorSwitchWidth();
        floorSwitchListView.setLayoutParams(params);

        luggageHintView = view.findViewById(R.id.luggage_view);
        luggageOkText = (TextView) view.findViewById(R.id.luggage_ok);
        luggageStoreText = (TextView) view.findViewById(R.id.luggage_store);
        // Hidden until showLuggageHint or onReroute shows it.
        luggageHintView.setVisibility(View.GONE);
        // OK dismisses the hint and logs state 0; the store choice logs state 1, closes the
        // preview, ends navigation and shows luggage storage POIs instead.
        luggageOkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                luggageHintView.setVisibility(View.GONE);
                Map<String, Object> tmpMap = new HashMap<>();
                tmpMap.put("state", 0);
                AnalyticsLogger.getInstance().logEvent("Navigate_Close_Preview", tmpMap);
                AnalyticsLogger.getInstance().logEvent("Navigate_Show_Luggage_Reminder", tmpMap);

            }
        });
        luggageStoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                luggageHintView.setVisibility(View.GONE);

                routeOverviewHeader.getOnCloseClickedListener().run();

                Map<String, Object> tmpMap = new HashMap<>();
                tmpMap.put("state", 1);
                AnalyticsLogger.getInstance().logEvent("Navigate_Close_Preview", tmpMap);
                AnalyticsLogger.getInstance().logEvent("Navigate_Show_Luggage_Reminder", tmpMap);



                // The route is torn down and the POI group reloaded before the luggage list is put
                // on the map.
                closeNavigating();

                searchLuggageStorage();

            }
        });

        arAgeWarningView = view.findViewById(R.id.camera_black_view);
        blackMapImage = (ImageView) view.findViewById(R.id.black_map_iv);
        arAgeWarningView.setVisibility(View.GONE);
        // Tapping the black map image closes the age warning shown over AR and returns to the map.
        blackMapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                arAgeWarningView.setVisibility(View.GONE);
                // Reuses mapViewIcon's click handler to return to the map view.
                mapViewIcon.performClick();

            }
        });

        ageRestrictedTutorial = view.findViewById(R.id.age_restricted_tutorial);
        ageRestrictedTutorial.setVisibility(View.GONE);
        ageRestrictedTopView = view.findViewById(R.id.age_restricted_tutorial_top);
        ageRestrictedBottomView = view.findViewById(R.id.age_restricted_tutorial_bottom);
        ageRestrictedDialogView = view.findViewById(R.id.age_restricted_view);
        ageRestrictedCancelView = (TextView)view.findViewById(R.id.age_restricted_destination);
        ageRestrictedContinueText = (TextView)view.findViewById(R.id.age_restricted_continue);
        ageRestrictedPromptTitle = (TextView)view.findViewById(R.id.age_restricted_prompt_title);
        ageRestrictedOkBottom = view.findViewById(R.id.age_restricted_ok_bottom);
        ageRestrictedBottom = view.findViewById(R.id.age_restricted_bottom);

        ageRestrictedDialogView.setVisibility(View.GONE);

        //ar button
        arContainer = view.findViewById(R.id.ar_nav_holder);
        arIcon = (ImageView) view.findViewById(R.id.btn_nav_ar_view);
        mapViewIcon= (ImageView) view.findViewById(R.id.btn_2d_menu);
        // liftIcon and cameraImage refer to one view, the blocker's circle icon.
        liftIcon = cameraImage = (ImageView) view.findViewById(R.id.circle_blocker_icon);

        //Mapview
        locateButton = (ImageButton) view.findViewById(R.id.btn_locate_me);
        recenterButton = (Button) view.findViewById(R.id.btn_recenter);
        recenterButton.setText(getLocalizedString("PMPMAP_NAV_RECENTER"));
        recenterButton.setTextColor(Color.parseColor("#878787"));

        recenterImage = (ImageView) view.findViewById(R.id.btn_recenter_iv);
        // The recenter picture starts in the compass or plain variant according to the engine's
        // compass state.
        recenterImage.setImageResource((CoreEngine.getInstance().isCompassEnable())?R.drawable.btn_locatemecompass_off:R.drawable.btn_location_off);

        startNavButton = (ImageButton) view.findViewById(R.id.btn_start_nav);
        startNavButton.setBackgroundResource(PMPMapSDK.getMapUISetting().getStartNavButtonImageResource());

        actionButton = (Button) view.findViewById(R.id.btn_rect_start_nav);
        actionButton.setBackgroundResource(PMPMapSDK.getMapUISetting().getNavRectButtonImageResource());
        actionButton.setTextColor(PMPMapSDK.getMapUISetting().getNavRectButtonTitleColor());
        actionButton.setText(PMPMapSDK.getMapUISetting().getNavRectButtonTitle());

        buttonSpace = (Space)view.findViewById(R.id.btnSpace);

        chooseStartButton = (ImageButton) view.findViewById(R.id.btn_choose_start_pt);

        anchorView = view.findViewById(R.id.footer_content);
        bottomBar = (RelativeLayout) anchorView.findViewById(R.id.startNavRelativeLayout);
        startOverviewButton = (ImageButton) bottomBar.findViewById(R.id.btn_start_overview);

        poiSelectionFooter = (POISelectionFooterView) view.findViewById(R.id.view_footer_poi_selection);

        poiGroupFooter = (POIGroupFooterView) view.findViewById(R.id.view_footer_poi_group);

        navigatingFooter = (NavigatingFooterView) view.findViewById(R.id.view_footer_navigating);
        arNavigatingFooter = (ARNavigatingFooterView) view.findViewById(R.id.view_footer_navigating_ar);


        routeOverviewFooter = (RouteOverviewFooterView) view.findViewById(R.id.view_footer_route_overview);

        floorItemView = (FloorItemView) view.findViewById(R.id.route_overview_floor_holder);
        floorItemView.setSelectedStatus(true);

        startPointFooter = (StartPointSelectionFooterView) view.findViewById(R.id.view_footer_startpoint_selection);

        // The AR options button starts hidden; its listener still toggles the options panel if it
        // is shown later.
        navigatingFooter.showAROptionButton.setVisibility(View.GONE);


        navigatingFooter.showAROptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (navigatingFooter.arOptionsLayout.getVisibility()==View.VISIBLE){
                    navigatingFooter.arOptionsLayout.setVisibility(View.GONE);
                }else{
                    navigatingFooter.arOptionsLayout.setVisibility(View.VISIBLE);

                    // When the device reports neither kind of AR support the option text is greyed
                    // and the switch left as is; otherwise the switch shows the saved setting.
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
                // Without AR support a dialog explains it and the setting stays unchanged.
                if ((ArSupport.getInstance(getActivity()).getArCoreSupport() == null) && (ArSupport.getInstance(getActivity()).getArKitSupport() == null)) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("").setMessage("This device does not support AR Navigation.");
                    builder.setPositiveButton("OK", null);
                    builder.show();

                }else{
                    // The switch flips and its new state is saved to the config before the AR view
                    // may open.
                    navigatingFooter.arNavSwitch.setChecked(!navigatingFooter.arNavSwitch.isChecked());
                    PMPMapConfig.getSharedConfig().setEnableARNavigation(getContext(),navigatingFooter.arNavSwitch.isChecked());

                    // The AR view is opened only when AR is turned on. Turning it off leaves the
                    // current view as is.
                    if (navigatingFooter.arNavSwitch.isChecked()) {

                        openArView();

                    }
                }
            }
        });


        contentLayout = (FrameLayout) view.findViewById(R.id.fragment_container);
        mapContainer = (FrameLayout) view.findViewById(R.id.pmp_map_holder);
        compassHintLayout = (RelativeLayout)view.findViewById(R.id.rl_compass);
        understandButton = (Button)view.findViewById(R.id.bt_understand);

        understandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compassHintLayout.setVisibility(View.GONE);
            }
        });

        cameraContainer = (RelativeLayout)view.findViewById(R.id.cameraContainer);

        proximityView = (ProximityView) view.findViewById(R.id.pv_banner);
        // The banner action opens search-around for the destination before stopNavigation clears
        // toPoi, which showSearchAround still needs; defaultPoi keeps the destination for a later
        // deselection.
        proximityView.setProximityListener(new ProximityView.ProximityListener() {
            @Override
            public void onDismiss() {

            }

            @Override
            public void onAction() {
                proximityView.setVisibility(View.GONE);

                defaultPoi = toPoi;
                showSearchAround(true);
                stopNavigation();

            }
        });

        blockerLayout = (RelativeLayout)view.findViewById(R.id.rl_blocker);
        blockerIcon = (ImageView)view.findViewById(R.id.iv_blocker);
        blockerText = (TextView)view.findViewById(R.id.tv_blocker);

        // Consumes every touch, so the map under the blocker cannot be used while it shows.
        blockerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // change mode
        setViewMode(PMPMapViewModeNormal);

        //Config Header
        setShowSelectionHeader(false);
        // Starts in normal mode without the selection header or the area message.
        setShowArea(false);


        //show PoiDetail
        poiSelectionFooter.setOnClickListener(new View.OnClickListener() {
            // The POI footer opens the detail view; this listener is assigned again further down
            // with the same action.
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
                    case PMPMapViewModePOIInfo:
                    case PMPMapViewModePOIGroupWithPOIInfo:
                    case PMPMapViewModePOISelection:
                        break;
                    case PMPMapViewModeRouteOverview:

                        startNavigation();



                        // After navigation starts from the preview, the AR view opens at once when
                        // the device supports AR and AR navigation is enabled.
                        if (((ArSupport.getInstance(getActivity()).getArCoreSupport() != null) || (ArSupport.getInstance(getActivity()).getArKitSupport() != null)) && (PMPMapConfig.getSharedConfig().getEnableARNavigation(getContext()))) {
                            openArView();
                        }

                        return;
                    default:
                        return;
                }

                String warningMessage = null;
                // External ids starting with "SCC" get a warning dialog; it does not wait for the
                // user, and the route overview opens right after it is shown.
                if (selectedPoi!=null && selectedPoi.getExternalId().startsWith("SCC")) {
                    warningMessage =  getResources().getString(R.string.PMPMAP_NAV_POI_SCC_WARNING_MSG);
                }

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

        startNavButton.setOnClickListener(nextStepListener);
        startOverviewButton.setOnClickListener(nextStepListener);
        actionButton.setOnClickListener(nextStepListener);


        chooseStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choose-start button opens the route overview, which in start-point mode
                // takes the selected POI as an end of the route.
                showRouteOverview();
            }
        });

        routeOverviewHeader.setOnCloseClickedListener(new Runnable() {
            @Override
            public void run() {



                notificationView.setNotificationType(1);

                // The POI group reload runs through an AsyncTask, so its result lands after
                // stopNavigation below has reset the mode.
                showPOIGroupIfNeeded();

                cancelArrivalCloseTimer();

                Map<String, Object> tmpMap = new HashMap<>();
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

                // The disability switch goes to the SDK and the route is drawn again with it.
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
                // The SDK flag is the inverse of the switch: switching age-restricted routes on
                // lifts the restriction, then the route is redrawn.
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

                // With the camera view shown, AR is stopped before navigation ends.
                if (cameraContainer.getVisibility() == View.VISIBLE){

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
                setViewMode(PMPMapViewModePOIGroupCollapse);
            }
        });

        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locateMe();
            }
        });


        arIcon.setVisibility(View.GONE);
        mapViewIcon.setVisibility(View.GONE);
        arIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The AR button needs permission first and navigation mode second; without
                // permission a dialog asks, and in any other mode the tap is ignored.
                if (!PMPMapFragment.this.checkCameraPermissionGranted()) {
                    PMPMapFragment.this.showCameraPermissionDialog();
                    return;
                }

                if(viewMode != PMPMapViewModeNavigating){
                    return;
                }

                // The sensor state sampled here drives registerArCallback's later show or hide
                // choice.
                arSensorActive = ARManager.isSensorRunning() && !ARManager.isLevelMode();

                arIcon.setVisibility(View.GONE);

                // An AR fragment already added is shown again; otherwise it is set up.
                if (arFragment!=null && arFragment.isAdded()) {
                    showARView();
                }else{

                    setupARView();
                }

            }
        });


        mapViewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The return to the map is delayed 100 ms; outside navigation the AR button stays
                // hidden.
                mapViewIcon.setVisibility(View.INVISIBLE);

                if (viewMode != PMPMapViewModeNavigating) {
                    arIcon.setVisibility(View.GONE);
                }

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
                // In navigation the button toggles compass mode and swaps the recenter picture to
                // match; elsewhere it only turns the map back to rotation 0, and only when compass
                // mode is off.
                if (CoreEngine.getInstance().getMapMode() == PMPMapConfig.PMPMapModeNavigating) {
                    if (CoreEngine.getInstance().isCompassEnable()){
                        CoreEngine.getInstance().setCompassEnable(false);
                        recenterImage.setImageResource(R.drawable.btn_location_off);
                    } else {
                        CoreEngine.getInstance().setCompassEnable(true);
                        recenterImage.setImageResource(R.drawable.btn_locatemecompass_off);
                    }

                } else {
                    if (!CoreEngine.getInstance().isCompassEnable()){
                        Coord coord = PMPMapController.getInstance().getMapCoord();
                        coord.rotation = 0f;
                        PMPMapController.getInstance().setMapCoord(coord);
                    }
                }
            }
        });



        //recenterImage
        recenterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recenterButton.performClick();
            }
        });

        //Recenter
        recenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Needs a fix. The list switches to the fix's floor without scrolling, recenter
                // mode toggles, and the before and after floor and centre are logged.
                if (CoreEngine.getInstance().getLastLocation() == null) {
                    return;
                }

                int fromMapId =0;
                int fromX=0;
                int fromY=0;
                if (mapListAdapter!=null) {
                    fromMapId = (int) mapListAdapter.getSelectedMap().getId();
                    fromX = PMPMapController.getInstance().getScreenCenterX();
                    fromY = PMPMapController.getInstance().getScreenCenterY();
                }


                int locMapId = Integer.parseInt(CoreEngine.getInstance().getLastLocation().getName());
                Maps tmpMap = null;

                for (Maps map:PMPDataManager.getInstance(null).getResponseData().getMaps()) {
                    if ((int)map.getId()==locMapId){
                        tmpMap = map;
                        break;
                    }
                }

                // Switch Map immediately when location map differs from map view
                if (mapListAdapter!=null && (mapListAdapter.getSelectedMap().getId()!= locMapId)){
                    setSelectedMap(tmpMap,false);
                }

                if (CoreEngine.getInstance().isRecenterModeEnable()){
                    CoreEngine.getInstance().setRecenterModeEnable(false);
                }else {
                    CoreEngine.getInstance().setRecenterModeEnable(true);
                }

                Map<String, Object> tmpMapForReacenter = new HashMap<>();
                tmpMapForReacenter.put("from_map", fromMapId+"");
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
                // Clamped at length - 2, the start of the last section; with 5 indicators,
                // pressing next at 3 stays at 3.
                if (currentStepIndex >= CoreEngine.getInstance().getRouteStepIndicators().length - 2) {
                    currentStepIndex = CoreEngine.getInstance().getRouteStepIndicators().length - 2;
                }
                RouteStepIndicator[] indicators = CoreEngine.getInstance().getRouteStepIndicators();
                RouteStepIndicator curIndicator = indicators[currentStepIndex];
                RouteStepIndicator nextIndicator = indicators[currentStepIndex + 1];
                // Skip consecutive steps of path type 25, up to the clamp
                if (currentStepIndex < indicators.length - 2 && curIndicator.getPathType() == 25 && nextIndicator.getPathType() == 25) {
                    // Consecutive sections of path type 25, the value that through
                    // onPathTypeChecked shows the in-transit blocker, are stepped over; the check
                    // stops at the clamp, so the recursion ends at the last section at the latest.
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
                // Previous clamps at -1 when the route fits on screen, else at 0.
                int min = isRouteFitInView() ? -1 : 0;
                if (currentStepIndex < min) {
                    currentStepIndex = min;
                }
                CoreEngine coreEngine = CoreEngine.getInstance();
                if (currentStepIndex >= 0) {
                    RouteStepIndicator[] indicators = coreEngine.getRouteStepIndicators();
                    RouteStepIndicator curIndicator = indicators[currentStepIndex];
                    RouteStepIndicator nextIndicator = indicators[currentStepIndex + 1];
                    // Going back, pairs of type 25 are stepped over only above the minimum, and
                    // index -1 skips the check because it is not a section.
                    if (currentStepIndex > min && curIndicator.getPathType() == 25 && nextIndicator.getPathType() == 25) {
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

        // POI ids, a brand or a category in the arguments start the fragment in POI group only
        // mode.
        if (getArguments() != null) {
            Bundle bundle = getArguments();

            String[] selectedPOICodes = bundle.getStringArray("POI_IDS");
            String brandID = bundle.getString("BRAND_ID");
            String poiCategoryId = bundle.getString("POI_CATEGORY_ID");

            if ((selectedPOICodes != null && selectedPOICodes.length != 0) || brandID != null || poiCategoryId != null) {
                setViewMode(PMPMapViewModePOIGroupOnly);
            }
        }

        // onPrimaryAction runs once every view exists.
        if (callback != null) {
            callback.onPrimaryAction();
        }
        updateTabBarVisibility(true);

        // From here on the AR layer can ask this fragment to show or hide the AR view.
        registerArCallback();
        return view;
    }

    @Override
    public void onDeselectAllPOI() {
        setSelectedPOI(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // notificationReceiver lives until onDestroy, unlike the Bluetooth receiver, which is tied
        // to onResume and onPause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
    }

    @Override
    public void onDestroyView() {
        // AR is removed first, while getFragmentManager still returns a manager; the engine is
        // then left in mode 3, which onStart turns back into browsing.
        removeAR();
        super.onDestroyView();
        Log.d("Map Fragment", "onDestroyView");
        AnalyticsLogger.getInstance().logEvent("Main_Close_Map");
        CoreEngine.getInstance().setMapMode(3);
        CoreEngine.getInstance().removeListener(this);

        // Both timers are cancelled so neither task fires after the view is gone.
        cancelArrivalCloseTimer();
        cancelHideTimer();
    }

    @Override
    public void onEngineInitialDone() {
        setupContent();

    }

    @Override
    public void onEntryLiftDetected(double x, double y) {
        // A detected lift entry shows the lift blocker (state 21) while attached.
        if (isAdded()) {
            toggleInteractionBlocker(21, null, null);
        }
    }

    @Override
    public void onEntryShuttleBusDetected(double x, double y){
        if (isAdded()) {
            // A detected shuttle entry shows the shuttle blocker (state 26) while attached.
            toggleInteractionBlocker(26, null, null);
        }
    }

    @Override
    public void onInZone(Promotions promotion, boolean walkInto) {
        proximityView.enqueue(promotion);
    }

    @Override
    public void onInit(int status) {
    }

    @Override
    public void onMapCoordUpdate(Coord coord) {
        // The compass follows the map: the server's map direction plus the current map rotation.
        float rotation = (float) PMPServerManager.getShared().getServerResponse().getMapDirection();
        rotation += coord.rotation;
        compassButton.setRotation(rotation);
        // In navigation the compass shows unless AR is active; elsewhere only while the map is
        // rotated.
        if(CoreEngine.getInstance().getMapMode() == PMPMapConfig.PMPMapModeNavigating) {
            if (arViewActive) {
                compassButton.setVisibility(View.GONE);
            } else {
                compassButton.setVisibility(View.VISIBLE);
            }
        }else {
            if (coord.rotation == 0) {
                compassButton.setVisibility(View.GONE);
            } else {
                compassButton.setVisibility(View.VISIBLE);
            }
        }
        if (mapListAdapter != null && mapListAdapter.getSelectedMap() != null) {
            // smallest non-zero threshold among the map images
            float threshold = 0f;
            for (MapImage image : mapListAdapter.getSelectedMap().getImages()) {
                if (threshold == 0f || image.getThreshold() < threshold) {
                    threshold = image.getThreshold();
                }
            }
            // Zooming in past the threshold disables the GUI, which in view mode 0 shows the floor
            // list. With a threshold of 1.5, a scale of 1.2 hides the list and a scale of 1.5
            // shows it.
            if (coord.scale < threshold){
                isGuiEnabled = true;
            }else if(coord.scale >= threshold){
                isGuiEnabled = false;
            }
        }
        // Only normal mode shows or hides the floor list by zoom.
        if(viewMode == PMPMapViewModeNormal) {
            if (isGuiEnabled) {
                floorSwitchListView.setVisibility(View.INVISIBLE);
            } else { //show poi name
                floorSwitchListView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onMapModeChanged(int mode) {
        Log.d("Map Fragment", "onMapModeChanged:" + mode);
        // In start-point mode the locate button stays hidden, either once a start POI is chosen or
        // while there is no location fix. No icon or recenter image changes happen here.
        if (inStartPointMode && (fromPoi != null || CoreEngine.getInstance().getLastLocation() == null)) {
            locateButton.setVisibility(View.GONE);
            return;
        }

        // visibility of locateButton and recenterImage
        int hideView = View.VISIBLE;
        // hideView is the locate button's visibility and showView the recenter image's: visible
        // and gone by default, while navigation hides the button and shows the image only in
        // recenter mode.
        int showView = View.GONE;
        // The off icon applies outside locate-me mode; locate-me uses the compass or on icon
        // depending on compass state.
        int icon = PMPMapSDK.getMapUISetting().getLocateMeButtonOffImageResource();
        switch(mode) {
            case PMPMapConfig.PMPMapModeLocateMe:
                icon = CoreEngine.getInstance().isCompassEnable() ? PMPMapSDK.getMapUISetting().getLocateMeButtonCompassImageResource() : PMPMapSDK.getMapUISetting().getLocateMeButtonOnImageResource();
                break;
            case PMPMapConfig.PMPMapModeNavigating:
                hideView = View.GONE;
                if (CoreEngine.getInstance().isRecenterModeEnable()) {
                    showView = View.VISIBLE;
                }
                break;
        }

        // Visibility is set only when it differs, but the icon is set on every call.
        if (locateButton.getVisibility() != hideView) {
            locateButton.setVisibility(hideView);
        }
        if(recenterImage.getVisibility()!= showView) {
            recenterImage.setVisibility(showView);
        }
        locateButton.setImageResource(icon);
    }

    @Override
    public void onMapSceneInitated() {
        // Once the scene exists, content is set up, the POI group is loaded when floors exist and
        // the Bluetooth check runs.
        setupContent();
        if (mapListAdapter != null) {
            showPOIGroupIfNeeded();
        }
        checkBluetoothState();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        PMPMapController.getInstance();
        // Every item is handled here and the method returns true in all cases.
        if (id == R.id.menu_search) {
            showSearch();
        }else if (id == R.id.menu_share) {
            if(PMPMapSDK.getSandsShareLocationCallback() != null) {
                if (CoreEngine.getInstance().getLastLocation() != null) {
                    PMPLocation location = CoreEngine.getInstance().getLastLocation();
                    // The fix is converted to a blue-dot location before the host's share callback
                    // receives its coordinates and map id.
                    SPLocation spLocation = CoreEngine.getInstance().getBlueDotLocation(Integer.parseInt(location.getName()), (int)location.getX(), (int)location.getY());
                    PMPMapSDK.getSandsShareLocationCallback().onSandsShareLocaitonCallback((int)spLocation.getX(), (int)spLocation.getY(), spLocation.getMapId());
                }
            }
        } else if (id == R.id.menu_switch) {
            if (PMPMapSDK.getSwitchMapViewButtonClickedCallback() != null) {
                PMPMapSDK.getSwitchMapViewButtonClickedCallback().onMenuClicked(this);
            }
        } else if (id == R.id.menu_close) {
            // Close ends navigation, logs the POIs of the current group and whether a filter
            // opened the map, and, when the map was opened with filter arguments, hands over to
            // the host's back callback.
            stopNavigation();
            //close by click
            HashMap<String, Object> map = new HashMap<>();
            if (poiGroupFooter.getGroupAdapter() != null && poiGroupFooter.getGroupAdapter().getPoiByDurations() != null && poiGroupFooter.getGroupAdapter().getPoiByDurations().size() > 0) {
                ArrayList<String> ids = new ArrayList<>();
                for (PMPPOIByDuration poiByTime : poiGroupFooter.getGroupAdapter().getPoiByDurations()) {
                    ids.add(poiByTime.poi.getExternalId());
                }
                map.put("searched_poi_id", Comm.listToString(ids));
                map.put("from_external", filterApplied ? "1" : "0");
                filterApplied = false;
            }
            AnalyticsLogger.getInstance().logEvent("Navigate_Cancel_Poi", map);
            if (getArguments() != null) {
                Log.v("Map Fragment", "get argument in onMenuItemClick()");
                Bundle arg = getArguments();
                String[] poiIds = arg.getStringArray("POI_IDS");
                String brandId = arg.getString("BRAND_ID");
                String categoryId = arg.getString("POI_CATEGORY_ID");
                if ((poiIds != null && poiIds.length != 0) || brandId != null || categoryId != null) {
                    if (PMPMapSDK.getOnBackButtonClickedCallback() != null) {
                        PMPMapSDK.getOnBackButtonClickedCallback().onMenuClicked(this);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onPOISelect(int id) {
        // POI taps are ignored in route overview and navigation, so tapping cannot change the
        // route's ends.
        if (getViewMode() == PMPMapViewModeRouteOverview || getViewMode() == PMPMapViewModeNavigating) return;

        List<Pois> pois = PMPDataManager.getInstance(getActivity()).getResponseData().getPois();
        Pois selectedPOI = null;

        // Linear search of the data's POIs by id; an unknown id selects nothing and logs nothing.
        for (Pois poi : pois) {
            if ((int) poi.getId() == id) {
                selectedPOI = poi;
                break;
            }
        }

        if (selectedPOI != null) {
            setSelectedPOI(selectedPOI);

            HashMap<String, Object> params = new HashMap<>();
            params.put("searched_poi_id", selectedPOI.getExternalId());
            AnalyticsLogger.getInstance().logEvent("Search_By_Map", params);
        }
    }

    @Override
    public void onPathTypeChecked(int pathType, String targetPOI, String iconName) {
        if (isAdded()) {
            // The blocker is set from the path type first, then the icon decides: stair and
            // escalator icons make the AR layer ignore the navigation direction, overriding the
            // value toggleInteractionBlocker just set.
            toggleInteractionBlocker(pathType, targetPOI, iconName);
            ARManager.setIngoreNavDirectionMode(iconName != null && (iconName.startsWith("icon_nav_stair") || iconName.startsWith("icon_nav_escal")));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume's registrations; the map controller loses its fragment and this
        // callback.
        getContext().unregisterReceiver(bluetoothStateReceiver);

        PMPMapController.getInstance().setCocosFragment(null);
        PMPMapController.getInstance().removeCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          @NonNull String[] permissions,
                                          @NonNull int[] grantResults) {
        switch (requestCode) {
            case ViewAngleHelper.REQUEST_CAMERA_PERMISSION: {
                /* Called when user allows or denies a permission */
                int grantResultsLength = grantResults.length;
                // Each granted entry builds the camera view if it is missing and starts AR; denied
                // entries are only printed.
                for (int i = 0; i < grantResultsLength; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        System.out.println("Permissions --> Permission Granted: " + permissions[i]);
                        initCameraView();
                        startAr();
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        System.out.println("Permissions --> Permission Denied: " + permissions[i]);
                    }
                }
                break;
            }
            case REQUEST_CAMERA_PERMISSION_CODE: {
                // For the dialog's request the AR view opens as the AR button would, and
                // setupARView checks the permission again.
                arSensorActive = ARManager.isSensorRunning() && !ARManager.isLevelMode();
                arIcon.setVisibility(View.GONE);
                if (arFragment != null && arFragment.isAdded()) {
                    showARView();
                } else {
                    setupARView();
                }
                break;
            }
            default:
                // Any other code gets the default handling and then restarts indoor detection.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                PMPIndoorLocationManager.getSharedPMPManager(getActivity()).startDetection();
        }
    }

    @Override
    public void onRequestShowFlightDetails(String recordId, String flightNumber) {
        // Needs a non-empty record id; the flight number loses its spaces, so "AB 123" becomes
        // "AB123", and both go into the link that the host's open-browser callback receives.
        if (!TextUtils.isEmpty(recordId) && recordId != null && recordId.length() > 0) {
            String urlSchema = "travelapp://detail?recordId=%s&flightNum=%s";
            String flightNumberWithoutSpaces = flightNumber.replace(" ", "");
            String urlWithParams = String.format(urlSchema, recordId, flightNumberWithoutSpaces);

            if (PMPMapSDK.getOpenBrowserCallback() != null) {
                PMPMapSDK.getOpenBrowserCallback().openBrowser(urlWithParams);
            }
        }
    }

    @Override
    public void onReroute() {
        // On a reroute over an age-restricted path, the age warning covers an open AR view and the
        // luggage hint shows under the same once-a-day rule as showLuggageHint.
        PathResult pathResult = CoreEngine.getInstance().getPathResult();
        if (pathResult != null) {

            /**
             * Show AR age restriction warning
             */
            if (pathResult.getHasAgeRestrictedPath() != 0) {
                if (arFragment!= null && arFragment.isAdded() && arContainer.getVisibility() == View.VISIBLE) {
                    arAgeWarningView.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Show Luggage Hint
             */
            boolean showLuggageAlert = pathResult.getHasAgeRestrictedPath() != 0;
            long previousTimestamp = PMPUtil.getPreferences(getActivity()).getLong("LUGGAGE_SHOW_TIME", -1 );
            long currentTimestamp = System.currentTimeMillis();
            // No stored time counts as one day, otherwise whole days: 49 h gives 2 and 23 h gives
            // 0.
            int alertDays= previousTimestamp == -1 ? 1 : (int)((currentTimestamp-previousTimestamp)/1000/(24*60*60));
            if (showLuggageAlert && alertDays >= 1 && luggageHintView != null) {
                PMPUtil.getPreferences(getActivity()).edit().putLong("LUGGAGE_SHOW_TIME", System.currentTimeMillis()).commit();
                luggageHintView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResetBypassDest() {
        // Only while the camera view is shown is a bypass blocker cleared.
        if (cameraContainer.getVisibility() == View.GONE) return;

        bypassDestTime = 0;

        if (blockerLayout.getTag() != null && blockerLayout.getTag().equals(PMPMapViewBlockerBypassed)) {
            blockerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("Map Fragment", "on Resume");

        // Detection is skipped for the single resume that follows the host's permission screen.
        if (!isOpenedPMPCheckPermissionActivity) {
            PMPIndoorLocationManager.getSharedPMPManager(getActivity()).startDetection();
        }
        isOpenedPMPCheckPermissionActivity = false;

        CoreEngine.getInstance().addListener(this);

        PMPMapController.getInstance().addCallback(this);

        // The controller renders into this fragment's map view until onPause.
        PMPMapController.getInstance().setCocosFragment(mapView);

        //register BroadcastReceiver for bluetooth, location provider and connectivity changes
        getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The same receiver also hears location provider and connectivity changes, so any of the
        // three broadcasts re-derives the error header.
        getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // A scene initiated before this fragment (the renderer's scene outlives it) reports no
        // onMapSceneInitated to it, so its content is set up here.
        if (mapView != null && PMPMapController.getInstance().isMapSceneInitated()) {
            // setupContent returns early without data and only reattaches an existing adapter, so
            // calling it here is cheap.
            setupContent();
        }

        LocationServiceHelper.checkLocationServices(getActivity());

        Resources res = getResources();
        SharedPreferences preferences = getActivity().getSharedPreferences("PREF_PMP_LOCATION_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Beacon filter defaults apply once, while the debug preference key has never been
        // written; the key is then written false, so later resumes skip them.
        if (!preferences.contains(res.getString(R.string.Preference_Debug))) {
            editor.putBoolean(res.getString(R.string.Preference_Debug), false);

            PMPIndoorLocationManager manager = PMPIndoorLocationManager.getSharedPMPManager(getActivity());
            //Low Pass Filter
            manager.setEnableLowPassFilter(true);
            //Maximum Number Of Beacons Detection
            manager.setEnableMaxNumOfBeaconsDetection(true);
            //Beacon Accuracy Filter
            manager.setEnableBeaconAccuracyFilter(true);
            //Floor Switching Filters
            manager.setEnableFloorSwitchingFilters(true);

            //Low Pass Filter
            manager.setLowPassFilterFactor(0.5f);

            //Maximum Number Of Beacons Detection
            manager.setMaxNumOfBeaconsDetection(10);

            //Beacon Accuracy Filter
            manager.setBeaconAccuracyFilter(30);

            //Walking Detection Filter
            manager.setEnableWalkingDetection(true);

            //Floor Switching Filters
            manager.setEnableFloorSwitchingFilters(true);

        }
        // Thresholds missing from preferences are seeded from the engine's current values, so
        // later reads find them.
        if (!preferences.contains(res.getString(R.string.Preference_DestinationThreshold))) {
            editor.putFloat(res.getString(R.string.Preference_DestinationThreshold), CoreEngine.getInstance().getDestinationThreshold());
        }
        if (!preferences.contains(res.getString(R.string.Preference_PassDestinataionThreshold))) {
            editor.putFloat(res.getString(R.string.Preference_PassDestinataionThreshold), CoreEngine.getInstance().getBypassDestinationThreshold());
        }
        if (!preferences.contains(res.getString(R.string.Preference_RerouteThreshold))) {
            editor.putFloat(res.getString(R.string.Preference_RerouteThreshold), CoreEngine.getInstance().getRerouteThreshold());
        }

        // commit writes synchronously on the main thread.
        editor.commit();
    }

    @Override
    public void onReturnToRoute() {
    }

    @Override
    public void onShopNearByPromoMessage(final int promotionID, final int shopId) {
        // Needs an activity; the rest runs on the UI thread.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // With notifications disabled the promotion is dropped.
                if (!PMPMapSDK.isEnableNotifiation()){
                    return;
                }
                SaveUserLocationResponse slResponse = CmsDataManager.getInstance().getSaveUserLocationResponse();
                ResponseData responseData = PMPDataManager.getInstance(getActivity()).getResponseData();
                if (responseData != null && responseData.getPromotions() != null) {
                    for (Promotions promo : responseData.getPromotions()) {
                        if(promo.getId() == promotionID) {
                            long displayUntil = Long.MAX_VALUE;
                            // The server timestamp is compared with System.currentTimeMillis, so
                            // it is read as milliseconds; 0, a missing response or a missing
                            // result means no limit.
                            if (slResponse != null && slResponse.getResult() != null && slResponse.getResult().getPromotionDisplayUntilTimestamp() > 0) {
                                displayUntil = slResponse.getResult().getPromotionDisplayUntilTimestamp();
                            }
                            if (System.currentTimeMillis() < displayUntil) {
                                Message message = new Message();
                                if(promo.getPromotionMessages() !=null){
                                    // Each message entry replaces the promotion's message list, so
                                    // the last entry's localized text is the one queued; a
                                    // promotion without messages is not queued.
                                    for (PromotionMessage promoMessage: promo.getPromotionMessages()){
                                        message.setContent(PMPUtil.getLocalizedText(promoMessage.getMessages()));
                                        promo.setMessage(new ArrayList<>(Arrays.asList(message)));
                                    }
                                    promo.setReferenceId(shopId);
                                    proximityView.enqueue(promo);
                                }
                            }
                            // Only the first promotion with the given id is used.
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getArguments() != null) {
            // The display option is read on every start, so the search screen opens again each
            // time the fragment restarts.
            int displayOptions = getArguments().getInt("display_option", 0);
            if (displayOptions == PMPMapFragmentDisplayOptionAroundMe || displayOptions == PMPMapFragmentDisplayOptionAroundBoardingGate) {
                showSearch();
            }
        }
        // Mode 3 is what onDestroyView leaves behind; starting again returns to browsing.
        if (CoreEngine.getInstance().getMapMode() == 3) {
            CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeBrowsing);
        }
    }

    @Override
    public void onStepStepMessageUpdate(int navigationStep, String stepMessage, String stepMessageIcon, String stepMessageIconPictureName, float remainingTime, float remainingDistance) {
        Log.d("Map Fragment", "onStepStepMessageUpdate :" + stepMessage);
        // Steps arriving while detached are dropped, without being recorded.
        if(!isAdded()) {
            return;
        }

        // Recorded for every step, including ones with no case below.
        lastNavigationStep = navigationStep;
        switch (navigationStep){
            // moving along the path
            case PMPMapConfig.NavigationStep_OnTheWay: {
                String unicodeStraight = getString(R.string.PMPMAP_NAV_STEP_MSG_STRAIGHT);
                String unicodeTurnLeft = getString(R.string.PMPMAP_NAV_STEP_MSG_TURN_LEFT);
                String unicodeTurnRight = getString(R.string.PMPMAP_NAV_STEP_MSG_TURN_RIGHT);
                // When the message is one of the three basic directions, the AR layer's arrow type
                // decides direction and icon instead: 0 straight, 1 left, 2 right; any other type
                // keeps the engine's message and icon.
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
                if(stepMessage != null && stepMessage.contains(liftTo)){
                    // A message containing the lift text has that text replaced with a fixed
                    // string literal.
                    stepMessage =  stepMessage.replaceAll(liftTo, "\u642d\u4e58\u5347\u964d\u673a\u524d\u5f80");
                }
                navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
                navigatingHeader.setInstruction(stepMessage);
                navigatingHeader.setDistance(remainingDistance);
                navigatingHeader.setIconImage(stepMessageIconPictureName);

                // Remaining seconds are rounded up to whole minutes, at least 1: 90 s gives 2 and
                // the plural format, while 30 s or 0 s give 1 and the singular format.
                double duration = Math.ceil(CoreEngine.getInstance().getNavigationTimeRemaining() / 60.0f);  //convert second to minute

                if (duration < 1) {
                    duration = 1;
                }

                String formatToUse = getString(R.string.PMPMAP_N_MINS);
                if(duration < 2){
                    formatToUse = getString(R.string.PMPMAP_N_MIN);
                }
                navigatingFooter.setDurationText(String.format(formatToUse,String.format("%.0f", duration)));
                arNavigatingFooter.setDurationText(String.format(formatToUse,String.format("%.0f", duration)));

                arrivalLogged = false;
            }

            break;

            // arrived at the destination
            case PMPMapConfig.NavigationStep_Arrived: {
                // Step 2 can be reported repeatedly; the timer is started only while
                // arrivalCloseTimer holds none.
                if (arrivalCloseTimer == null) {
                    startArrivalCloseTimer();
                }

                // Arrival uses the other theme color and shows distance 0 with the arrived text in
                // both footers.
                navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getSandsThemeColor());
                navigatingHeader.setInstruction(stepMessage);
                navigatingHeader.setDistance(0);
                navigatingHeader.setIconImage(stepMessageIconPictureName);
                navigatingFooter.setDurationText(getString(R.string.PMPMAP_NAV_ARRIVED));
                arNavigatingFooter.setDurationText(getString(R.string.PMPMAP_NAV_ARRIVED));


                // A gate destination queues the search-around-gate banner on each arrival step.
                if(destinationIsGate.get()){
                    proximityView.enqueue(getResources().getString(R.string.PMPMAP_SEARCH_AROUND_GATE));
                }

                // Navigate_Arrival is logged on every arrival step, Navigate_Arrival_Dest once per
                // arrival.
                HashMap<String, Object> params = new HashMap<>();
                params.put("arrival_poi_id", selectedPoi != null ? selectedPoi.getExternalId() : "");
                params.put("is_ar_view", arViewActive ? 1 : 0);
                AnalyticsLogger.getInstance().logEvent("Navigate_Arrival", params);
                if(!arrivalLogged) {
                    arrivalLogged = true;
                    AnalyticsLogger.getInstance().logEvent("Navigate_Arrival_Dest", params);
                }
            }

            break;

            // destination passed by
            case PMPMapConfig.NavigationStep_ByPassed: {
                // A bypass cancels the pending auto-close, so passing the destination does not end
                // navigation 20 s later.
                cancelArrivalCloseTimer();
                navigatingHeader.setBackgroundColor(getResources().getColor(R.color.nav_bypass_view_color));
                navigatingHeader.setInstruction(stepMessage);
                navigatingHeader.setDistance(0);
                navigatingHeader.setIconImage(stepMessageIconPictureName);
                navigatingFooter.setDurationText(getString(R.string.PMPMAP_NAV_ARRIVED));
                arNavigatingFooter.setDurationText(getString(R.string.PMPMAP_NAV_ARRIVED));

                if(destinationIsGate.get()){
                    // Gate banners are dismissed once the gate has been passed.
                    proximityView.dismissByKind(ProximityKind.Gate);
                }

                HashMap<String, Object> params = new HashMap<>();
                params.put("destination_poi_id", selectedPoi != null ? selectedPoi.getExternalId() : "");
                params.put("is_ar_view", arViewActive ? 1 : 0);
                AnalyticsLogger.getInstance().logEvent("Navigate_Bypass", params);
                if(arrivalLogged) {
                    arrivalLogged = false;
                    AnalyticsLogger.getInstance().logEvent("Navigate_Bypass_Dest", params);
                }
            }

            break;

        }
        // The AR layer receives every step and message, also steps with no case above.
        ARManager.setNavigationStep(navigationStep);
        ARManager.setStepMessage(stepMessage);
    }

    public void removeAR() {
        // Removes the AR fragment if it is registered, keeping the reference, then selects the
        // fix's floor when a fix and map data exist.
        FragmentManager fm = getFragmentManager();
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
        defaultMapId = Integer.parseInt(lastLocation.getName());
        ResponseData responseData = PMPDataManager.getInstance(null).getResponseData();
        if(responseData == null) {
            return;
        }
        Maps defaultMap = null;
        for(Maps maps : responseData.getMaps()) {
            if((int) maps.getId() == defaultMapId) {
                defaultMap = maps;
                break;
            }
        }
        if(mapListAdapter != null && mapListAdapter.getSelectedMap().getId() != defaultMapId) {
            setSelectedMap(defaultMap, true);
        }
    }

    public void selectDestination() {
        // The next POI chosen through selectLocationForPath becomes the destination.
        isFromPoiSet = false;
    }

    public void selectLocationForPath(Pois selectedPoi) {
        // A POI becomes origin or destination according to isFromPoiSet and the route is redrawn;
        // the overview flag, AR destination and hidden tab bar apply even for null.
        if (selectedPoi != null) {
            if (isFromPoiSet) {
                fromPoi = selectedPoi;
                routeOverviewHeader.setFromLocationAlpha(1.0f);
                routeOverviewHeader.setFromLocation(PMPUtil.getLocalizedText(fromPoi.getName()));
            } else {
                toPoi = selectedPoi;
                routeOverviewHeader.setToLocation(PMPUtil.getLocalizedText(toPoi.getName()));
            }
            drawWalkingPath();
        }
        PMPMapController.getInstance().setOverviewing(true);
        ARManager.setSelectedDestinationPOI(toPoi);
        updateTabBarVisibility(false);
    }

    public void selectPOIOnMap(){
        // Clears selection and per-floor counts, titles the toolbar for choosing on the map and
        // enters POI selection mode with focus cleared.
        setSelectedPOI(null);
        updateTabBarVisibility(true);
        changeMapIndicator(new HashMap<String, String>(), true);
        toolbar.setTitle(getResources().getString(R.string.PMPMAP_CHOOSE_ON_MAP));
        centerToolbarTitle(toolbar);
        setViewMode(PMPMapViewModePOISelection);
        PMPMapController.getInstance().setOverviewing(false);
        PMPMapController.getInstance().setFocusPOIIds(null);
    }

    public void selectStartLocation() {
        // Opens start selection only with neither an origin POI nor a fix, and marks the next
        // chosen POI as the origin.
        if (fromPoi != null || CoreEngine.getInstance().getLastLocation() != null) {
            return;
        }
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
        // replace with a back stack entry, so back returns to the route preview; the screen gets
        // the destination.
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragment_container, startPointSelectionFragment).commit();
    }

    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    public void setCameraVisibility(final boolean visible){
        // Posted to the UI thread so any thread can call it; does nothing before the camera
        // container exists.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraContainer != null) {
                    if (visible) {
                        cameraContainer.setVisibility(View.VISIBLE);
                    } else {
                        cameraContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void setCocosFragmentCallback(CocosFragment.Listener callback) {
        cocosCallback = callback;
    }

    public void setForcuPOIIds(List<Integer> integers) {
        // Counts focused POIs per floor for the floor list: ids on floors 3, 3 and 5 give {3: "2",
        // 5: "1"}. Every id must exist in the data's POI map; null clears both focus and counts.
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
        // Null maps, and calls before the floor list exists, are ignored. Every accepted call logs
        // Main_Select_Floor, including floor switches made by code.
        if(mapListAdapter != null) {
            if(map != null){
                mapListAdapter.setSelectedMap(map);
                mapListAdapter.notifyDataSetChanged();
                if(scroll) {
                    floorSwitchListView.setSelection(mapListAdapter.getPosition(map));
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
            // A selected POI ends the wait for a first fix, so that fix will not move the map away
            // from the POI.
            firstLocationPending = false;
            // The footer texts come from the SDK's POI record with the same external id; without
            // one the footer keeps its previous text.
            Poi sandsPoi = PMPMapSDK.getPoiByExternalId(selectedPoi.getExternalId());
            if (sandsPoi != null) {
                poiSelectionFooter.setAddress(PMPUtil.getLocalizedText(sandsPoi.getAddress()));
                poiSelectionFooter.setCategoryText(PMPUtil.getPoiCategoryPath(getActivity(), sandsPoi));
                poiSelectionFooter.setPOIName(PMPUtil.getLocalizedText(sandsPoi.getName()));
            }

            // The start-point footer shows fixed prompts, not POI details.
            startPointFooter.setPOIName(getResources().getString(R.string.PMPMAP_CHOOSE_START_PT_SUBTITLE));
            startPointFooter.setAddress(getResources().getString(R.string.PMPMAP_SELECT_CONFIRMATION));

            // The floor list moves to the POI's floor when it differs.
            if (mapListAdapter != null) {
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

            // Route overview and navigating keep their mode. POI group modes move to the group
            // with POI info. Normal and POI info set the destination and show the POI info.
            switch (viewMode) {
                case PMPMapViewModeRouteOverview:
                case PMPMapViewModeNavigating:
                    break;

                case PMPMapViewModePOIGroupExpend:
                case PMPMapViewModePOIGroupCollapse:
                case PMPMapViewModePOIGroupOnly:
                case PMPMapViewModePOIGroupWithPOIInfo:
                    setViewMode(PMPMapViewModePOIGroupWithPOIInfo);
                    break;
                case PMPMapViewModePOISelection:
                    setViewMode(PMPMapViewModePOISelection);
                    break;
                default:
                    routeOverviewHeader.setToLocation(PMPUtil.getLocalizedText(selectedPoi.getName()));
                    setViewMode(PMPMapViewModePOIInfo);
                    break;
            }
        } else {
            PMPMapController.getInstance().deselectAllPOI();

            switch (viewMode) {
                case PMPMapViewModeRouteOverview:
                case PMPMapViewModePOIGroupCollapse:
                case PMPMapViewModeNavigating:
                case PMPMapViewModePOIGroupOnly:
                    break;
                case PMPMapViewModePOIGroupExpend:
                    setViewMode(PMPMapViewModePOIGroupCollapse);
                    break;
                case PMPMapViewModePOIGroupWithPOIInfo:
                    // Deselecting in the group with POI info returns to the expanded list or to
                    // the group alone, depending on how the group was shown.
                    setViewMode(isPoiListMode ? PMPMapViewModePOIGroupExpend : PMPMapViewModePOIGroupOnly);
                    break;
                case PMPMapViewModePOISelection:
                    setViewMode(PMPMapViewModePOISelection);
                    break;
                default:
                    // Outside the group and route modes, a deselection with the close button on
                    // top sends the user back to search-around for defaultPoi before normal mode
                    // applies.
                    if (isShowCloseButtonOnTop.get()) {
                        toPoi = defaultPoi;
                        showSearchAround(false);
                    }
                    setViewMode(PMPMapViewModeNormal);
                    break;
            }
        }
    }

    public void setShowArea(boolean showArea) {
        areaShown = showArea;
        areaView.setVisibility(showArea ? View.VISIBLE : View.GONE);
    }

    public void setShowSelectionHeader(boolean showSelectionHeader) {
        // The flag is recorded even before onCreateView, when headerContainer is still null.
        selectionHeaderShown = showSelectionHeader;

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

    public void setViewMode(int mode) {
        // Applies a view mode: floor list visibility, the locate button's anchor, floor list
        // margins, the visible header and footers, the status bar color, the toolbar menu and the
        // share item all follow from it. Callers rely on it also re-enabling the interaction
        // blocker.
        viewMode = mode;

        // Outside normal mode the floor list is shown once floors exist, whatever the zoom; in
        // normal mode onMapCoordUpdate decides.
        if (mode != PMPMapViewModeNormal) {
            if (floorSwitchListView.getVisibility() == View.VISIBLE) {
                if (isGuiEnabled) {
                    floorSwitchListView.setVisibility(View.INVISIBLE);
                } else {
                    floorSwitchListView.setVisibility(View.VISIBLE);
                }
            }

            if (mapListAdapter != null) {
                floorSwitchListView.setVisibility(View.VISIBLE);
            }
        }

        // Every mode change re-enables the blocker so toggleInteractionBlocker acts again.
        interactionBlockerEnabled = true;

        // The locate button is anchored above rightAnchor, by default the footer content; modes
        // can choose the button space or the start button instead.
        RelativeLayout.LayoutParams clearButtonLp = (RelativeLayout.LayoutParams) locateButton.getLayoutParams();
        clearButtonLp.removeRule(RelativeLayout.ABOVE);

        int rightAnchor = anchorView.getId();

        DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout.LayoutParams lvParams = (RelativeLayout.LayoutParams) floorSwitchListView.getLayoutParams();
        // Default margins are 25 dp left and 16 dp bottom, converted by densityDpi / 160: at 320
        // dpi that is 50 px and 32 px. The POI group modes raise the bottom margin to 60 dp.
        lvParams.setMargins((25 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT, 0, 0, (16 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT);

        // Every header and footer is hidden before the mode's own set is shown.
        routeOverviewHeader.setVisibility(View.GONE);
        navigatingHeader.setVisibility(View.GONE);
        poiSelectionFooter.setVisibility(View.GONE);
        poiGroupFooter.setVisibility(View.GONE);
        navigatingFooter.setVisibility(View.GONE);
        arNavigatingFooter.setVisibility(View.GONE);
        routeOverviewFooter.setVisibility(View.GONE);
        startPointFooter.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);

        floorItemView.setVisibility(View.GONE);
        recenterButton.setVisibility(View.GONE);
        recenterImage.setVisibility(View.GONE);
        arIcon.setVisibility(View.GONE);

        // With a current promotion the banner re-evaluates whether it should be visible.
        if (PMPApplication.getPmpApplication().getCurrentPromotion() != null) {
            proximityView.updateVisibility();
        }

        setShowSelectionHeader(false);

        int menuResId = R.menu.pmp_map_toolbar_default;

        switch (mode) {
            case PMPMapViewModeNormal:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getSandsThemeColor());
                if (isShowCloseButtonOnTop.get()) {
                    menuResId = R.menu.pmp_map_toolbar_close;
                }
                rightAnchor = buttonSpace.getId();
                chooseStartButton.setVisibility(View.GONE);
                startNavButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                locateButton.setVisibility(View.VISIBLE);

                // Leaving for mode 0 forgets a gate destination: a gate proximity view is hidden,
                // and gate entries are removed whether or not the destination was a gate.
                if (destinationIsGate.get()) {
                    if (proximityView.isGate()) {
                        proximityView.setVisibility(View.GONE);
                    }
                    destinationIsGate.set(false);
                }

                proximityView.removeByKind(ProximityKind.Gate);
                break;
            case PMPMapViewModePOISelection:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getSandsThemeColor());
                setShowSelectionHeader(true);
                menuResId = R.menu.pmp_map_toolbar_close;
                locateButton.setVisibility(View.GONE);
                startNavButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);

                // The start-point footer and choose-start button appear only with a selected POI.
                if (selectedPoi != null) {
                    startPointFooter.setVisibility(View.VISIBLE);
                    chooseStartButton.setVisibility(View.VISIBLE);
                } else {
                    chooseStartButton.setVisibility(View.GONE);
                }
                break;
            case PMPMapViewModePOIInfo:
                if (isShowCloseButtonOnTop.get()) {
                    menuResId = R.menu.pmp_map_toolbar_close;
                }
                rightAnchor = startNavButton.getId();
                chooseStartButton.setVisibility(View.GONE);
                poiSelectionFooter.setVisibility(View.VISIBLE);
                // A nav button mode setting of 2 shows the rectangular action button; any other
                // setting shows the bottom bar and hides the round start button.
                if (PMPMapSDK.getMapUISetting().getNavButtonMode() == 2) {
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    startNavButton.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                locateButton.setVisibility(View.VISIBLE);
                break;
            case PMPMapViewModePOIGroupWithPOIInfo:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());
                menuResId = R.menu.pmp_map_toolbar_close;
                rightAnchor = startNavButton.getId();

                chooseStartButton.setVisibility(View.GONE);
                poiSelectionFooter.setVisibility(View.VISIBLE);
                // In start-point mode the info footer gives way to the start-point footer and the
                // choose-start button.
                if (!inStartPointMode) {
                    locateButton.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    poiSelectionFooter.setVisibility(View.VISIBLE);
                    chooseStartButton.setVisibility(View.GONE);
                    startPointFooter.setVisibility(View.GONE);
                } else {
                    locateButton.setVisibility(View.GONE);
                    startNavButton.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                    poiSelectionFooter.setVisibility(View.GONE);
                    chooseStartButton.setVisibility(View.VISIBLE);
                    startPointFooter.setVisibility(View.VISIBLE);
                }
                break;
            case PMPMapViewModeRouteOverview:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());
                locateButton.setVisibility(View.VISIBLE);
                floorSwitchListView.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                chooseStartButton.setVisibility(View.GONE);
                startNavButton.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                routeOverviewHeader.setVisibility(View.VISIBLE);
                rightAnchor = startNavButton.getId();

                routeOverviewFooter.setVisibility(View.VISIBLE);
                floorItemView.setVisibility(View.VISIBLE);
                proximityView.setVisibility(View.GONE);
                break;
            case PMPMapViewModePOIGroupCollapse:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());
                menuResId = R.menu.pmp_map_toolbar_close;
                locateButton.setVisibility(View.GONE);
                chooseStartButton.setVisibility(View.GONE);
                startNavButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                poiGroupFooter.setVisibility(View.VISIBLE);
                poiGroupFooter.setExpaned(false);
                lvParams.setMargins((20 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT, 0, 0, (60 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT);
                break;
            case PMPMapViewModePOIGroupExpend:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());
                menuResId = R.menu.pmp_map_toolbar_close;
                rightAnchor = buttonSpace.getId();
                chooseStartButton.setVisibility(View.GONE);
                locateButton.setVisibility(View.GONE);
                startNavButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                floorSwitchListView.setVisibility(View.GONE);
                poiGroupFooter.setVisibility(View.VISIBLE);
                poiGroupFooter.setExpaned(true);
                lvParams.setMargins((25 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT, 0, 0, (60 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT);
                break;
            case PMPMapViewModeNavigating:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());

                // With AR active only the AR footer shows; otherwise the 2D header, footer and
                // recenter image show, with the floor list depending on zoom.
                if (arViewActive) {
                    recenterButton.setVisibility(View.GONE);
                    recenterImage.setVisibility(View.GONE);
                    floorSwitchListView.setVisibility(View.INVISIBLE);
                    navigatingHeader.setVisibility(View.GONE);
                    arNavigatingFooter.setVisibility(View.VISIBLE);
                } else {
                    recenterImage.setVisibility(View.VISIBLE);
                    if (!isGuiEnabled) {
                        floorSwitchListView.setVisibility(View.VISIBLE);
                    }
                    navigatingHeader.setVisibility(View.VISIBLE);
                    navigatingFooter.setVisibility(View.VISIBLE);
                }

                toolbar.setVisibility(View.GONE);
                rightAnchor = buttonSpace.getId();
                locateButton.setVisibility(View.VISIBLE);
                startNavButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
                chooseStartButton.setVisibility(View.GONE);
                break;
            case PMPMapViewModePOIGroupOnly:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());
                rightAnchor = buttonSpace.getId();
                locateButton.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                menuResId = R.menu.pmp_map_toolbar_close;
                chooseStartButton.setVisibility(View.GONE);
                break;
            default:
                rightAnchor = buttonSpace.getId();
                chooseStartButton.setVisibility(View.GONE);
                locateButton.setVisibility(View.VISIBLE);
                startNavButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                break;
        }

        // An id of 0 adds no anchor rule.
        if (rightAnchor != 0) {
            clearButtonLp.addRule(RelativeLayout.ABOVE, rightAnchor);
        }

        // The menu is rebuilt on every call.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuResId);

        // The close menu gets a blank navigation icon; any other menu restores the title and the
        // back icon.
        if (menuResId == R.menu.pmp_map_toolbar_close) {
            toolbar.setNavigationIcon(R.drawable.icon_blank);
        } else {
            toolbar.setTitle(R.string.PMPMAP_TITLE);
            centerToolbarTitle(toolbar);
            toolbar.setNavigationIcon(R.drawable.icon_back);
        }

        MenuItem searchItem = toolbar.getMenu().findItem(R.id.menu_search);
        MenuItem shareItem = toolbar.getMenu().findItem(R.id.menu_share);

        // Share shows only when the setting allows it and a fix exists.
        if (PMPMapSDK.getMapUISetting().isShowShareButton()) {
            if (CoreEngine.getInstance().getLastLocation() != null) {
                if (shareItem != null) {
                    shareItem.setVisible(true);
                }
            } else {
                if (shareItem != null) {
                    shareItem.setVisible(false);
                }
            }
        } else {
            if (shareItem != null) {
                shareItem.setVisible(false);
            }
        }

        if (searchItem != null) {
            searchItem.setIcon(PMPMapSDK.getMapUISetting().getNavSearchImageResource());
        }

        locateButton.setLayoutParams(clearButtonLp);
        locateButton.requestLayout();

        floorSwitchListView.setLayoutParams(lvParams);
        floorSwitchListView.requestLayout();

        // Brings the map content back unless an AR hide is still pending.
        ensureMapVisible();

        Log.d("Map Fragment", "View Mode:" + mode);

        // The AR layer always knows the current destination, null included.
        ARManager.setSelectedDestinationPOI(toPoi);
    }

    /**
     * A mode change shows the map content again, unless the AR view holds the screen (its pending
     * hide is cleared only by showMapView).
     */
    private void ensureMapVisible() {
        if (pendingRunnable == null && mapView != null && mapView.getContentView() != null
                && mapView.getContentView().getVisibility() != View.VISIBLE) {
            mapView.getContentView().setVisibility(View.VISIBLE);
        }
    }

    public synchronized void setupARView() {
        // The fragment must be attached; the AR fragment is created once and reused.
        if (!isAdded()) { // fragment detached
            return;
        }

        Log.d("Map Fragment", "setup ar view");
        if (arFragment == null) {
            arFragment = new ARFragment();
            arFragment.setMapFragment(this);
        }

        // Without permission nothing else happens and arCameraReady stays false.
        arCameraReady = false;
        if (checkCameraPermissionGranted()) {
            arCameraReady = true;

            // The AR layer is initialised once per process; window focus is reported 600 ms later
            // and its surface is set as a media overlay, which places it above the map's surface
            // view.
            if (!ARManager.isInit()) {
                ARManager.registerCallback("OnAssetLoaded", new ARManager.UnityCallback() {
                });

                ARManager.init(getActivity());

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ARManager.onWindowFocusChanged(true);
                    }
                }, 600L);

                SurfaceView surfaceView = ARManager.getSurfaceView();
                if (surfaceView != null) {
                    surfaceView.setZOrderMediaOverlay(true);
                }

                arInitialized = true;
            }

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Added under the tag "AR", which showARView, showMapView, stopNavigation and removeAR
            // look up.
            fragmentTransaction.replace(R.id.ar_nav_holder, arFragment, "AR");
            fragmentTransaction.commitAllowingStateLoss();

            if (pendingRunnable != null) {
                mainHandler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }

            // The map content is hidden 150 ms later, after the AR layer has had time to appear;
            // showMapView cancels this if it runs first.
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    mapView.getContentView().setVisibility(View.INVISIBLE);
                }
            };
            mainHandler.postDelayed(pendingRunnable, 150);

            floorSwitchListView.setVisibility(View.INVISIBLE);
            toolbar.setVisibility(View.GONE);

            ARManager.loadPathFindingScene();

            mapViewIcon.setVisibility(View.VISIBLE);

            PathResult pathResult = CoreEngine.getInstance().getPathResult();
            // An age-restricted route shows the age warning over AR.
            if (pathResult != null && pathResult.getHasAgeRestrictedPath() != 0) {
                arAgeWarningView.setVisibility(View.VISIBLE);
            }
        }
    }

    public synchronized void showARView() {
        // Acts only with an AR fragment; the show work runs only while the AR container is hidden,
        // so repeated calls just repeat the analytics check.
        if (arFragment != null) {
            if (arContainer.getVisibility() != View.VISIBLE) {
                arContainer.setVisibility(View.VISIBLE);
                SurfaceView surfaceView = ARManager.getSurfaceView();
                if (surfaceView != null) {
                    surfaceView.setVisibility(View.VISIBLE);
                }

                // The fragment is shown only when it is still registered under "AR".
                FragmentManager fragmentManager = getFragmentManager();
                if (arFragment != null && fragmentManager.findFragmentByTag("AR") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.show(arFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }

                if (pendingRunnable != null) {
                    mainHandler.removeCallbacks(pendingRunnable);
                    pendingRunnable = null;
                }

                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mapView.getContentView().setVisibility(View.INVISIBLE);
                    }
                };
                mainHandler.postDelayed(pendingRunnable, 150);

                floorSwitchListView.setVisibility(View.INVISIBLE);
                toolbar.setVisibility(View.GONE);

                ARManager.loadPathFindingScene();

                mapViewIcon.setVisibility(View.VISIBLE);

                PathResult pathResult = CoreEngine.getInstance().getPathResult();
                if (pathResult != null && pathResult.getHasAgeRestrictedPath() != 0) {
                    arAgeWarningView.setVisibility(View.VISIBLE);
                }
            }

            // Analytics flags alternate: this logs once per entry into AR and clears
            // mapViewAnalyticsLogged, so the next showMapView logs the switch back once.
            // mapViewAnalyticsLogged starts false, so the first showMapView also logs.
            if (!arAnalyticsLogged) {
                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put("is_ar_view", 1);
                parameters.put("is_age_restricted", routeOverviewHeader.getAgeRestrictedModeSwitchState() ? "1" : "0");
                AnalyticsLogger.getInstance().logEvent("Active_AR_View", parameters);
                AnalyticsLogger.getInstance().logEvent("Switch_AR_View", parameters);
                arAnalyticsLogged = true;
                mapViewAnalyticsLogged = false;
            }
        }
    }

    public void showMapView() {
        // Must be attached; the map-view switch is logged once per return from AR.
        if (!isAdded()) { // fragment detached
            return;
        }

        if (!mapViewAnalyticsLogged) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("is_ar_view", 0);
            parameters.put("is_age_restricted", routeOverviewHeader.getAgeRestrictedModeSwitchState() ? "1" : "0");
            AnalyticsLogger.getInstance().logEvent("Active_AR_View", parameters);
            AnalyticsLogger.getInstance().logEvent("Switch_AR_View", parameters);
            mapViewAnalyticsLogged = true;
            arAnalyticsLogged = false;
        }

        // While the GL frame size flag is unset, the map is rebuilt through setupMapView
        // instead of swapping back from AR. The flag is static, so it is shared by every instance
        // of this fragment.
        if (!glFrameSizeSet) {
            arCameraReady = false;
            setupMapView();
            applyFloorChange(AR_VIEW_BTN_HIDE);
            floorSwitchListView.setVisibility(View.VISIBLE);
        } else {
            if (pendingRunnable != null) {
                mainHandler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }

            if (mapView != null && mapView.getContentView().getVisibility() != View.VISIBLE) {
                mapView.getContentView().setVisibility(View.VISIBLE);
            }

            // ignore a repeated switch shortly after the last one while navigating
            if (viewMode != PMPMapViewModeNavigating || System.currentTimeMillis() - lastModeChangeTime >= 300) {
                Log.d("Map Fragment", "show map view");
                arCameraReady = false;

                // The AR fragment learns of the switch first.
                if (arFragment != null) {
                    arFragment.onMapShown();
                }
                // The AR layer is hidden only if its container was visible; its surface goes and
                // the fragment is hidden, not removed.
                if (arContainer.getVisibility() == View.VISIBLE) {
                    arContainer.setVisibility(View.INVISIBLE);

                    FragmentManager fragmentManager = getFragmentManager();
                    if (arFragment  != null && fragmentManager.findFragmentByTag("AR") != null) {
                        SurfaceView surfaceView = ARManager.getSurfaceView();
                        if (surfaceView != null) {
                            surfaceView.setVisibility(View.GONE);
                        }
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(arFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }

                // The toolbar stays hidden in navigation; other modes show it and move the list to
                // the user's floor.
                toolbar.setVisibility(View.GONE);
                floorSwitchListView.setVisibility(View.VISIBLE);
                if (getViewMode() != PMPMapViewModeNavigating) {
                    toolbar.setVisibility(View.VISIBLE);
                    selectCurrentMap();
                }

                // The time is stored for the 300 ms check above.
                lastModeChangeTime = System.currentTimeMillis();

                mapViewIcon.setVisibility(View.INVISIBLE);
                arAgeWarningView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * After the map is rebuilt, as after a swap back from AR: the AR buttons take the given mode
     * (AR_VIEW_BTN_HIDE hides the return button) and, outside navigation, the user's floor is
     * selected.
     */
    private void applyFloorChange(int arButtonMode) {
        updateArButtonMode(arButtonMode);
        if (arButtonMode == AR_VIEW_BTN_HIDE) {
            mapViewIcon.setVisibility(View.INVISIBLE);
        }
        if (getViewMode() != PMPMapViewModeNavigating) {
            selectCurrentMap();
        }
    }

    public void showPOIGroupIfNeeded() {
        Log.v("Map Fragment", "showPoiGroupOfNeeded");
        // Does nothing during navigation.
        if (getViewMode() == PMPMapViewModeNavigating) {
            return;
        }

        // The arguments are read and matched against the POI data on a background thread, and the
        // result is applied on the main thread in onPostExecute.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadPoiArguments((String[]) params);
            }

            @Override
            protected void onPostExecute(Object args) {
                applyPoiArguments((HashMap<String, Object>) args);
            }

            // Without arguments an empty map is returned, which applies an empty POI list.
            protected HashMap<String, Object> loadPoiArguments(String... args) {
                HashMap<String, Object> params = new HashMap<>();
                Bundle argsBundle = getArguments();
                if (argsBundle == null) {
                    return params;
                }
                final String[] poiIds = argsBundle.getStringArray("POI_IDS");
                final String brandId = argsBundle.getString("BRAND_ID");
                String selectedPoiExternalId = argsBundle.getString("SELECTED_POI_EXTERNALID");
                String poiCategoryId = argsBundle.getString("POI_CATEGORY_ID");
                List<Pois> pois = new ArrayList<>();
                String title = "";
                String floorName = argsBundle.getString("FLOOR_NAME");
                if (!TextUtils.isEmpty(floorName)) {
                    ArrayList<Maps> mapList = PMPDataManager.getInstance(null).getResponseData().getMaps();
                    for (Maps maps : mapList) {
                        if (maps.getName().equals(floorName)) {
                            params.put("MAP", maps);
                            break;
                        }
                    }
                }
                // Each requested external id maps to the first data POI with it; unknown ids are
                // skipped.
                if (poiIds != null && poiIds.length != 0) {
                    List<String> names = new ArrayList<>();
                    for (String id : poiIds) {
                        for (Pois p : PMPDataManager.getInstance(null).getResponseData().getPois()) {
                            if (p.getExternalId() != null && p.getExternalId().equals(id)) {
                                pois.add(p);
                                names.add(PMPUtil.getLocalizedText(p.getName()));
                                break;
                            }
                        }
                    }
                    // An empty or missing POI_TITLE falls back to the POI names joined by " / ".
                    title = argsBundle.getString("POI_TITLE", null);
                    if (TextUtils.isEmpty(title)) {
                        title = TextUtils.join(" / ", names);
                    }
                }
                params.put("selectedPoiExternalId", selectedPoiExternalId);
                params.put("poiIds", poiIds);
                params.put("pois", pois);
                params.put("title", title);
                params.put("brandId", brandId);
                params.put("poiCategoryId", poiCategoryId);
                return params;
            }

            protected void applyPoiArguments(HashMap<String, Object> args) {
                if (args == null) {
                    return;
                }
                String[] poiIds = (String[]) args.get("poiIds");
                String selectedPoiExternalId = (String) args.get("selectedPoiExternalId");
                String title = (String) args.get("title");
                String brandId = (String) args.get("brandId");
                String poiCategoryId = (String) args.get("poiCategoryId");
                List<Pois> pois = (List<Pois>) args.get("pois");
                Maps maps = (Maps) args.get("MAP");
                if (maps != null) {
                    setSelectedMap(maps, true);
                    PMPMapController.getInstance().setCurrnetFloorById((int) maps.getId());
                }
                Log.d("Map Fragment", "POI_IDS: " + poiIds);
                Log.d("Map Fragment", "SELECTED_External_POI_IDS: " + selectedPoiExternalId);
                Log.d("Map Fragment", "BRAND_ID:" + brandId);
                Log.d("Map Fragment", "poiCategoryId: " + poiCategoryId);

                // A selected external id turns focus off; otherwise focus is on only for more than
                // one POI id.
                boolean hasMultiplePois = poiIds != null && poiIds.length > 1;
                boolean showPoiList = true;
                if (selectedPoiExternalId != null && !selectedPoiExternalId.equals("")) {
                    showPoiList = false;
                }else if(hasMultiplePois){
                    showPoiList = true;
                }else{
                    showPoiList = false;
                }

                // List mode is on for more than one POI id, even when a single POI is preselected.
                PMPMapFragment.this.showPOIListOnMap(pois, title, poiIds != null && poiIds.length > 1, showPoiList, null);

            }
        }.execute(new String[1]);
    }

    public void showPOIGroupList() {
        setViewMode(PMPMapViewModePOIGroupExpend);

    }

    public void showPOIListOnMap(List<Pois> poiList, Object title, boolean listMode, boolean focus, Pois selectedPoi) {
        // Ignore new requests while the previous list is still being laid out
        if(poiListBusy){
            return;
        }
        Log.d("Map Fragment", "showPOIListOnMap");
        // With no POIs, focus and per-floor counts are left unchanged, but the title, preselection
        // and adapter below still run.
        if (poiList == null || poiList.size() == 0) {
        } else {
            poiListBusy = true;
            if (getView() != null) {
                ((ViewGroup) getView()).getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
            }
            isPoiListMode = listMode;
            HashMap<Integer, String> indicatorMap = new HashMap<>();
            float maxX = Float.MIN_VALUE;
            float maxY = Float.MIN_VALUE;
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            List<Integer> poiIds = new ArrayList<>();
            String floorName = null;
            if (getArguments() != null) {
                floorName = getArguments().getString("FLOOR_NAME");
            }
            Pois firstPoiOnFloor = null;
            // Focused lists count POIs per floor for the floor list, as in setForcuPOIIds.
            for (Pois poi : poiList) {
                poiIds.add((int) poi.getId());
                if (focus) {
                    int count = 0;
                    if (indicatorMap.containsKey((int) poi.getMapId())) {
                        count = Integer.parseInt(indicatorMap.get((int) poi.getMapId()));
                    }
                    count++;
                    indicatorMap.put((int) poi.getMapId(), count + "");
                }

                if (mapListAdapter != null && firstPoiOnFloor == null && poi.getMapId() == mapListAdapter.getSelectedMap().getId()) {
                    firstPoiOnFloor = poi;
                }

                if (mapListAdapter != null && poi.getMapId() == mapListAdapter.getSelectedMap().getId()) {
                    minX = (float) Math.min(minX, poi.getX());
                    minY = (float) Math.min(minY, poi.getY());
                    maxX = (float) Math.max(maxX, poi.getX());
                    maxY = (float) Math.max(maxY, poi.getY());
                }
            }
            // Any selection is cleared before focus changes; without focus an empty list clears
            // the focus.
            PMPMapController.getInstance().deselectAllPOI();
            if (focus) {
                PMPMapController.getInstance().setFocusPOIIds(poiIds);
            } else {
                PMPMapController.getInstance().setFocusPOIIds(new ArrayList<Integer>());

            }
            changeMapIndicator(indicatorMap, true);
        }
        // A preselected external id from the arguments is used once: the argument is cleared to ""
        // so later calls do not select it again.
        if (selectedPoi == null) {
            Bundle argsBundle = getArguments();
            if (argsBundle != null) {

                String selectedPoiExternalId = argsBundle.getString("SELECTED_POI_EXTERNALID");
                if (selectedPoiExternalId != null && !selectedPoiExternalId.equals("")) {
                    ArrayList<Pois> pois = PMPServerManager.getShared(getContext()).getServerResponse().getPois();
                    for (int i = 0; i < pois.size(); i++) {
                        if (selectedPoiExternalId.equals(pois.get(i).getExternalId())) {
                            selectedPoi = pois.get(i);
                            argsBundle.putString("SELECTED_POI_EXTERNALID", "");
                            setArguments(argsBundle);
                            break;
                        }
                    }
                }
            }

        }

        // Category, tag and merchant titles set the toolbar text; a plain string or a preselected
        // POI leaves the title as it is.
        if (title != null && title instanceof Category) {
            toolbar.setTitle(PMPUtil.getLocalizedText(((Category) title).getName()));
        } else if (title != null && title instanceof Tags) {
            toolbar.setTitle(((Tags) title).getName());
        } else if (title != null && title instanceof Merchant) {
            toolbar.setTitle(PMPUtil.getLocalizedText(((Merchant) title).getName()));
        } else if (selectedPoi != null) {

        } else if (title != null && title instanceof String) {

        }
        centerToolbarTitle(toolbar);
        // The shared config returns to browsing before the list sheet is built.
        PMPMapConfig.getSharedConfig().pmpSetMapMode(PMPMapConfig.PMPMapModeBrowsing);


        POIGroupAdapter adapter = new POIGroupAdapter();
        final Pois selectedPoiInListMode = selectedPoi;
        // onReady runs when the adapter has its items; only then are the footer, mode and
        // preselection applied and the busy flag cleared.
        adapter.setCallback(new POIGroupAdapter.PoiListSheetCallback() {
            @Override
            public void onReady() {
                if (poiList != null && !poiList.isEmpty()) {
                    // The sheet gets the space below the toolbar.
                    poiGroupFooter.setGroupAdapter(adapter, contentLayout.getHeight() - toolbar.getHeight());
                }

                if (listMode) {
                    setViewMode(PMPMapViewModePOIGroupExpend);
                } else {
                    // Outside list mode, a single POI or none gives normal mode and more give the
                    // group-only mode.
                    if (poiList == null || poiList.size() <= 1) {
                        setViewMode(PMPMapViewModeNormal);
                    } else {
                        setViewMode(PMPMapViewModePOIGroupOnly);
                    }
                }

                DisplayMetrics dm = getResources().getDisplayMetrics();

                float w_dp = dm.widthPixels / dm.density;
                float h_dp = dm.heightPixels / dm.density;

                // A preselected POI is selected and centred at half the screen size in dp.
                if (selectedPoiInListMode != null) {
                    CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeBrowsing);
                    setSelectedPOI(selectedPoiInListMode);
                    PMPMapController.getInstance().setSelectedPOIId((int) selectedPoiInListMode.getId());
                    PMPMapController.getInstance().jumpToPosition((float) selectedPoiInListMode.getX(), (float) selectedPoiInListMode.getY(), w_dp / 2, h_dp / 2);
                }
                if (getView() != null) {
                    ((ViewGroup) getView()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                }
                poiListBusy = false;
            }
        });
        adapter.setPois(poiList);
        adapter.setOnPoiSelectedListener(new POIGroupAdapter.OnPoiSelectedListener() {
            @Override
            public void onPoiSelected(Pois poi) {
                // Picking from the list returns the engine to browsing, selects the POI, centres
                // it and logs the pick.
                CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeBrowsing);
                setSelectedPOI(poi);
                PMPMapController.getInstance().setSelectedPOIId((int) poi.getId());

                DisplayMetrics dm = getResources().getDisplayMetrics();
                PMPMapController.getInstance().jumpToPosition((float) poi.getX(), (float) poi.getY(), (dm.widthPixels / dm.density) / 2, (dm.heightPixels / dm.density) / 2);

                HashMap<String, Object> params = new HashMap<>();
                params.put("selected_poi_id", poi.getExternalId());
                params.put("from_external", filterApplied ? "1" : "0");
                AnalyticsLogger.getInstance().logEvent("Search_Multi_Floors_Poi", params);
            }
        });
    }

    public void showPOIListOnMap(List<Pois> poiList, Object title, boolean listMode, boolean focus, boolean showSheet, boolean animation) {
        // The list mode and focus arguments are replaced by the list size: both are true for two
        // or more POIs; showSheet and animation are not passed on.
        showPOIListOnMap(poiList, title, poiList.size() > 1, poiList.size() > 1, null);
    }

    public void showRouteOverview()
    {
        // Needs a selected POI.
        if(this.selectedPoi == null)
            return;

        // A destination whose external id ends in "G" or "P" counts as a pickup route search.
        boolean isPickupRouteSearch = (this.selectedPoi != null)?
                (this.selectedPoi.getExternalId().endsWith("G")) || (this.selectedPoi.getExternalId().endsWith("P")):false;

        // Only when a location is known and no path to the POI is found. Pickup searches skip
        // this check, and without a location the flow continues to start-point selection.
        if(!isPickupRouteSearch && CoreEngine.getInstance().getLastLocation() != null && (this.selectedPoi != null && !hasPathToSelectedPoi())){
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getActivity());
            String message = getResources().getString(R.string.PMPMAP_ERROR_PATH_NOT_FOUND_TITLE);
            builder.setTitle("").setMessage(message);
            builder.show();
            return;
        }
        PMPMapController.getInstance().setFocusPOIIds(null);
        FragmentManager fm = getChildFragmentManager();
        // Pops the whole child back stack, closing search or start-point screens above the map.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The second call in start-point mode uses the selected POI as an end of the existing
        // route.
        if (inStartPointMode)
        {
            CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeBrowsing);
            setViewMode(PMPMapViewModeRouteOverview);
            PMPMapController.getInstance().setOverviewing(true);
            selectLocationForPath(this.selectedPoi);
            updateTabBarVisibility(false);
            return;
        }

        // The first call makes the selected POI the destination and starts from the current
        // location.
        inStartPointMode = true;
        fromPoi = null;
        toPoi = selectedPoi;
        this.routeOverviewHeader.setToLocation(PMPUtil.getLocalizedText(this.toPoi.getName()));
        CoreEngine.getInstance().setMapMode(PMPMapConfig.PMPMapModeBrowsing);
        int selectedMapId = -1;

        // The controller moves to the fix's floor when it differs from the list's selection.
        if (CoreEngine.getInstance().getLastLocation() != null) {
            selectedMapId = Integer.parseInt(CoreEngine.getInstance().getLastLocation().getName());
            if (selectedMapId != mapListAdapter.getSelectedMap().getId()) {
                List<Maps> mList = PMPDataManager.getInstance(null).getResponseData().getMaps();
                for(Maps m: mList)
                {
                    if(m.getId() == selectedMapId)
                    {
                        PMPMapController.getInstance().setCurrnetFloorById((int)m.getId());
                        break;
                    }
                }
            }
        }

        setViewMode(PMPMapViewModeRouteOverview);
        PMPMapController.getInstance().setOverviewing(true);

        // start from current location
        if (CoreEngine.getInstance().getLastLocation() != null)
        {
            this.locateButton.setVisibility(View.VISIBLE);
            this.routeOverviewHeader.setFromLocationAlpha(1f);
            this.routeOverviewHeader.setFromLocation(getResources().getString(R.string.PMPMAP_CURRENT_LOCATION));
            // The path runs from the fix to the destination.
            boolean pathFound = CoreEngine.getInstance().searchPathToPoi((int)this.selectedPoi.getId());

            if(!pathFound)
            {
                if(!isPickupRouteSearch) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getActivity());
                    String message = getResources().getString(R.string.PMPMAP_ERROR_PATH_NOT_FOUND_TITLE);

                    builder.setTitle("").setMessage(message);
                    builder.show();
                }
                this.locateButton.setVisibility(View.GONE);
                this.startNavButton.setVisibility(View.GONE);
                this.bottomBar.setVisibility(View.GONE);
                this.floorItemView.setVisibility(View.GONE);
                this.routeOverviewFooter.setVisibility(View.GONE);
            }
            else {
                this.routeOverviewFooter.setDuration(CoreEngine.getInstance().getNavigationTotalTime());
                if (mapListAdapter != null) {
                    List<Maps> mList = PMPDataManager.getInstance(this.getActivity()).getResponseData().getMaps();
                    for(Maps m: mList)
                    {
                        if(m.getId() == selectedMapId)
                        {
                            setSelectedMap(m, true);
                            break;
                        }
                    }
                    this.floorItemView.setTitle(mapListAdapter.getSelectedMap().getName());
                }

                this.floorItemView.setIndictorText(null);
                this.floorItemView.setSelected(true);

                int[] scheduleData = new int[1];
                CoreEngine.getInstance().parseScheduleByPoi((int) this.selectedPoi.getId(), scheduleData);
                // A schedule value of 0 or below shows a closed notice; proceeding keeps the
                // preview and cancelling closes it.
                if (scheduleData[0] <= 0) {
                    String message = getString(R.string.PMPMAP_NAV_POI_CLOSED_MSG, PMPUtil.getLocalizedText(this.selectedPoi.getName()), PMPUtil.getLocalizedText(this.selectedPoi.getBusinessHours()));
                    String okMessage = getString(R.string.PMPMAP_PROCEED);
                    String cancelMessage = getString(R.string.PMPMAP_CANCEL);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getActivity());
                    builder.setTitle("").setMessage(message);

                    builder.setPositiveButton(okMessage, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.setNegativeButton(cancelMessage, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PMPMapFragment.this.routeOverviewHeader.getOnCloseClickedListener().run();
                        }
                    });
                    builder.show();
                }

                if (CoreEngine.getInstance().checkResultPathType(Edge.PathType.Immigration_Check.getValue())) {
                    this.notificationView.setNotificationType(2);
                }
                else if(CoreEngine.getInstance().checkResultPathType(Edge.PathType.Security_Check.getValue())){
                    this.notificationView.setNotificationType(4);
                }
                else {
                    this.notificationView.setNotificationType(1);
                }

                if (isRouteFitInView()) {
                    this.currentStepIndex = -1;
                } else {
                    this.currentStepIndex = 0;
                }
                updateStepButtons();
                if (CoreEngine.getInstance().getRouteStepIndicators().length > 2) {
                    this.routeOverviewFooter.setShowStep(true);
                } else {
                    this.routeOverviewFooter.setShowStep(false);
                }

                View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (routeOverviewHeader.getHeight() != 0 && routeOverviewFooter.getHeight() != 0) {
                            showRouteStep();
                        }
                        v.removeOnLayoutChangeListener(this);
                    }
                };
                this.routeOverviewHeader.addOnLayoutChangeListener(onLayoutChangeListener);
                this.floorItemView.addOnLayoutChangeListener(onLayoutChangeListener);
                updateTabBarVisibility(false);
            }
        } else {
            this.routeOverviewHeader.setFromLocationAlpha(0.5f);
            this.routeOverviewHeader.setFromLocation(getResources().getString(R.string.PMPMAP_CHOOSE_START_POINT));
            this.locateButton.setVisibility(View.GONE);
            this.startNavButton.setVisibility(View.GONE);
            this.bottomBar.setVisibility(View.GONE);
            this.floorItemView.setVisibility(View.GONE);
            this.routeOverviewFooter.setVisibility(View.GONE);
            updateTabBarVisibility(false);
        }
        // the age-restricted tutorial is shown only once
        SharedPreferences sharedPreferences = PMPUtil.getPreferences(getActivity());
        // The tutorial is shown once per install, flagged with commit before it appears.
        if (!sharedPreferences.getBoolean("IS_SHOW_AGE_RESTRICTED_TUTORIAL", false)) {
            this.ageRestrictedTutorial.setVisibility(View.VISIBLE);
            sharedPreferences.edit().putBoolean("IS_SHOW_AGE_RESTRICTED_TUTORIAL", true).commit();

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Waits 300 ms for the header to be measured, then sizes the tutorial's top
                    // part down to the switch and the bottom part to the rest.
                    int switchHeight = routeOverviewHeader.getAgeRestrictedModeSwitch().getHeight();
                    int topH = routeOverviewHeader.getHeight() - switchHeight;

                    RelativeLayout.LayoutParams topLP = (RelativeLayout.LayoutParams) ageRestrictedTopView.getLayoutParams();
                    topLP.height = topH;

                    RelativeLayout.LayoutParams bottomLP = (RelativeLayout.LayoutParams) ageRestrictedBottomView.getLayoutParams();
                    // With a 200 px header, a 40 px switch, a 1000 px tutorial and 10 dp as 30 px,
                    // the top is 160 px and the bottom 1000 - (160 + 40 - 30) = 830 px.
                    bottomLP.height = ageRestrictedTutorial.getHeight() - (topLP.height + switchHeight - Comm.dpToPx(getActivity(), 10f));

                    ageRestrictedTutorial.requestLayout();

                    ageRestrictedTutorial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ageRestrictedTutorial.setVisibility(View.GONE);

                            PathResult pathResult = CoreEngine.getInstance().getPathResult();
                            boolean isAgeRestrictPath = pathResult != null && pathResult.getHasAgeRestrictedPath() != 0;
                            boolean isPickupRouteSearch = (toPoi != null) && (toPoi.getExternalId().endsWith("G"))
                                    || ((toPoi != null) && (toPoi.getExternalId().endsWith("P")));

                            // Dismissing the tutorial shows the luggage hint or the age prompt
                            // under the same rule as the branch below.
                            if ((!isAgeRestrictPath && !isPickupRouteSearch) || routeOverviewHeader.getAgeRestrictedModeSwitchState()) {
                                showLuggageHint();
                            } else {
                                showAgeRestrictedPrompt(isAgeRestrictPath);
                            }
                        }
                    });
                }
            }, 300);
        } else {
            PathResult pathResult = CoreEngine.getInstance().getPathResult();
            boolean isAgeRestrictPath = pathResult != null && pathResult.getHasAgeRestrictedPath() != 0;
            isPickupRouteSearch = (this.toPoi != null) && (this.toPoi.getExternalId().endsWith("G"))
                    || ((this.toPoi != null) && (this.toPoi.getExternalId().endsWith("P")));

            // The luggage hint follows when the route is neither age-restricted nor to a "G" or
            // "P" destination, or the switch is on; otherwise the age prompt appears.
            if ((!isAgeRestrictPath && !isPickupRouteSearch) || routeOverviewHeader.getAgeRestrictedModeSwitchState()) {
                this.showLuggageHint();
            } else {
                showAgeRestrictedPrompt(isAgeRestrictPath);
            }
        }
        // The preview start is logged with both ends, distance, phase count and the switch state.
        HashMap<String, Object> analyticsEventParam = new HashMap<>();
        analyticsEventParam.put("from_POI", fromPoi != null? fromPoi.getExternalId() : "");
        analyticsEventParam.put("to_POI", toPoi != null? toPoi.getExternalId() : "");
        analyticsEventParam.put("route_distance", CoreEngine.getInstance().getNavigationTotalDistance());
        analyticsEventParam.put("total_route_phases", CoreEngine.getInstance().getRouteStepIndicatorsSize());
        analyticsEventParam.put("is_age_restricted_on", this.routeOverviewHeader.getAgeRestrictedModeSwitchState() ? "1" : "0");
        AnalyticsLogger.getInstance().logEvent("Navigate_Start_Preview", analyticsEventParam);
    }

    /**
     * The escalator blocker appears from no blocker: a pending arrival auto-close must not end the
     * navigation while the user is on the escalator.
     */
    private void onEscalatorBlockerStarted() {
        cancelArrivalCloseTimer();
    }

    public void toggleInteractionBlocker(int state, String instruction, String iconImage)
    {
        // A repeated state is ignored, and so is any state while the blocker is disabled.
        int previousState = this.interactionBlockerState;
        if (previousState == state) {
            return;
        }
        if (!interactionBlockerEnabled) {
            return;
        }
        // Entering states 17 or 18 from 16 or 0 runs the escalator start handling.
        if ((previousState == 16 || previousState == 0) && (state == 18 || state == 17) && interactionBlockerEnabled) {
            onEscalatorBlockerStarted();
        }
        this.interactionBlockerState = state;
        ((ViewGroup) getView()).getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);

        // only state 20 keeps ignoring the navigation direction
        boolean ignoreNavDirection = true;
        boolean showsBlocker;
        switch (state) {
            // States 17 and 18 show the escalator blocker.
            case 17:
            case 18:
                if (instruction != null && instruction.length() > 0) {
                    this.navigatingHeader.setInstruction(instruction);
                }
                if (iconImage != null && iconImage.length() > 0) {
                    this.navigatingHeader.setIconImage(iconImage);
                }
                this.navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
                this.blockerLayout.setVisibility(View.VISIBLE);
                this.liftIcon.setVisibility(View.GONE);
                this.blockerIcon.setImageResource(R.drawable.icon_block_escalator);
                this.blockerText.setText(getString(R.string.PMPMAP_NAV_TAKING_ESCALATOR));
                this.blockerLayout.setTag(PMPMapViewBlockerOthers);
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
            // State 20 hides only the lift icon and leaves the blocker as it was.
            case 20:
                this.liftIcon.setVisibility(View.GONE);
                showsBlocker = false;
                break;
            // States 21 and 22 show the lift blocker with the lift icon.
            case 21:
            case 22:
                if (instruction != null && instruction.length() > 0) {
                    this.navigatingHeader.setInstruction(instruction);
                }
                if (iconImage != null && iconImage.length() > 0) {
                    this.navigatingHeader.setIconImage(iconImage);
                }
                this.navigatingHeader.setDistance(0f);
                this.navigatingHeader.setBackgroundColor(getResources().getColor(R.color.new_nav_arrived_notcoverd_view_color));
                this.blockerLayout.setVisibility(View.VISIBLE);
                this.blockerIcon.setImageResource(R.drawable.shape_circular_alph);
                this.liftIcon.setVisibility(View.VISIBLE);
                this.liftIcon.setImageResource(R.drawable.icon_navigation_lift_s);
                this.blockerText.setText(getString(R.string.PMPMAP_NAV_LIFT_INSIDE));
                this.blockerLayout.setTag(PMPMapViewBlockerOthers);
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
            // States 24 and 30 show the immigration check blocker.
            case 24:
            case 30:
                if (instruction != null && instruction.length() > 0) {
                    this.navigatingHeader.setInstruction(instruction);
                }
                if (iconImage != null && iconImage.length() > 0) {
                    this.navigatingHeader.setIconImage(iconImage);
                }
                this.navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
                this.blockerLayout.setVisibility(View.VISIBLE);
                this.liftIcon.setVisibility(View.GONE);
                this.blockerIcon.setImageResource(R.drawable.icon_immigration_check);
                this.blockerText.setText(getString(R.string.PMPMAP_NAV_BLOCKER_MSG_IMMIGRATION_CHECK_NO_PHONE));
                this.blockerLayout.setTag(PMPMapViewBlockerOthers);
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
            // State 25 shows the in-transit blocker with the transport tag.
            case 25:
                if (instruction != null && instruction.length() > 0) {
                    this.navigatingHeader.setInstruction(instruction);
                }
                if (iconImage != null && iconImage.length() > 0) {
                    this.navigatingHeader.setIconImage(iconImage);
                }
                if (instruction != null && instruction.length() > 0) {
                    this.navigatingHeader.setInstruction(instruction);
                }
                if (iconImage != null && iconImage.length() > 0) {
                    this.navigatingHeader.setIconImage(iconImage);
                }
                this.navigatingHeader.setDistance(0f);
                this.navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
                this.blockerLayout.setVisibility(View.VISIBLE);
                this.liftIcon.setVisibility(View.GONE);
                this.blockerIcon.setImageResource(R.drawable.icon_taking_apm);
                this.blockerText.setText(getString(R.string.PMPMAP_NAV_BLOCKER_MSG_IN_TRANSIT));
                this.blockerLayout.setTag(PMPMapViewBlockerTransport);
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
            // State 26 shows the shuttle blocker with the transport tag.
            case 26:
                if (instruction != null && instruction.length() > 0) {
                    this.navigatingHeader.setInstruction(instruction);
                }
                if (iconImage != null && iconImage.length() > 0) {
                    this.navigatingHeader.setIconImage(iconImage);
                }
                this.navigatingHeader.setDistance(0f);
                this.navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
                this.blockerLayout.setVisibility(View.VISIBLE);
                this.liftIcon.setVisibility(View.GONE);
                this.blockerIcon.setImageResource(R.drawable.icon_taking_shuttle);
                this.blockerText.setText(getString(R.string.PMPMAP_NAV_BLOCKER_MSG_IN_TRANSIT));
                this.blockerLayout.setTag(PMPMapViewBlockerTransport);
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
            // State 28 shows the security warning blocker.
            case 28:
                if (instruction != null && instruction.length() > 0) {
                    this.navigatingHeader.setInstruction(instruction);
                }
                if (iconImage != null && iconImage.length() > 0) {
                    this.navigatingHeader.setIconImage(iconImage);
                }
                this.navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
                this.blockerLayout.setVisibility(View.VISIBLE);
                this.liftIcon.setVisibility(View.GONE);
                this.blockerIcon.setImageResource(R.drawable.icon_immigration_check);
                this.blockerText.setText(getString(R.string.PMPMAP_NAV_BLOCKER_MSG_SECURITY_WARNING));
                this.blockerLayout.setTag(PMPMapViewBlockerOthers);
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
            // State 29 shows the customs warning blocker.
            case 29:
                if (instruction != null && instruction.length() > 0) {
                    this.navigatingHeader.setInstruction(instruction);
                }
                if (iconImage != null && iconImage.length() > 0) {
                    this.navigatingHeader.setIconImage(iconImage);
                }
                this.navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
                this.blockerLayout.setVisibility(View.VISIBLE);
                this.liftIcon.setVisibility(View.GONE);
                this.blockerIcon.setImageResource(R.drawable.icon_customs_and_excise);
                this.blockerText.setText(getString(R.string.PMPMAP_NAV_BLOCKER_MSG_CUSTOM_WARNING));
                this.blockerLayout.setTag(PMPMapViewBlockerOthers);
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
            // Any other state, such as 16 from stopNavigation, hides the blocker.
            default:
                this.blockerLayout.setVisibility(View.GONE);
                this.liftIcon.setVisibility(View.GONE);
                showsBlocker = false;
                ignoreNavDirection = false;
                break;
        }
        // onPathTypeChecked may override this right after for stair and escalator icons.
        ARManager.setIngoreNavDirectionMode(ignoreNavDirection);
        // Each handled state change is logged when a POI is selected.
        if (selectedPoi != null) {
            HashMap<String, Object> analyticsEventParam = new HashMap<>();
            analyticsEventParam.put("destination_poi_id", selectedPoi.getExternalId());
            analyticsEventParam.put("status", "" + state);
            analyticsEventParam.put("is_ar_view", arViewActive ? 1 : 0);
            AnalyticsLogger.getInstance().logEvent("Navigate_Checkpoint_In_Place", analyticsEventParam);
        }
        // a blocker closes the AR view if it is open
        if (showsBlocker && cameraContainer.getVisibility() == View.VISIBLE) {
            arViewActive = false;
            stopAr();
            this.floorSwitchListView.setVisibility(View.VISIBLE);
        }
    }
}
