package com.fensara.mapsdk.app;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.Coord;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.LocationServiceHelper;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmap.datamodel.SPLocation;
import com.zenmeria.pmpmap.ui.ProximityView;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.app.view.FloorItemView;
import com.fensara.mapsdk.app.view.POIGroupFooterView;
import com.fensara.mapsdk.cms.CmsDataManager;
import com.fensara.mapsdk.cms.PMPPOIByDuration;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.MapImage;
import com.fensara.mapsdk.cms.model.Message;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.PromotionMessage;
import com.fensara.mapsdk.cms.model.Promotions;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.SaveUserLocationResponse;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.utils.Comm;
import com.fensara.mapsdk.utils.PMPUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class PMPMapFragment extends Fragment implements TextToSpeech.OnInitListener, Toolbar.OnMenuItemClickListener,
        PMPAugmentedRealityCallback, PMPIndoorLocationManager.LocationListener2, PMPMapControllerCallback, CoreEngineListener {

    /**
     * This flag is static, so it is shared by every instance of the fragment.
     */
    static public boolean isOpenedPMPCheckPermissionActivity;

    private int viewMode = 0;
    private int headerMode = 0;

    private POIGroupFooterView poiGroupFooter;
    private RelativeLayout bottomBar;

    private CocosFragment mapView;
    private Toolbar toolbar;
    private ImageButton clearButton;
    private ImageButton backButton;
    private ImageView arHintImage;
    private ImageButton compassButton;

    private FloorItemView floorItemView;
    private ProximityView proximityView;

    RelativeLayout blockerOverlayLayout;
    private RelativeLayout blockerLayout;
    private boolean inStartPointMode;

    private Pois fromPoi;
    private ListView poiListView;

    private FloorSelection mapListAdapter;
    private View luggageHintView;
    private View arAgeWarningView;

    private boolean arSensorActive;
    boolean arViewActive = false;
    private boolean isGuiEnabled = true;

    private long bypassDestTime;
    private View arContainer;
    private ImageView arIcon;
    private ARFragment arFragment;

    private BroadcastReceiver stateReceiver;
    private final BroadcastReceiver bluetoothStateReceiver;
    private boolean filterApplied;

    public class RefreshTask extends TimerTask {
        public RefreshTask() {
        }

        @Override
        public void run() {
            // TimerTask runs on the timer's background thread, not the UI thread.
            cancelHideTimer();
        }
    }

    public class ViewModeTask extends TimerTask{
        public ViewModeTask(){

        }

        @Override
        public void run() {
            runCloseListener();
        }
    }


    @Override
    public void onDeselectAllPOI() {
        setSelectedPOI(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stateReceiver lives until onDestroy, unlike the Bluetooth receiver, which is tied to
        // onResume and onPause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
    }

    @Override
    public void onDestroyView() {
        // AR is removed before the fragment's view is torn down.
        removeAR();
        super.onDestroyView();
        Log.d("Map Fragment", "onDestroyView");
        AnalyticsLogger.getInstance().logEvent("Main_Close_Map");
        // Mode 3 marks the map as closed. onStart turns it back to 0.
        CoreEngine.getInstance().setMapMode(3);
        CoreEngine.getInstance().removeListener(this);

        cancelResumeTimer();
        cancelHideTimer();
    }

    @Override
    public void onEngineInitialDone() {
        setupContent();

    }

    @Override
    public void onEntryLiftDetected(double x, double y) {
        if (isAdded()) {
            toggleInteractionBlocker(21, null, null);
        }
    }

    @Override
    public void onEntryShuttleBusDetected(double x, double y){
        if (isAdded()) {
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
        // The compass angle is the server's map direction plus the current map rotation.
        float rotation = (float) PMPServerManager.getShared().getServerResponse().getMapDirection();
        rotation += coord.rotation;
        compassButton.setRotation(rotation);
        if(CoreEngine.getInstance().getMapMode() == 1) {
            if (arViewActive) {
                compassButton.setVisibility(View.GONE);
            } else {
                compassButton.setVisibility(View.VISIBLE);
            }
        }else {
            // Outside mode 1, the compass is hidden only while the map rotation is exactly zero.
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
                // The first threshold is taken as it is, and each later one replaces it only if it
                // is smaller. A leading zero is also replaced by the next value. For thresholds 0,
                // 2.5 and 1.5 this gives 1.5. With no images the threshold stays 0, so any
                // non-negative scale turns the GUI off.
                if (threshold == 0f || image.getThreshold() < threshold) {
                    threshold = image.getThreshold();
                }
            }
            // Zooming in past the threshold disables the GUI, which in view mode 0 shows the POI
            // name list. With a threshold of 1.5, a scale of 1.2 hides the list and a scale of 1.5
            // shows it.
            if (coord.scale < threshold){
                isGuiEnabled = true;
            }else if(coord.scale >= threshold){
                isGuiEnabled = false;
            }
        }
        if(viewMode == 0) {
            if (isGuiEnabled) {
                poiListView.setVisibility(View.INVISIBLE);
            } else { //show poi name
                poiListView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onMapModeChanged(int mode) {
        Log.d("Map Fragment", "onMapModeChanged:" + mode);
        // In start-point mode the clear button stays hidden, either once a start POI is chosen or
        // while there is no location fix. No icon or AR hint changes happen here.
        if (inStartPointMode && (fromPoi != null || CoreEngine.getInstance().getLastLocation() == null)) {
            clearButton.setVisibility(View.GONE);
            return;
        }

        // visibility of clearButton and arHintImage
        int hideView = View.VISIBLE;
        int showView = View.GONE;
        int icon = PMPMapSDK.getMapUISetting().getLocateMeButtonOffImageResource();
        switch(mode) {
            case 2:
                icon = CoreEngine.getInstance().isCompassEnable() ? PMPMapSDK.getMapUISetting().getLocateMeButtonCompassImageResource() : PMPMapSDK.getMapUISetting().getLocateMeButtonOnImageResource();
                break;
            case 1:
                hideView = View.GONE;
                if (CoreEngine.getInstance().isRecenterModeEnable()) {
                    showView = View.VISIBLE;
                }
                break;
        }

        if (clearButton.getVisibility() != hideView) {
            clearButton.setVisibility(hideView);
        }
        if(arHintImage.getVisibility()!= showView) {
            arHintImage.setVisibility(showView);
        }
        clearButton.setImageResource(icon);
    }

    @Override
    public void onMapSceneInitated() {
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
        if (id == R.id.menu_search) {
            showSearch();
        }else if (id == R.id.menu_share) {
            if(PMPMapSDK.getSandsShareLocationCallback() != null) {
                if (CoreEngine.getInstance().getLastLocation() != null) {
                    PMPLocation location = CoreEngine.getInstance().getLastLocation();
                    // The location name is parsed as an integer, so it must hold decimal digits or
                    // this throws NumberFormatException. Both coordinate pairs are truncated to
                    // int.
                    SPLocation spLocation = CoreEngine.getInstance().getBlueDotLocation((int)location.getX(), (int)location.getY(), Integer.parseInt(location.getName()));
                    PMPMapSDK.getSandsShareLocationCallback().onSandsShareLocaitonCallback((int)spLocation.getX(), (int)spLocation.getY(), spLocation.getMapId());
                }
            }
        } else if (id == R.id.menu_switch) {
            if (PMPMapSDK.getSwitchMapViewButtonClickedCallback() != null) {
                PMPMapSDK.getSwitchMapViewButtonClickedCallback().onMenuClicked(this);
            }
        } else if (id == R.id.menu_close) {
            stopNavigation();
            //close by click
            HashMap<String, Object> map = new HashMap<>();
            // Search analytics are attached only when the footer holds results. filterApplied is
            // cleared so it is reported only once.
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
                String[] legends = arg.getStringArray("POI_IDS");
                String brandId = arg.getString("BRAND_ID");
                String categoryId = arg.getString("POI_CATEGORY_ID");
                // The back callback fires only when the map was opened with POI ids, a brand or a
                // category.
                if ((legends != null && legends.length != 0) || brandId != null || categoryId != null) {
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
        // POI taps are ignored in view modes 2 and 5.
        if (getViewMode() == 2 || getViewMode() == 5) return;

        List<Pois> pois = PMPDataManager.getInstance(getActivity()).getResponseData().getPois();
        Pois selectedPOI = null;

        for (Pois poi : pois) {
            // The POI id is truncated to int before it is compared with the id from the map.
            if (Double.valueOf(poi.getId()).intValue() == id) {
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
            toggleInteractionBlocker(pathType, targetPOI, iconName);
            // Stair and escalator icons put AR into ignore-navigation-direction mode. Any other
            // icon, or null, turns that mode off.
            ARManager.setIngoreNavDirectionMode(iconName != null && (iconName.startsWith("icon_nav_stair") || iconName.startsWith("icon_nav_escal")));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(bluetoothStateReceiver);

        PMPMapController.getInstance().setCocosFragment(null);
        PMPMapController.getInstance().removeCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          @NonNull String[] permissions,
                                          @NonNull int[] grantResults) {
        switch (requestCode) {
            case 32: {
                /* Called when user allows or denies a permission */
                int grantResultsLength = grantResults.length;
                // Each granted entry starts the camera and AR again, so the number of starts
                // equals the number of permissions granted in this result.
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
            case 10002: {
                // arSensorActive is recomputed here. An AR fragment that is already attached is
                // shown again instead of being set up a second time.
                arSensorActive = ARManager.isSensorRunning() && !ARManager.isLevelMode();
                arIcon.setVisibility(View.GONE);
                if (arFragment != null && arFragment.isAdded()) {
                    showARView();
                } else {
                    setupARView();
                }
                break;
            }
            // Any other request code restarts beacon detection after the result is delivered.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                PMPIndoorLocationManager.getSharedPMPManager(getActivity()).startDetection();
        }
    }

    @Override
    public void onRequestShowFlightDetails(String recordId, String flightNumber) {
        if (!TextUtils.isEmpty(recordId) && recordId != null && recordId.length() > 0) {
            String urlSchema = "travelapp://detail?recordId=%s&flightNum=%s";
            // Spaces are removed from the flight number, so "CX 123" becomes "CX123" in the link.
            String flightNumber2 = flightNumber.replace(" ", "");
            String urlWithParams = String.format(urlSchema, recordId, flightNumber2);

            if (PMPMapSDK.getOpenBrowserCallback() != null) {
                PMPMapSDK.getOpenBrowserCallback().openBrowser(urlWithParams);
            }
        }
    }

    @Override
    public void onReroute() {
        PathResult pathResult = CoreEngine.getInstance().getPathResult();
        if (pathResult != null) {

            /**
             * Show AR age restriction warning
             */
            if (pathResult.getHasAgeRestrictedPath() == 0) {
                if (arFragment!= null && arFragment.isAdded() && arContainer.getVisibility() == View.VISIBLE) {
                    arAgeWarningView.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Show Luggage Hint
             */
            boolean showLuggageAlert = pathResult.getHasAgeRestrictedPath() == 0;
            long previousTimestamp = PMPUtil.getSharedPreferences(getActivity()).getLong("LUGGAGE_SHOW_TIME", -1 );
            long currentTimestamp = System.currentTimeMillis();
            // A stored value of -1 means the hint was never shown and counts as one day. Otherwise
            // whole days are counted by integer division, so 36 hours (129,600,000 ms) gives 1 and
            // 23 hours gives 0, which suppresses the hint.
            int alertDays= previousTimestamp == -1 ? 1 : (int)((currentTimestamp-previousTimestamp)/1000/(24*60*60));
            if (showLuggageAlert && alertDays >= 1 && luggageHintView != null) {
                PMPUtil.getSharedPreferences(getActivity()).edit().putLong("LUGGAGE_SHOW_TIME", System.currentTimeMillis()).commit();
                luggageHintView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResetBypassDest() {
        // Nothing happens while the overlay is hidden. The blocker is hidden only when its tag is
        // "3".
        if (blockerOverlayLayout.getVisibility() == View.GONE) return;

        bypassDestTime = 0;

        if (blockerLayout.getTag() != null && blockerLayout.getTag().equals("3")) {
            blockerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("Map Fragment", "on Resume");

        // After the permission activity, detection is not started on this one resume. The flag is
        // then reset, so later resumes start it again.
        if (!isOpenedPMPCheckPermissionActivity) {
            PMPIndoorLocationManager.getSharedPMPManager(getActivity()).startDetection();
        }
        isOpenedPMPCheckPermissionActivity = false;

        CoreEngine.getInstance().addListener(this);

        PMPMapController.getInstance().addCallback(this);

        // The map controller is given this map view while resumed and cleared in onPause.
        PMPMapController.getInstance().setCocosFragment(mapView);

        //register BroadcastReceiver for bluetooth, location provider and connectivity changes
        getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        getContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (mapView != null) {
            PMPMapController.getInstance().isMapSceneInitated();
        }

        LocationServiceHelper.checkLocationServices(getActivity());

        Resources res = getResources();
        SharedPreferences preferences = getActivity().getSharedPreferences("PREF_PMP_LOCATION_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A missing debug key marks the first run. Only then are the location filter defaults
        // applied to the shared manager.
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
            manager.setBeaconAccuracyFilter((int)30);

            //Walking Detection Filter
            manager.setEnableWalkingDetection(true);

            //Floor Switching Filters
            manager.setEnableFloorSwitchingFilters(true);

        }
        // The threshold keys are seeded from the engine's current values only when absent, so
        // values the user saved are kept.
        if (!preferences.contains(res.getString(R.string.Preference_DestinationThreshold))) {
            editor.putFloat(res.getString(R.string.Preference_DestinationThreshold), CoreEngine.getInstance().getDestinationThreshold());
        }
        if (!preferences.contains(res.getString(R.string.Preference_PassDestinataionThreshold))) {
            editor.putFloat(res.getString(R.string.Preference_PassDestinataionThreshold), CoreEngine.getInstance().getBypassDestinationThreshold());
        }
        if (!preferences.contains(res.getString(R.string.Preference_RerouteThreshold))) {
            editor.putFloat(res.getString(R.string.Preference_RerouteThreshold), CoreEngine.getInstance().getRerouteThreshold());
        }

        // All the puts above are written together in one synchronous commit.
        editor.commit();
    }

    @Override
    public void onReturnToRoute() {
    }

    @Override
    public void onShopNearByPromoMessage(final int promotionID, final int shopId) {
        if (getActivity() == null) return;
        // This callback can arrive off the main thread, so the view work is posted to the UI
        // thread. It is dropped once the fragment has no activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!PMPMapSDK.isEnableNotifiation()){
                    return;
                }
                SaveUserLocationResponse slResponse = CmsDataManager.getInstance().getSaveUserLocationResponse();
                ResponseData responseData = PMPDataManager.getInstance(getActivity()).getResponseData();
                if (responseData != null && responseData.getPromotions() != null) {
                    for (Promotions promo : responseData.getPromotions()) {
                        if(promo.getId() == promotionID) {
                            // Without a positive timestamp from the server the promotion never
                            // expires. A positive timestamp limits display to before that time.
                            long displayUntil = Long.MAX_VALUE;
                            if (slResponse != null && slResponse.getResult() != null && slResponse.getResult().getPromotionDisplayUntilTimestamp() > 0) {
                                displayUntil = slResponse.getResult().getPromotionDisplayUntilTimestamp();
                            }
                            if (System.currentTimeMillis() < displayUntil) {
                                Message message = new Message();
                                // A promotion with no message list is never enqueued.
                                if(promo.getPromotionMessages() !=null){
                                    // The same Message object is reused and its content is
                                    // overwritten on each pass. With two promotion messages, the
                                    // promotion ends up carrying only the second one's text.
                                    for (PromotionMessage promoMessage: promo.getPromotionMessages()){
                                        message.setContent(PMPUtil.getLocalizedString(promoMessage.getMessages()));
                                        promo.setMessage(new ArrayList<>(Arrays.asList(message)));
                                    }
                                    promo.setReferenceId(shopId);
                                    proximityView.enqueue(promo);
                                }
                            }
                            // Only the first promotion with a matching id is used.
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
            // Display options 1 and 2 both open search on start.
            int displayOptions = getArguments().getInt("display_option", 0);
            if (displayOptions == 1 || displayOptions == 2) {
                showSearch();
            }
        }
        // This resets only the closed mode set in onDestroyView. Any other mode is left as it is.
        if (CoreEngine.getInstance().getMapMode() == 3) {
            CoreEngine.getInstance().setMapMode(0);
        }
    }

}
