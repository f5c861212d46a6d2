package com.fensara.mapsdk.app;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.zenmeria.pmpmap.MapModule;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.datamodel.Edge;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmap.ui.ErrorHeaderView;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.app.view.FloorItemView;
import com.fensara.mapsdk.app.view.NavigatingHeaderView;
import com.fensara.mapsdk.app.view.NotificationView;
import com.fensara.mapsdk.app.view.RouteOverviewFooterView;
import com.fensara.mapsdk.app.view.RouteOverviewHeaderView;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.utils.Comm;
import com.fensara.mapsdk.utils.PMPUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PMPMapFragment extends Fragment implements TextToSpeech.OnInitListener,
        Toolbar.OnMenuItemClickListener,
        PMPAugmentedRealityCallback,
        PMPIndoorLocationManager.LocationListener2,
        PMPMapControllerCallback,
        CoreEngineListener {
    /**
     * Runs on the Timer's background thread, so runCloseListener is called off the main thread.
     */
    public class ViewModeTask extends TimerTask {

        @Override
        public void run() {
            PMPMapFragment.this.runCloseListener();
        }
    }

    private Pois fromPoi;
    private Pois toPoi;

    Timer timer;

    /**
     * The first call enters start-point mode with selectedPoi as the destination. If a location is
     * known it routes from there; otherwise it asks for a start point. Does nothing when no POI is
     * selected.
     */
    public void showRouteOverview()
    {
        if(this.selectedPoi == null)
            return;

        // A pickup route search is one whose destination external id ends in "G" or "P".
        boolean isPickupRouteSearch = (this.selectedPoi != null)?
                (this.selectedPoi.getExternalId().endsWith("G")) || (this.selectedPoi.getExternalId().endsWith("P")):false;

        // Only when a location is known and the POI is not in the engine. Pickup searches skip
        // this check, and without a location the flow continues to start-point selection.
        if(!isPickupRouteSearch && CoreEngine.getInstance().getLastLocation() != null && (this.selectedPoi != null && !isSelectedPoiInEngine())){
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getActivity());
            String message = getResources().getString(R.string.PMPMAP_ERROR_PATH_NOT_FOUND_TITLE);
            builder.setTitle("").setMessage(message);
            builder.show();
            return;
        }
        PMPMapController.getInstance().setFocusPOIIds(null);
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Clears the whole child back stack so the overview is not shown beneath stacked child
            // fragments.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // A repeat call while choosing a start point feeds the selected POI into path selection
        // and returns. The tutorial and the preview analytics are skipped.
        if (inStartPointMode)
        {
            CoreEngine.getInstance().setMapMode(0);
            setViewMode(2);
            PMPMapController.getInstance().setOverviewing(true);
            selectLocationForPath(this.selectedPoi);
            updateTabBarVisibility(false);
            return;
        }

        // fromPoi stays null while the route starts at the current location.
        inStartPointMode = true;
        fromPoi = null;
        toPoi = selectedPoi;
        this.routeOverviewHeader.setToLocation(PMPUtil.getLocalizedString(this.toPoi.getName()));
        CoreEngine.getInstance().setMapMode(0);
        int selectedMapId = -1;

        if (CoreEngine.getInstance().getLastLocation() != null) {
            // The location name must hold a numeric map id; Integer.parseInt throws otherwise.
            selectedMapId = Integer.parseInt(CoreEngine.getInstance().getLastLocation().getName());
            if (selectedMapId != mapListAdapter.getSelectedMap().getId()) {
                List<Maps> mList = PMPDataManager.getInstance((Context) null).getResponseData().getMaps();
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

        setViewMode(2);
        PMPMapController.getInstance().setOverviewing(true);

        // start from current location
        if (CoreEngine.getInstance().getLastLocation() != null)
        {
            this.clearButton.setVisibility(View.VISIBLE);
            this.routeOverviewHeader.setFromLocationAlpha(1f);
            this.routeOverviewHeader.setFromLocation(getResources().getString(R.string.PMPMAP_CURRENT_LOCATION));
            boolean pathFound = CoreEngine.getInstance().searchPathToPoi((int)this.selectedPoi.getId());

            // With no path, the route controls are hidden. Pickup searches fail without a dialog.
            if(!pathFound)
            {
                if(!isPickupRouteSearch) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getActivity());
                    String message = getResources().getString(R.string.PMPMAP_ERROR_PATH_NOT_FOUND_TITLE);

                    builder.setTitle("").setMessage(message);
                    builder.show();
                }
                this.clearButton.setVisibility(View.GONE);
                this.backButton.setVisibility(View.GONE);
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
                        // selectedMapId is the floor from the last location, so the map switches
                        // to the floor where the route starts.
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

                // The engine writes its result into the one-element array. A value of 0 or less
                // shows the closed prompt. Proceed keeps the overview; Cancel runs the header's
                // close listener.
                int[] scheduleData = new int[1];
                CoreEngine.getInstance().parseScheduleByPoi((int) this.selectedPoi.getId(), scheduleData);
                if (scheduleData[0] <= 0) {
                    String message = getString(R.string.PMPMAP_NAV_POI_CLOSED_MSG, PMPUtil.getLocalizedString(this.selectedPoi.getName()), PMPUtil.getLocalizedString(this.selectedPoi.getBusinessHours()));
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

                // Only one notification type is shown: the immigration check wins over the
                // security check, and type 1 is used when neither is on the path.
                if (CoreEngine.getInstance().hasPathType(Edge.PathType.Immigration_Check)) {
                    this.notificationView.setNotificationType(2);
                }
                else if(CoreEngine.getInstance().hasPathType(Edge.PathType.Security_Check)){
                    this.notificationView.setNotificationType(4);
                }
                else {
                    this.notificationView.setNotificationType(1);
                }

                // -1 shows the whole route at once; otherwise the overview starts at the first
                // step.
                if (isRouteFitInView()) {
                    this.currentStepIndex = -1;
                } else {
                    this.currentStepIndex = 0;
                }
                updateStepButtons();
                // Step controls appear only with more than two step indicators.
                if (CoreEngine.getInstance().getRouteStepIndicators().length > 2) {
                    this.routeOverviewFooter.setShowStep(true);
                } else {
                    this.routeOverviewFooter.setShowStep(false);
                }

                // Fires at most once per view it is attached to, because it removes itself after
                // the first layout change. It is attached to both the header and the floor item,
                // so showRouteStep can run up to twice. Each run needs the header and the footer
                // to have a non-zero height; a pass where either is still unmeasured just detaches
                // without drawing the step.
                View.OnLayoutChangeListener rst = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (routeOverviewHeader.getHeight() != 0 && routeOverviewFooter.getHeight() != 0) {
                            showRouteStep();
                        }
                        v.removeOnLayoutChangeListener(this);
                    }
                };
                this.routeOverviewHeader.addOnLayoutChangeListener(rst);
                this.floorItemView.addOnLayoutChangeListener(rst);
                updateTabBarVisibility(false);
            }
        } else {
            this.routeOverviewHeader.setFromLocationAlpha(0.5f);
            this.routeOverviewHeader.setFromLocation(getResources().getString(R.string.PMPMAP_CHOOSE_START_POINT));
            this.clearButton.setVisibility(View.GONE);
            this.backButton.setVisibility(View.GONE);
            this.bottomBar.setVisibility(View.GONE);
            this.floorItemView.setVisibility(View.GONE);
            this.routeOverviewFooter.setVisibility(View.GONE);
            updateTabBarVisibility(false);
        }
        // the age-restricted tutorial is shown only once
        SharedPreferences sharedPreferences = PMPUtil.getSharedPreferences(getActivity());
        if (!sharedPreferences.getBoolean("IS_SHOW_AGE_RESTRICTED_TUTORIAL", false)) {
            this.ageRestrictedTutorial.setVisibility(View.VISIBLE);
            // commit() writes the flag before the tutorial is dismissed, so leaving the screen
            // early still counts as shown.
            sharedPreferences.edit().putBoolean("IS_SHOW_AGE_RESTRICTED_TUTORIAL", true).commit();

            // Heights are read 300 ms later so the header and tutorial have been laid out; reading
            // them at once could give 0 and size the spacers wrongly.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int switchHeight = routeOverviewHeader.getAgeRestrictedModeSwitch().getHeight();
                    // The top spacer covers the header except the age-restricted switch row,
                    // leaving the switch exposed. Example: header 200px and switch 50px give
                    // 150px.
                    int topH = routeOverviewHeader.getHeight() - switchHeight;

                    RelativeLayout.LayoutParams topLP = (RelativeLayout.LayoutParams) ageRestrictedTopView.getLayoutParams();
                    topLP.height = topH;

                    RelativeLayout.LayoutParams bottomLP = (RelativeLayout.LayoutParams) ageRestrictedBottomView.getLayoutParams();
                    // The bottom spacer fills the rest of the tutorial but overlaps the switch row
                    // by 10dp. Example: tutorial 1000px, top 150px, switch 50px, 10dp = 30px at
                    // density 3 gives 1000 - (150 + 50 - 30) = 830px.
                    bottomLP.height = ageRestrictedTutorial.getHeight() - (topLP.height + switchHeight - Comm.dpToPx(getActivity(), 10f));

                    ageRestrictedTutorial.requestLayout();

                    ageRestrictedTutorial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ageRestrictedTutorial.setVisibility(View.GONE);

                            PathResult pathResult = CoreEngine.getInstance().getPathResult();
                            boolean isAgeRestrictPath = pathResult != null && pathResult.getHasAgeRestrictedPath() == 0;
                            // Uses the stored destination toPoi rather than selectedPoi, because
                            // this runs on a later click.
                            boolean isPickupRouteSearch = (toPoi != null) && (toPoi.getExternalId().endsWith("G"))
                                    || ((toPoi != null) && (toPoi.getExternalId().endsWith("P")));

                            // Must match the decision in the else branch below: the luggage hint
                            // appears unless the path flag or a pickup search asks for the prompt,
                            // and the prompt is skipped when the switch is already on.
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
            boolean isAgeRestrictPath = pathResult != null && pathResult.getHasAgeRestrictedPath() == 0;
            isPickupRouteSearch = (this.toPoi != null) && (this.toPoi.getExternalId().endsWith("G"))
                    || ((this.toPoi != null) && (this.toPoi.getExternalId().endsWith("P")));

            if ((!isAgeRestrictPath && !isPickupRouteSearch) || routeOverviewHeader.getAgeRestrictedModeSwitchState()) {
                this.showLuggageHint();
            } else {
                showAgeRestrictedPrompt(isAgeRestrictPath);
            }
        }
        // Logged after a failed search too, and when waiting for a start point. from_POI is empty
        // when starting from the current location, because fromPoi is null then.
        HashMap<String, Object> analyticsEventParam = new HashMap<>();
        analyticsEventParam.put("from_POI", fromPoi != null? fromPoi.getExternalId() : "");
        analyticsEventParam.put("to_POI", toPoi != null? toPoi.getExternalId() : "");
        analyticsEventParam.put("route_distance", CoreEngine.getInstance().getNavigationTotalDistance());
        analyticsEventParam.put("total_route_phases", CoreEngine.getInstance().getRouteStepIndicatorsSize());
        analyticsEventParam.put("is_age_restricted_on", this.routeOverviewHeader.getAgeRestrictedModeSwitchState() ? "1" : "0");
        AnalyticsLogger.getInstance().logEvent("Navigate_Start_Preview", analyticsEventParam);
    }

    private boolean interactionBlockerEnabled;

    /**
     * 0 is the idle state; it counts as a starting point for the escalator start hook.
     */
    private int interactionBlockerState = 0;

    FrameLayout mapContainer;
    RelativeLayout blockerOverlayLayout;
    private RelativeLayout blockerLayout;
    private ImageButton closeButton;
    private ImageButton backButton;
    private ImageButton clearButton;
    FrameLayout mapFrame;
    private RouteOverviewHeaderView routeOverviewHeader;
    private NavigatingHeaderView navigatingHeader;
    private RouteOverviewFooterView routeOverviewFooter;
    private NotificationView notificationView;
    private RelativeLayout bottomBar;
    private ErrorHeaderView errorHeader;
    private MapModule mapModule;
    private MapModule.Callback mapModuleCallback;

    private FloorSelection mapListAdapter;
    private FloorItemView floorItemView;
    private ListView poi_listView;
    private ImageView blockerIcon;
    private TextView blockerText;
    private ImageView liftIcon;

    private ImageView cameraImage;
    private ImageView indicatorImage;
    private View ageRestrictedTutorial;
    private View ageRestrictedTopView;
    private View ageRestrictedBottomView;

    private Pois selectedPoi;
    /**
     * Set by the first showRouteOverview call; while true, later calls only pick a path endpoint.
     */
    private boolean inStartPointMode;

    private int viewMode = 0;
    /**
     * -1 means the whole route is shown rather than a single step.
     */
    private int currentStepIndex = 0;
    private Handler mainHandler = new Handler();
    boolean arViewActive = false;

    /**
     * Updates the navigation header and blocker overlay for a checkpoint state and sets the AR
     * direction mode. The instruction and icon are applied only when non-empty.
     */
    public void toggleInteractionBlocker(int state, String instruction, String iconImage)
    {
        int previousState = this.interactionBlockerState;
        // Repeating the current state is a no-op: no UI change and no analytics event.
        if (previousState == state) {
            return;
        }
        // When disabled, the new state is not stored, so the next call after enabling compares
        // against the last state seen while enabled.
        if (!interactionBlockerEnabled) {
            return;
        }
        // The escalator start hook fires only when entering 17 or 18 from 16 or 0. Moving between
        // 17 and 18, or arriving from any other state, does not fire it.
        if ((previousState == 16 || previousState == 0) && (state == 18 || state == 17) && interactionBlockerEnabled) {
            onEscalatorBlockerStarted();
        }
        this.interactionBlockerState = state;
        ((ViewGroup) getView()).getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);

        // only state 20 keeps ignoring the navigation direction
        boolean ignoreNavDirection = true;
        boolean showsBlocker;
        switch (state) {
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
                this.blockerLayout.setTag("5");
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
            case 20:
                // The blocker keeps whatever visibility it had; only the lift icon is hidden.
                // showsBlocker stays false, so an open AR view is left as is.
                this.liftIcon.setVisibility(View.GONE);
                showsBlocker = false;
                break;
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
                this.blockerLayout.setTag("5");
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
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
                this.blockerLayout.setTag("5");
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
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
                // The transit states 25 and 26 tag the blocker "4"; every other blocking state
                // uses "5".
                this.blockerLayout.setTag("4");
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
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
                this.blockerLayout.setTag("4");
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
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
                this.blockerLayout.setTag("5");
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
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
                this.blockerLayout.setTag("5");
                showsBlocker = true;
                ignoreNavDirection = false;
                break;
            // Every unlisted state, 0 and 16 included, hides the blocker and turns the
            // direction-ignoring mode off.
            default:
                this.blockerLayout.setVisibility(View.GONE);
                this.liftIcon.setVisibility(View.GONE);
                showsBlocker = false;
                ignoreNavDirection = false;
                break;
        }
        // Applied on every accepted state change, so the AR mode always follows the latest state.
        ARManager.setIngoreNavDirectionMode(ignoreNavDirection);
        // The checkpoint event is logged only while a POI is selected. The state is sent as a
        // string.
        if (selectedPoi != null) {
            HashMap<String, Object> analyticsEventParam = new HashMap<>();
            analyticsEventParam.put("destination_poi_id", selectedPoi.getExternalId());
            analyticsEventParam.put("status", "" + state);
            analyticsEventParam.put("is_ar_view", arViewActive ? 1 : 0);
            AnalyticsLogger.getInstance().logEvent("Navigate_Checkpoint_In_Place", analyticsEventParam);
        }
        // a blocker closes the AR view if it is open
        if (showsBlocker && blockerOverlayLayout.getVisibility() == View.VISIBLE) {
            arViewActive = false;
            hideArView();
            this.poi_listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the Timer's background thread, so cancelHideTimer is called off the main thread.
     */
    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            PMPMapFragment.this.cancelHideTimer();
        }
    }
    public interface FragmentCallback
    {
        public void onPrimaryAction();
        public void onSecondaryAction();
    }
}
