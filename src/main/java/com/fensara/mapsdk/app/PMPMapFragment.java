package com.fensara.mapsdk.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.LocationServiceHelper;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.core.RouteStepIndicator;
import com.zenmeria.pmpmap.ui.ErrorHeaderView;
import com.zenmeria.pmpmap.ui.ProximityView;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.floor.FloorSelection;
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
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.sands.Poi;
import com.fensara.mapsdk.location.GeoCoordinate;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.utils.PMPUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class PMPMapFragment extends Fragment implements TextToSpeech.OnInitListener, Toolbar.OnMenuItemClickListener, PMPAugmentedRealityCallback, PMPIndoorLocationManager.LocationListener2, PMPMapControllerCallback, CoreEngineListener {
    public static final String POI_CATEGORY_ID = "POI_CATEGORY_ID";
    public static final String BRAND_ID = "BRAND_ID";
    public static final String POI_IDS = "POI_IDS";
    public static final String SELECTED_POI_EXTERNALID = "SELECTED_POI_EXTERNALID";
    public static final String POI_TITLE = "POI_TITLE";
    public static final String FLOOR_NAME = "FLOOR_NAME";

    // MODE
    public static final int PMPMapFragmentDisplayOptionDefault = 0;
    public static final int PMPMapFragmentDisplayOptionAroundMe = 1;
    public static final int PMPMapFragmentDisplayOptionAroundBoardingGate = 2;

    // POI View mode
    public static final int PMPMapViewModeNormal = 0;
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
    public static final int AR_VIEW_BTN_NORMAL_SELECT_CATEGORY = 1;
    public static final int AR_VIEW_BTN_NAVIGATING_NORMAL = 2;
    public static final int AR_VIEW_BTN_NAVIGATING_SELECT_CATEGORY = 3;
    public static final int AR_VIEW_BTN_HIDE = 4;
    public static final int AR_VIEW_BTN_CHARACTER_SELECT = 5;

    public static final String PMPMapViewBlockerNone = "0";
    public static final String PMPMapViewBlockerFollowPath = "1";
    public static final String PMPMapViewBlockerFaceDown = "2";
    public static final String PMPMapViewBlockerBypassed = "3";
    public static final String PMPMapViewBlockerTransport = "4";
    public static final String PMPMapViewBlockerOthers = "5";

    // Header Mode
    public static final int PMPMapHeaderNormal = 0;
    public static final int PMPMapHeaderTitleAndClose = 1;

    /**
     * These statics are shared by every instance of the fragment in the process, so they outlive
     * any single fragment.
     */
    private static boolean isFirstLaunch = true;
    private static boolean glFrameSizeSet;
    public static boolean isOpenedPMPCheckPermissionActivity;
    public static SharedPreferences mySharedPreferences;

    private ImageView badgeImageView;
    private ImageButton backButton;
    private ImageButton closeButton;
    private RelativeLayout bottomBar;
    private Button actionButton;
    private View footerView;
    private POISelectionFooterView poiSelectionFooterView;
    private POIGroupFooterView poiGroupFooterView;
    private NavigatingFooterView navigatingFooterView;
    private ARNavigatingFooterView arNavigatingFooterView;
    private RouteOverviewFooterView routeOverviewFooterView;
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

    // Age-restricted prompt
    private View ageRestrictedPromptView;
    private TextView ageRestrictedCloseText;
    private TextView ageRestrictedConfirmText;
    private View casinoConfirmView;
    private View ageRestrictedButtonsView;
    private TextView ageRestrictedTitleText;

    private View dimBackgroundView;
    private View loadingView;
    private RelativeLayout arButtonLayout;
    private Button arCloseButton;
    private long bypassDestTime;
    private boolean isBackPressed;
    private Timer hideTimer;
    private boolean cameraFacingLocked;
    private boolean glSurfaceReady;
    private boolean mapReadyNotified;
    private ARFragment arFragment;
    private AlertDialog ageRestrictedDialog;
    private NotificationView notificationView;
    private boolean characterActive;
    private boolean areaShown;
    private boolean inStartPointMode;
    private boolean isFromPoiSet;

    // Blocker
    private ImageView blockerIcon;
    private TextView blockerText;
    private RelativeLayout blockerLayout;

    private FloorSelection floorSelection;
    private Pois selectedPoi;
    private boolean isPoiListMode;
    private boolean arrivalLogged;
    private boolean arAnalyticsLogged;
    private Pois fromPoi;
    private Pois toPoi;
    private Pois pendingPoi;
    private FrameLayout arLayout;
    FragmentCallback callback;
    FrameLayout mapContainer;
    RelativeLayout rootLayout;
    FrameLayout overlayContainer;
    Timer refreshTimer;
    private CocosFragment mapView;
    private CocosFragment.Listener cocosCallback;
    private Toolbar toolbar;
    private BroadcastReceiver stateReceiver;
    private ProximityView proximityView;
    private RouteOverviewHeaderView routeOverviewHeaderView;
    private NavigatingHeaderView navigatingHeaderView;
    private ErrorHeaderView errorHeaderView;
    private ImageButton floorButton;
    private ListView floorListView;
    private FloorItemView floorItemView;
    private ImageButton locateMeButton;
    private ImageButton zoomButton;
    private Button arButton;
    private ImageView overlayImageView;
    private ImageView headerImageView;
    private ImageView footerImageView;

    private int viewMode = 0;
    private int headerMode = 0;
    boolean arViewActive = false;
    private int currentStepIndex = 0;
    private int arMode = 0;
    private boolean firstLocationPending = true;
    ErrorType errorState = ErrorType.None;
    private boolean isGuiEnabled = true;
    private int selectedFloorIndex = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private Handler mainHandler = new Handler();
    private final String arTag = "AR";
    private boolean cameraPermission = false;
    private boolean arCameraReady = false;
    private long lastModeChangeTime = 0L;
    private int defaultZoomLevel = 4;

    /**
     * Checks run in order (Bluetooth on, then location services, then network), and the first one
     * that fails sets errorState. Only when all three pass is the error cleared and
     * checkBluetoothState called. The header is refreshed for every outcome.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            BluetoothAdapter mBluetoothAdapter;
            // Above API 17 the adapter comes from BluetoothManager; older releases use the default
            // adapter. A null adapter, as on a device without Bluetooth, is treated the same as
            // Bluetooth being off.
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
                        errorState = ErrorType.None;
                        checkBluetoothState();
                    } else {
                        errorState = ErrorType.NetworkConnection;
                    }
                }
            } else {
                errorState = ErrorType.BluetoothDisabled;
            }
            updateErrorHeader();
        }
    };

    private boolean arErrorBarShowing = false;
    private Runnable pendingRunnable = null;
    private boolean areFirstTimeShownDialogs = false;
    private boolean isShowBluetoothWarning = false;
    private boolean isShowLocationWarning = false;
    private AtomicBoolean arViewPending = new AtomicBoolean();
    public AtomicBoolean isShowCloseButtonOnTop = new AtomicBoolean();

    public interface FragmentCallback {
        void onPrimaryAction();

        void onSecondaryAction();
    }

    /**
     * Firing after 30 s clears hideTimer and sets isBackPressed, so a later startHideTimer can
     * schedule again.
     */
    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            cancelHideTimer();
        }
    }

    public class ViewModeTask extends TimerTask {
        @Override
        public void run() {
            runCloseListener();
        }
    }

    /**
     * java.util.Timer runs ViewModeTask on the timer's own background thread after 20 s, not on
     * the main thread.
     */
    private void startResumeTimer() {
        refreshTimer = new Timer(true);
        refreshTimer.schedule(new ViewModeTask(), 20 * 1000);
    }

    private void cancelResumeTimer() {
        // A local copy makes the null check and cancel act on the same instance.
        Timer refreshTimer = this.refreshTimer;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    /**
     * Does nothing while a countdown is pending, so repeated calls never restart the 30 s wait.
     * isBackPressed stays false until cancelHideTimer runs, either directly or from RefreshTask.
     */
    private void startHideTimer() {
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
        isBackPressed = true;
    }

    private void refreshArView() {
    }

    /**
     * Linear scan by external id that returns the first match, or null when no server POI matches.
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
        // Both indices must lie inside the indicator array; otherwise the map is neither moved nor
        // switched to another floor.
        if (indicators.length > toIndex && indicators.length > fromIndex) {
            RouteStepIndicator from = indicators[fromIndex];
            RouteStepIndicator to = indicators[toIndex];
            float minX = Math.min(Float.MAX_VALUE, from.getX());
            float minY = Math.min(Float.MAX_VALUE, from.getY());
            float maxX = Math.max(Float.MIN_VALUE, from.getX());
            float maxY = Math.max(Float.MIN_VALUE, from.getY());
            float left = Math.min(minX, to.getX());
            float top = Math.min(minY, to.getY());
            float right = Math.max(maxX, to.getX());
            float bottom = Math.max(maxY, to.getY());
            // Bounds span the two indicators. For example, (100, 300) and (400, 200) give left
            // 100, top 200, right 400, bottom 300.
            RectF bounds = new RectF(left, top, right, bottom);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            RectF padding = new RectF();
            padding.left = 20.0f;
            padding.right = 20.0f;
            // View heights are pixels, so they are divided by density, and 20 is added as margin.
            // For example, a 168 px header with 0 px notification and error views at density 3
            // gives (168 + 56) / 3 + 20 ≈ 94.7.
            padding.top = (routeOverviewHeaderView.getHeight() + notificationView.getHeight() + errorHeaderView.getHeight() + 56) / displayMetrics.density + 20.0f;
            // For example, a 300 px footer at density 3 gives (300 + 24) / 3 + 20 = 128.
            padding.bottom = (routeOverviewFooterView.getHeight() + 24) / displayMetrics.density + 20.0f;
            PMPMapController.getInstance().fitBounds(bounds, padding, true);
            from.getNextMapId();
            int mapId;
            // The first section shows the floor of its start indicator. Later sections show the
            // start's next map, except the section starting at the second-to-last index, which
            // shows the end indicator's next map.
            if (fromIndex <= 0) {
                mapId = from.getMapId();
            } else {
                int nextMapId = from.getNextMapId();
                mapId = fromIndex == indicators.length - 2 ? to.getNextMapId() : nextMapId;
            }
            FloorSelection floorSelection = this.floorSelection;
            if (floorSelection != null) {
                double currentMapId = floorSelection.getSelectedMap().getId();
                double targetMapId = mapId;
                // The floor is switched only when it differs. If no map has the target id, the
                // current selection is kept.
                if (currentMapId != targetMapId) {
                    for (Maps maps : PMPDataManager.getInstance((Context) null).getResponseData().getMaps()) {
                        if (maps.getId() == targetMapId) {
                            setSelectedMap(maps, true);
                            break;
                        }
                    }
                }
                // The title is read back after the possible switch, so it names the floor now
                // shown.
                floorItemView.setTitle(this.floorSelection.getSelectedMap().getName());
            }
            floorItemView.setIndictorText(null);
            floorItemView.setSelected(true);
        }
    }

    /**
     * Finds the title's TextView by its text. If no view shows that text, the toolbar is left
     * unchanged.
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
     * A missing endpoint is logged as an empty string, distance is sent as a string, and AR state
     * as 1 or 0.
     */
    private void logRouteEvent(String eventName) {
        HashMap map = new HashMap<>();
        Pois fromPoi = this.fromPoi;
        map.put("from_POI", fromPoi != null ? fromPoi.getExternalId() : "");
        Pois toPoi = this.toPoi;
        map.put("to_POI", toPoi != null ? toPoi.getExternalId() : "");
        map.put("route_distance", "" + CoreEngine.getInstance().getRouteDistance());
        map.put("is_ar_view", arViewActive ? 1 : 0);
        AnalyticsLogger.getInstance().logEvent(eventName, map);
    }

    /**
     * The casino variant shows the single confirm view instead of the two-button row. Listeners
     * are reassigned on every call, so only the latest set is active.
     */
    private void showAgeRestrictedPrompt(boolean casino) {
        ageRestrictedPromptView.setVisibility(View.VISIBLE);
        if (casino) {
            ageRestrictedButtonsView.setVisibility(View.GONE);
            casinoConfirmView.setVisibility(View.VISIBLE);
            ageRestrictedTitleText.setText(getContext().getResources().getString(R.string.PMPMAP_AGE_RETRICTED_PROMPT_CASINO_TITLE));
        } else {
            ageRestrictedButtonsView.setVisibility(View.VISIBLE);
            casinoConfirmView.setVisibility(View.GONE);
            ageRestrictedTitleText.setText(getContext().getResources().getString(R.string.PMPMAP_AGE_RETRICTED_PROMPT_TITLE));
        }
        casinoConfirmView.setOnClickListener(view -> {
            ageRestrictedPromptView.setVisibility(View.GONE);
            routeOverviewHeaderView.setAgeRestrictedModeSwitchState(true);
            onAgeRestrictedPromptClosed();
        });
        ageRestrictedCloseText.setOnClickListener(view -> {
            ageRestrictedPromptView.setVisibility(View.GONE);
            // Closing runs the route header's own close action before onAgeRestrictedPromptClosed;
            // both confirm paths instead turn the header's age-restricted switch on.
            routeOverviewHeaderView.getOnCloseClickedListener().run();
            onAgeRestrictedPromptClosed();
        });
        ageRestrictedConfirmText.setOnClickListener(view -> {
            ageRestrictedPromptView.setVisibility(View.GONE);
            routeOverviewHeaderView.setAgeRestrictedModeSwitchState(true);
            onAgeRestrictedPromptClosed();
        });
    }

    // Checks whether the location lies inside a fixed area of the map
    private boolean isInsideArea(PMPLocation location) {
        PointF[] area = {new PointF(1964.0f, 5813.0f), new PointF(5200.0f, 6000.0f), new PointF(5200.0f, 7660.0f),
                new PointF(1964.0f, 7660.0f)};
        PointF point = new PointF();
        point.set(Double.valueOf(location.getX()).floatValue(), Double.valueOf(location.getY()).floatValue());
        return GeoCoordinate.isInsidePolygon(point, area);
    }

    private void setupMapView() {
        // glFrameSizeSet is static, so the GL frame size is set once per process. The size is
        // passed in dp, e.g. 1080 × 2340 px at density 3 gives 360 × 780.
        if (!glFrameSizeSet) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            nativeSetGLFrameSize(2.0f, (int) (displayMetrics.widthPixels / density),
                    (int) (displayMetrics.heightPixels / density));
            glFrameSizeSet = true;
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        mapView = new CocosFragment();
        final Runnable onMapLoaded = () -> {
            // The map-loaded callback is posted to the UI thread. Nothing is refreshed until
            // server response data exists.
            if (PMPDataManager.getInstance(getActivity()).getResponseData() != null) {
                // Captured before refreshMapData, so showPOIGroupIfNeeded depends on whether a
                // floor selection existed before this refresh.
                boolean hadFloorSelection = floorSelection != null;
                refreshMapData();
                if (hadFloorSelection) {
                    showPOIGroupIfNeeded();
                }
                checkBluetoothState();
            }
        };
        cocosCallback = new CocosFragment.Listener() {
            @Override
            public void onMapLoaded() {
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
        // The map lives in the child fragment manager. The commit is asynchronous, so the fragment
        // is not attached when this line returns.
        childFragmentManager.beginTransaction().add(R.id.pmp_map_holder, mapView).commit();
        poiGroupFooterView.setCocosFragmentReference(mapView);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // An AR fragment is removed from the parent manager only if one is still registered under
        // the "AR" tag. The transaction is committed even when empty, and allowing state loss
        // keeps it from throwing after state has been saved.
        if (arFragment != null && fragmentManager.findFragmentByTag("AR") != null) {
            transaction.remove(arFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Type 2 hides the blocker. Type 3 hides it while setting the bypass icon and text and the tag
     * "3", which matches PMPMapViewBlockerBypassed. Any other value leaves the blocker untouched.
     */
    private void updateBlocker(int blockerType) {
        if (blockerType == 2) {
            blockerLayout.setVisibility(View.GONE);
        } else if (blockerType == 3) {
            blockerLayout.setVisibility(View.GONE);
            blockerIcon.setImageResource(R.drawable.icon_bypass);
            blockerText.setText(getString(R.string.PMPMAP_NAV_BYPASS_DEST));
            blockerLayout.setTag("3");
        }
    }
}
