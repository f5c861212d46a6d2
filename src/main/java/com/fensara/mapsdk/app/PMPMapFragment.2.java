package com.fensara.mapsdk.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.ui.ErrorHeaderView;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.app.view.NavigatingHeaderView;
import com.fensara.mapsdk.app.view.RouteOverviewHeaderView;
import com.fensara.mapsdk.cms.model.Areas;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.utils.PMPUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class PMPMapFragment extends Fragment implements TextToSpeech.OnInitListener, Toolbar.OnMenuItemClickListener, PMPAugmentedRealityCallback, PMPIndoorLocationManager.LocationListener2, PMPMapControllerCallback, CoreEngineListener {
    // View Constants
    private final int VIEW_MAP = 0;
    private final int VIEW_AR = 5;

    // Other Constants
    private final int REQUEST_CAMERA_PERMISSION_CODE = 10002;

    /**
     * This is static, so it is shared by every instance and by the static helpers.
     */
    static public SharedPreferences mySharedPreferences;

    /**
     * Values
     */
    private RelativeLayout bottomBar;
    FrameLayout mapContainer;

    private FloorSelection mapListAdapter;

    private CocosFragment mapView;

    private Toolbar toolbar;
    FrameLayout mapFrame;

    private RouteOverviewHeaderView routeOverviewHeader;
    private NavigatingHeaderView navigatingHeader;
    private ErrorHeaderView errorHeader;
    private ImageButton backButton;
    private ListView poiListView;

    private Pois selectedPoi;
    private ImageView arIcon;
    private View areaView;
    RelativeLayout blockerOverlayLayout;

    public interface FragmentCallback {
        void onPrimaryAction();

        void onSecondaryAction();
    }

    /**
     * This holds VIEW_MAP or VIEW_AR.
     */
    private int viewMode = VIEW_MAP;
    private int headerMode = VIEW_MAP;

    FragmentCallback callback;

    boolean arViewActive = false;
    ErrorType errorState = ErrorType.None;

    private int arMode = 0;
    private Handler mainHandler = new Handler();

    /**
     * TimerTask.run executes on the Timer's background thread, not the main thread.
     */
    public class RefreshTask extends TimerTask {

        @Override
        public void run() {
            cancelHideTimer();
        }
    }

    /**
     * This also runs on the Timer's background thread.
     */
    public class ViewModeTask extends TimerTask {
        @Override
        public void run() {
            runCloseListener();
        }
    }

    Timer refreshTimer;

    // Navigation data
    private Pois fromPoi;
    private Pois toPoi;
    private boolean cameraPermission;



    private void selectMapForLocation(PMPLocation loc) {
        for (Maps map : PMPDataManager.getInstance(null).getResponseData().getMaps()) {
            // The location name holds the map id as a decimal string. A non-numeric name throws
            // NumberFormatException. If no map matches, nothing is selected.
            if (map.getId() == Integer.parseInt(loc.getName())) {
                setSelectedMap(map, true);
                break;
            }
        }
    }


    private void logAnalyticsEvent(String event) {
        HashMap<String, Object> paramMap = new HashMap<>();
        // A missing POI is logged as an empty string rather than left out.
        paramMap.put("from_POI", fromPoi != null ? fromPoi.getExternalId() : "");
        paramMap.put("to_POI", toPoi != null ? toPoi.getExternalId() : "");
        // For arMode 0 or any value above 3, no "state" key is added.
        switch (arMode){
            case 1:
                paramMap.put("state", "navigating");
                break;
            case 2:
                paramMap.put("state", "destination_arrival");
                break;
            case 3:
                paramMap.put("state", "bypass_destination");
                break;
        }
        paramMap.put("is_ar_view", arViewActive ? 1 : 0);
        AnalyticsLogger.getInstance().logEvent(event, paramMap);
    }

    private boolean filterApplied;
    private void showSearchAround(boolean animate) {
        Pois poi = null;
        if(toPoi != null) {
            List<Pois> poisList = PMPDataManager.getInstance(null).getResponseData().getPois();

            // This finds the first POI with the same id as toPoi, or null if there is none. Timers
            // are cancelled only when a destination exists.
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

            cancelResumeTimer();
            cancelHideTimer();
        }


        SearchAroundFragment fragment = new SearchAroundFragment();
        Bundle b = new Bundle();
        // With no matching POI the fragment receives an empty bundle.
        if(poi != null) {
            b.putParcelable("ARGS_GATE", poi);
            b.putBoolean("ARGS_BACK_TO_BROWSING", animate);
        }
        fragment.setArguments(b);
        // The fragment is added over the map and put on the back stack, so Back returns to the
        // map.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, "PMPSearchAroundFragment")
                .addToBackStack(null)
                .commit();

    }

    /**
     * Map
     */

    private void selectCurrentMap() {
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
            // This returns early when the located floor is already selected, so the map is not
            // reloaded.
            if (mapListAdapter.getSelectedMap().getId() == mapId) {
                return;
            }

            setSelectedMap(currentMap, true);
        }
    }

    /**
     * Outdoor shows the not-in-coverage message and returns. The rest of the method handles the
     * indoor case.
     */
    private void showAreaMessage(boolean outdoor) {
        if (!isAdded()) return;

        String areaMsg;
        TextView label = areaView.findViewById(R.id.area_msg);
        if (outdoor) {
            areaMsg = getString(R.string.PMPMAP_NOT_IN_COVERAGE);
            label.setText(areaMsg);
            setShowArea(true);
            // The message hides itself after 3000 ms.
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
            areaName = PMPUtil.getLocalizedName(currentArea.getName());
        }

        // This falls back to a fixed name when there is no current area or its localized name is
        // empty.
        if (areaName == null || areaName.isEmpty()) {
            areaName = getString(R.string.PMPMAP_SANDS);
        }

        if (!outdoor) {
            areaMsg = String.format(getString(R.string.PMPMAP_CURRENT_AREA_MSG), areaName);
            SpannableString spannable = new SpannableString(areaMsg);
            StyleSpan bold = new StyleSpan(Typeface.BOLD);
            // The bold span covers the last areaName.length() characters, so the format string
            // must end with its %s placeholder. For example, "You are at %s" with "Hall A" gives
            // 17 characters, and bold runs from 11 to 17.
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

    private boolean arSensorActive;

    private void registerArCallback() {
        ARManager.setARViewShowHideCallback(new ARManager.ArViewShowHideCallback() {
            @Override
            public void onArViewVisibilityChanged(boolean shouldShow) {
                mainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // These checks run when the 300 ms delay ends, not when the callback
                        // fires. AR is switched only with camera permission, in VIEW_AR, and while
                        // arIcon is GONE.
                        if(!cameraPermission) {
                            return;
                        }
                        if(viewMode != VIEW_AR) {
                            return;
                        }
                        if(arIcon.getVisibility() == View.VISIBLE || arIcon.getVisibility() == View.INVISIBLE) {
                            return;
                        }

                        // A show request marks the sensor active. Until that happens, a hide
                        // request still shows the AR view. Once it is active, a hide request
                        // switches back to the map.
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
        // The tab-bar callback is optional. Without one, nothing happens.
        if(PMPMapSDK.getTabBarVisibilityUpdateCallback() != null) {
            PMPMapSDK.getTabBarVisibilityUpdateCallback().updateTabBarVisibilityUpdate(visible);
        }
    }

    private AlertDialog ageRestrictedDialog;

    private void showCameraPermissionDialog() {
        // Only one dialog is shown at a time. Both buttons clear the reference so a later call can
        // show it again.
        if(ageRestrictedDialog != null && ageRestrictedDialog.isShowing()) {
            return;
        }

        ageRestrictedDialog = PMPUtil.showAlertDialog(getContext(), getString(R.string.PMPMAP_ERROR_CAMERA_SERVICE_DISABLED_TITLE), getString(R.string.PMPMAP_ERROR_CAMERA_SERVICE_DISABLED_DESC), getString(R.string.PMPMAP_SEARCH_BUTTON_CONFIRM), getString(R.string.PMPMAP_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The result arrives with request code 10002 (REQUEST_CAMERA_PERMISSION_CODE).
                requestPermissions(new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST_CAMERA_PERMISSION_CODE);
                ageRestrictedDialog = null;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ageRestrictedDialog = null;
            }
        });


    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.PMPMAP_TITLE);
        centerToolbarTitle(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setOnMenuItemClickListener(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // POI focus, category filter and selection are cleared before the host's back
                // callback runs.
                PMPMapController.getInstance().setFocusPOIIds(null);
                PMPMapController.getInstance().setFocusPOICategoryId(0);
                PMPMapController.getInstance().deselectAllPOI();
                if(PMPMapSDK.getOnBackButtonClickedCallback() != null)
                    PMPMapSDK.getOnBackButtonClickedCallback().onMenuClicked(PMPMapFragment.this);
            }
        });
    }
    /**
     * The header is made visible first so that the listed states only need to set text. None, and
     * any state not listed, fall to default and hide it again.
     */
    private void updateErrorHeader() {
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
     * The string is looked up by name at run time. An unknown name gives identifier 0, and
     * getString(0) throws Resources.NotFoundException. With no application set, this returns "".
     */
    public static String getLocalizedString(String stringName) {
        if(PMPMapSDK.getApplication() != null) {
            int resourceId = (int) PMPMapSDK.getApplication().getResources().getIdentifier(stringName, "string", PMPMapSDK.getApplication().getPackageName());
            return PMPMapSDK.getApplication().getString(resourceId);

        }
        return "";
    }
    /**
     * Language IDs 1 to 5 map to English, Traditional Chinese, Simplified Chinese, Japanese and
     * Korean. Any other value falls back to English. A copy of the configuration is changed, so
     * the application's own locale is left as it is.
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


            // The identifier comes from the application's resources, but the text is read from the
            // locale context.
            int resourceId = (int) PMPMapSDK.getApplication().getResources().getIdentifier(stringName, "string", PMPMapSDK.getApplication().getPackageName());
            return localeContext.getResources().getString(resourceId);
        }
        return "";
    }
    /**
     * Codes must match exactly and are case-sensitive. Unknown codes fall back to English. A null
     * code throws NullPointerException in the String switch.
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


            int resourceId = (int) PMPMapSDK.getApplication().getResources().getIdentifier(stringName, "string", PMPMapSDK.getApplication().getPackageName());
            return localeContext.getResources().getString(resourceId);
        }
        return "";
    }
        /**
         * The "data" preferences are opened once and cached in the static field. With no
         * application set, defaultStr is returned.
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
        Log.d("Map Fragment", "setupContent");

            // This uses the same ID-to-code mapping as getLocalizedStringWithSpecifiedLanguage,
            // and passes both forms on.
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
        // An existing adapter is only reattached. Sizing, the error header, view mode and the
        // delayed selection below run only on first setup. With no response data, setup stops
        // before any of them.
        if (mapListAdapter != null) {
            poiListView.setAdapter(mapListAdapter);
        } else {
            // setup data
            ResponseData data = PMPDataManager.getInstance(getActivity()).getResponseData();
            if (data == null) {
                return;
            }
            if (data.getMaps() != null) {
                mapListAdapter = new FloorSelection(data.getMaps());
                // Floor selection order is the controller's current floor first, then the first
                // map flagged as default.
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
                        // In AR a floor pick turns recenter mode back on. Otherwise map mode is
                        // reset to 0.
                        if (getViewMode() == VIEW_AR) {
                            CoreEngine.getInstance().setRecenterModeEnable(true);
                        } else {
                            CoreEngine.getInstance().setMapMode(0);
                        }
                    }
                });
                poiListView.setAdapter(mapListAdapter);
            }

            ViewGroup.LayoutParams params = poiListView.getLayoutParams();
            // A visible-cell count of 0 sizes the list to fit every floor, for example 50 px × 4
            // maps = 200. Otherwise the height is cell height × count cut to int, for example 50 ×
            // 3.5 = 175.
            if(PMPMapSDK.getMapUISetting().getNumOfVisibleCell() == 0.0) {
                params.height = PMPMapSDK.getMapUISetting().getFloorCellHeight() * data.getMaps().size();
            } else {
                params.height = (int) (PMPMapSDK.getMapUISetting().getFloorCellHeight() * PMPMapSDK.getMapUISetting().getNumOfVisibleCell());
            }
            poiListView.setLayoutParams(params);

            updateErrorHeader();
            setViewMode(viewMode);
            // Any one of the POI_IDS, BRAND_ID or POI_CATEGORY_ID arguments marks a filter as
            // applied.
            if(getArguments() != null && (getArguments().getStringArray("POI_IDS") != null || getArguments().getString("BRAND_ID") != null || getArguments().getString("POI_CATEGORY_ID") != null)) {
                filterApplied = true;
            }
            // The 700 ms delay can outlive the fragment, so the runnable checks isAdded first. Map
            // selection runs last, after the POI or POI group has been set.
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
        ResponseData data = PMPDataManager.getInstance(getActivity()).getResponseData();
        if (data == null) {
            return;
        }

        SearchFragment fragment = new SearchFragment();
        // Search gets the same argument bundle and replaces the contents of the container instead
        // of stacking over them.
        fragment.setArguments(getArguments());


        getChildFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_container, fragment)
                .commit();

        AnalyticsLogger.getInstance().logEvent("Search_Open");
    }

    /**
     * This is true only with a location fix and a selected POI, and then only if a path to that
     * POI is found.
     */
    private boolean isSelectedPoiInEngine() {
        if(CoreEngine.getInstance().getLastLocation() != null && selectedPoi != null)
        {
            return CoreEngine.getInstance().searchPathToPoi((int)selectedPoi.getId());
        }
        return false;
    }
}
