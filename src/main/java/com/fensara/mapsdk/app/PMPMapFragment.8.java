package com.fensara.mapsdk.app;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmap.ui.ProximityKind;
import com.zenmeria.pmpmap.ui.ProximityView;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.app.view.ARNavigatingFooterView;
import com.fensara.mapsdk.app.view.FloorItemView;
import com.fensara.mapsdk.app.view.NavigatingFooterView;
import com.fensara.mapsdk.app.view.NavigatingHeaderView;
import com.fensara.mapsdk.app.view.POIGroupFooterView;
import com.fensara.mapsdk.app.view.POISelectionFooterView;
import com.fensara.mapsdk.app.view.RouteOverviewFooterView;
import com.fensara.mapsdk.app.view.RouteOverviewHeaderView;
import com.fensara.mapsdk.app.view.StartPointSelectionFooterView;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.location.PMPApplication;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class PMPMapFragment extends Fragment implements TextToSpeech.OnInitListener, Toolbar.OnMenuItemClickListener, PMPAugmentedRealityCallback,
        PMPIndoorLocationManager.LocationListener2, PMPMapControllerCallback, CoreEngineListener {
    private static boolean glFrameSizeSet;

    private CocosFragment mapView;
    private View anchorView;
    private Button actionButton;
    private ImageButton backButton, clearButton, chooseStartButton;
    private Button startButton;

    private RelativeLayout bottomBar;
    private Space buttonSpace;
    private Toolbar toolbar;
    private ProximityView proximityView;

    private ImageView arHintImage, arIcon, arIcon2;

    private ListView poiListView;
    private POISelectionFooterView poiSelectionFooter;
    private RouteOverviewFooterView routeOverviewFooter;
    private ARNavigatingFooterView arNavigatingFooter;
    private ARFragment arFragment;
    private NavigatingFooterView navigatingFooter;
    private POIGroupFooterView poiGroupFooter;
    private FloorItemView floorItemView;
    private RouteOverviewHeaderView routeOverviewHeader;
    private NavigatingHeaderView navigatingHeader;
    private StartPointSelectionFooterView startPointFooter;
    private View arAgeWarningView;
    private View arContainer;
    FrameLayout mapContainer;

    private Pois selectedPoi;
    private Pois toPoi;

    private FloorSelection mapListAdapter;

    private int viewMode = 0;
    boolean arViewActive = false;
    private boolean isGuiEnabled = true;
    private boolean isFloorChanged;

    private boolean inStartPointMode;
    public AtomicBoolean isShowCloseButtonOnTop;
    /**
     * Bound to the looper of the thread that constructs the fragment; all delayed runnables here
     * run on it.
     */
    private Handler mainHandler = new Handler();
    private Runnable pendingRunnable;
    private AtomicBoolean arViewPending;
    private boolean arCameraReady;
    private long lastModeChangeTime;
    private boolean interactionBlockerEnabled;
    private boolean arInitialized;
    private boolean arAnalyticsLogged;

    public interface FragmentCallback {
        void onPrimaryAction();
        void onSecondaryAction();
    }

    /**
     * run() executes on the Timer's own thread, not the main thread, so view work inside it must
     * be posted to the main thread.
     */
    public class ViewModeTask extends TimerTask {
        @Override
        public void run() {
            runCloseListener();
        }
    }

    /**
     * Same threading rule as ViewModeTask: runs on the Timer thread.
     */
    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            cancelHideTimer();
        }
    }

    public void setViewMode(int mode) {
        viewMode = mode;

        // For any mode but 0, a non-null list adapter forces the list visible, whatever the two
        // checks just above decided.
        if (mode != 0) {
            if (poiListView.getVisibility() == View.VISIBLE) {
                if (isGuiEnabled) {
                    poiListView.setVisibility(View.INVISIBLE);
                } else {
                    poiListView.setVisibility(View.VISIBLE);
                }
            }

            if (mapListAdapter != null) {
                poiListView.setVisibility(View.VISIBLE);
            }
        }

        // Every header and footer is hidden and the toolbar shown below; each case then turns on
        // only the views it needs. A new mode must set its own views, or it inherits this reset
        // state.
        interactionBlockerEnabled = true;

        // The ABOVE rule is dropped here and re-added after the switch with the anchor the mode
        // chose. Modes 4 and 8 keep the default anchorView.
        RelativeLayout.LayoutParams clearButtonLp = (RelativeLayout.LayoutParams) clearButton.getLayoutParams();
        clearButtonLp.removeRule(RelativeLayout.ABOVE);

        int rightAnchor = anchorView.getId();

        DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout.LayoutParams lvParams = (RelativeLayout.LayoutParams) poiListView.getLayoutParams();
        // Margins are dp converted to px with integer math: at 480 dpi, 25 * 480 / 160 = 75 px
        // left and 16 * 480 / 160 = 48 px bottom. At 240 dpi, 37.5 truncates to 37.
        lvParams.setMargins((25 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT, 0, 0, (16 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT);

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
        startButton.setVisibility(View.GONE);
        arHintImage.setVisibility(View.GONE);
        arIcon.setVisibility(View.GONE);

        // Proximity visibility is refreshed only while a promotion is current.
        if (PMPApplication.getPmpApplication().getCurrentPromotion() != null) {
            proximityView.updateVisibility();
        }

        setShowSelectionHeader(false);

        int menuResId = R.menu.pmp_map_toolbar_default;

        switch (mode) {
            case 0:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getSandsThemeColor());
                if (isShowCloseButtonOnTop.get()) {
                    menuResId = R.menu.pmp_map_toolbar_close;
                }
                rightAnchor = buttonSpace.getId();
                chooseStartButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                clearButton.setVisibility(View.VISIBLE);

                // Leaving for mode 0 consumes a pending AR request: a gate proximity view is
                // hidden, and gate entries are removed whether or not one was pending.
                if (arViewPending.get()) {
                    if (proximityView.isGate()) {
                        proximityView.setVisibility(View.GONE);
                    }
                    arViewPending.set(false);
                }

                proximityView.removeByKind(ProximityKind.Gate);
                break;
            case 8:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getSandsThemeColor());
                setShowSelectionHeader(true);
                menuResId = R.menu.pmp_map_toolbar_close;
                clearButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);

                if (selectedPoi != null) {
                    startPointFooter.setVisibility(View.VISIBLE);
                    chooseStartButton.setVisibility(View.VISIBLE);
                } else {
                    chooseStartButton.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (isShowCloseButtonOnTop.get()) {
                    menuResId = R.menu.pmp_map_toolbar_close;
                }
                rightAnchor = backButton.getId();
                chooseStartButton.setVisibility(View.GONE);
                poiSelectionFooter.setVisibility(View.VISIBLE);
                if (PMPMapSDK.getMapUISetting().getNavButtonMode() == 2) {
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                clearButton.setVisibility(View.VISIBLE);
                break;
            case 7:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());
                menuResId = R.menu.pmp_map_toolbar_close;
                rightAnchor = backButton.getId();

                chooseStartButton.setVisibility(View.GONE);
                poiSelectionFooter.setVisibility(View.VISIBLE);
                if (!inStartPointMode) {
                    clearButton.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    poiSelectionFooter.setVisibility(View.VISIBLE);
                    chooseStartButton.setVisibility(View.GONE);
                    startPointFooter.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                    poiSelectionFooter.setVisibility(View.GONE);
                    chooseStartButton.setVisibility(View.VISIBLE);
                    startPointFooter.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());
                clearButton.setVisibility(View.VISIBLE);
                poiListView.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                chooseStartButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                routeOverviewHeader.setVisibility(View.VISIBLE);
                rightAnchor = backButton.getId();

                routeOverviewFooter.setVisibility(View.VISIBLE);
                floorItemView.setVisibility(View.VISIBLE);
                proximityView.setVisibility(View.GONE);
                break;
            case 4:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());
                boolean isLandMark = inStartPointMode;
                menuResId = R.menu.pmp_map_toolbar_close;
                clearButton.setVisibility(View.GONE);
                chooseStartButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                poiGroupFooter.setVisibility(View.VISIBLE);
                poiGroupFooter.setExpaned(false);
                // A larger bottom margin (60 dp) keeps the list clear of the POI group footer
                // shown in this mode.
                lvParams.setMargins((20 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT, 0, 0, (60 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT);
                break;
            case 3:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());
                menuResId = R.menu.pmp_map_toolbar_close;
                rightAnchor = buttonSpace.getId();
                chooseStartButton.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                poiListView.setVisibility(View.GONE);
                poiGroupFooter.setVisibility(View.VISIBLE);
                poiGroupFooter.setExpaned(true);
                lvParams.setMargins((25 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT, 0, 0, (60 * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT);
                break;
            case 5:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());

                // In navigation, arViewActive picks between the AR footer and the standard header
                // and footer. The list stays visible in the map branch only when the GUI is
                // disabled.
                if (arViewActive) {
                    startButton.setVisibility(View.GONE);
                    arHintImage.setVisibility(View.GONE);
                    poiListView.setVisibility(View.INVISIBLE);
                    navigatingHeader.setVisibility(View.GONE);
                    arNavigatingFooter.setVisibility(View.VISIBLE);
                } else {
                    arHintImage.setVisibility(View.VISIBLE);
                    if (!isGuiEnabled) {
                        poiListView.setVisibility(View.VISIBLE);
                    }
                    navigatingHeader.setVisibility(View.VISIBLE);
                    navigatingFooter.setVisibility(View.VISIBLE);
                }

                toolbar.setVisibility(View.GONE);
                rightAnchor = buttonSpace.getId();
                clearButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                navigatingHeader.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
                chooseStartButton.setVisibility(View.GONE);
                break;
            case 6:
                setStatusBarColor(PMPMapSDK.getMapUISetting().getThemeColor());
                rightAnchor = buttonSpace.getId();
                clearButton.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                menuResId = R.menu.pmp_map_toolbar_close;
                chooseStartButton.setVisibility(View.GONE);
                break;
            default:
                rightAnchor = buttonSpace.getId();
                chooseStartButton.setVisibility(View.GONE);
                clearButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                break;
        }

        // An id of 0 means the anchor view has no id, and a rule against it would not resolve, so
        // no ABOVE rule is added.
        if (rightAnchor != 0) {
            clearButtonLp.addRule(RelativeLayout.ABOVE, rightAnchor);
        }

        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuResId);

        // The close menu gets a blank navigation icon and keeps whatever title was set. Every
        // other menu gets the map title, centred, and a back icon.
        if (menuResId == R.menu.pmp_map_toolbar_close) {
            toolbar.setNavigationIcon(R.drawable.icon_blank);
        } else {
            toolbar.setTitle(R.string.PMPMAP_TITLE);
            centerToolbarTitle(toolbar);
            toolbar.setNavigationIcon(R.drawable.icon_back);
        }

        MenuItem searchItem = toolbar.getMenu().findItem(R.id.menu_search);
        MenuItem shareItem = toolbar.getMenu().findItem(R.id.menu_share);

        // Share is visible only when the setting allows it and the engine has a last location. The
        // item lookups are null-checked because not every menu resource need contain them.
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

        clearButton.setLayoutParams(clearButtonLp);
        clearButton.requestLayout();

        poiListView.setLayoutParams(lvParams);
        poiListView.requestLayout();

        ensureMapVisible();

        Log.d("Map Fragment", "View Mode:" + mode);

        // The destination is handed to ARManager on every mode change, including when toPoi is
        // null.
        ARManager.setSelectedDestinationPOI(toPoi);
    }

    public synchronized void setupARView() {
        // The fragment and resource calls below need an attached fragment, so a detached one
        // returns early.
        if (!isAdded()) { // fragment detached
            return;
        }

        Log.d("Map Fragment", "setup ar view");
        if (arFragment == null) {
            arFragment = new ARFragment();
            arFragment.setMapFragment(this);
        }

        arCameraReady = false;
        // Without camera permission, only the AR fragment object is created, and arCameraReady
        // stays false.
        if (checkCameraPermissionGranted()) {
            arCameraReady = true;

            // ARManager is initialised at most once per process. Later calls only re-add the
            // fragment and reload the scene.
            if (!ARManager.isInit()) {
                ARManager.registerCallback("OnAssetLoaded", new ARManager.UnityCallback() {
                });

                ARManager.init(getActivity());

                // Posted rather than called directly, so focus is reported 600 ms later on the
                // main handler, after init and the rest of this method have returned.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ARManager.onWindowFocusChanged(true);
                    }
                }, 600L);

                SurfaceView surfaceView = ARManager.getSurfaceView();
                if (surfaceView != null) {
                    // Puts the AR surface above other surfaces in the window, such as the map's.
                    // It only takes effect if set before the surface view is attached to a window.
                    surfaceView.setZOrderMediaOverlay(true);
                }

                arInitialized = true;
            }

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.ar_nav_holder, arFragment, "AR");
            // commitAllowingStateLoss does not throw if state was already saved, but the
            // transaction may be lost on restore. It is also asynchronous, so the "AR" tag may not
            // be found until the transaction runs.
            fragmentTransaction.commitAllowingStateLoss();

            if (pendingRunnable != null) {
                mainHandler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }

            // Only one delayed hide is kept pending; the earlier one is cancelled first so two
            // queued runnables cannot hide the map at different times. The 150 ms delay lets the
            // AR fragment transaction run before the map content is hidden.
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    mapView.getContentView().setVisibility(View.INVISIBLE);
                }
            };
            mainHandler.postDelayed(pendingRunnable, 150);

            poiListView.setVisibility(View.INVISIBLE);
            toolbar.setVisibility(View.GONE);

            ARManager.loadPathFindingScene();

            arIcon2.setVisibility(View.VISIBLE);

            PathResult pathResult = CoreEngine.getInstance().getPathResult();
            if (pathResult != null && pathResult.getHasAgeRestrictedPath() == 0) {
                arAgeWarningView.setVisibility(View.VISIBLE);
            }
        }
    }

    public synchronized void showARView() {
        if (arFragment != null) {
            // Only the first call while the AR container is hidden posts the hide and reloads the
            // scene. Repeated calls skip this block but still reach the analytics check.
            if (arContainer.getVisibility() != View.VISIBLE) {
                arContainer.setVisibility(View.VISIBLE);
                SurfaceView surfaceView = ARManager.getSurfaceView();
                if (surfaceView != null) {
                    surfaceView.setVisibility(View.VISIBLE);
                }

                FragmentManager fragmentManager = getFragmentManager();
                // Show only once the transaction from setupARView has registered the fragment
                // under the "AR" tag; before that there is nothing to show.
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

                poiListView.setVisibility(View.INVISIBLE);
                toolbar.setVisibility(View.GONE);

                ARManager.loadPathFindingScene();

                arIcon2.setVisibility(View.VISIBLE);

                PathResult pathResult = CoreEngine.getInstance().getPathResult();
                if (pathResult != null && pathResult.getHasAgeRestrictedPath() == 0) {
                    arAgeWarningView.setVisibility(View.VISIBLE);
                }
            }

            // Analytics flags alternate: this logs once per entry into AR and clears
            // isFloorChanged, so the next showMapView logs the switch back once. isFloorChanged
            // starts false, so the first showMapView also logs.
            if (!arAnalyticsLogged) {
                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put("is_ar_view", 1);
                parameters.put("is_age_restricted", routeOverviewHeader.getAgeRestrictedModeSwitchState() ? "1" : "0");
                AnalyticsLogger.getInstance().logEvent("Active_AR_View", parameters);
                AnalyticsLogger.getInstance().logEvent("Switch_AR_View", parameters);
                arAnalyticsLogged = true;
                isFloorChanged = false;
            }
        }
    }

    public void showMapView() {
        if (!isAdded()) { // fragment detached
            return;
        }

        if (!isFloorChanged) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("is_ar_view", 0);
            parameters.put("is_age_restricted", routeOverviewHeader.getAgeRestrictedModeSwitchState() ? "1" : "0");
            AnalyticsLogger.getInstance().logEvent("Active_AR_View", parameters);
            AnalyticsLogger.getInstance().logEvent("Switch_AR_View", parameters);
            isFloorChanged = true;
            arAnalyticsLogged = false;
        }

        // While the GL frame size flag is unset, the map is rebuilt through initCocosFragment
        // instead of swapping back from AR. The flag is static, so it is shared by every instance
        // of this fragment.
        if (!glFrameSizeSet) {
            arCameraReady = false;
            initCocosFragment();
            applyFloorChange(4);
            poiListView.setVisibility(View.VISIBLE);
        } else {
            // Cancel any hide still queued by setupARView or showARView, otherwise it could fire
            // after this method and hide the map just made visible.
            if (pendingRunnable != null) {
                mainHandler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }

            // mapView may be null here, so its content is only made visible when it exists.
            if (mapView != null && mapView.getContentView().getVisibility() != View.VISIBLE) {
                mapView.getContentView().setVisibility(View.VISIBLE);
            }

            // ignore a repeated switch shortly after the last one while navigating
            if (viewMode != 5 || System.currentTimeMillis() - lastModeChangeTime >= 300) {
                Log.d("Map Fragment", "show map view");
                arCameraReady = false;

                if (arFragment != null) {
                    arFragment.onMapShown();
                }
                // The AR surface is hidden before the fragment hide is committed, since the commit
                // runs later.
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

                // The toolbar is hidden first and shown again only outside navigation (mode 5),
                // where selectCurrentMap also runs.
                toolbar.setVisibility(View.GONE);
                poiListView.setVisibility(View.VISIBLE);
                if (getViewMode() != 5) {
                    toolbar.setVisibility(View.VISIBLE);
                    selectCurrentMap();
                }

                // Stamps the switch time read by the 300 ms check above, so in mode 5 a second
                // call within 300 ms of this one does nothing past restoring map content.
                lastModeChangeTime = System.currentTimeMillis();

                arIcon2.setVisibility(View.INVISIBLE);
                arAgeWarningView.setVisibility(View.GONE);
            }
        }
    }

}
