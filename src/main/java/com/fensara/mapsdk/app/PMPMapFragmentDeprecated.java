package com.fensara.mapsdk.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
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
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.PMPConfigActivity;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapConfig;
import com.zenmeria.pmpmap.LocationServiceHelper;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.circleprogress.CircleProgressView;
import com.zenmeria.pmpmap.circleprogress.TextMode;
import com.zenmeria.pmpmap.datamodel.MapState;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmap.renderer.MapRenderer;
import com.zenmeria.pmpmap.ui.BottomHolderView;
import com.zenmeria.pmpmap.ui.ErrorHeaderView;
import com.zenmeria.pmpmap.ui.ErrorView;
import com.zenmeria.pmpmap.ui.NavTopView;
import com.zenmeria.pmpmap.ui.ProximityView;
import com.zenmeria.pmpmap.ui.SearchOverView;
import com.zenmeria.pmpmap.ui.ViewStatEvent;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.Promotions;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.location.PMPBeacon;
import com.fensara.mapsdk.location.PMPBeaconType;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.location.PMPLocationManager;
import com.fensara.mapsdk.location.PMPLocationManagerError;
import com.fensara.mapsdk.utils.PMPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PMPMapFragmentDeprecated extends CocosFragment implements ActivityCompat.OnRequestPermissionsResultCallback, PMPMapConfig.MapModeChangeCallback {

    /**
     * onCreate removes every preference whose key contains this substring anywhere, so flags
     * stored under such keys last only until the next creation of this fragment.
     */
    private final String pushShownKey = "PUSH_ALREAD_SHOW";
    /**
     * Static and shared by every instance: once any instance has run onMapInitialized, later
     * instances in the same process skip re-parsing the JSON into the engine and call
     * onMapInitialized straight from loadConfigWithRetry.
     */
    private static volatile boolean dataLoaded = false;
    private final String logTag = "PMPMapActivity";
    /**
     * Request code for PMPConfigActivity, which is opened by long-pressing the search bar when
     * DEBUG_ENABLE is set; onActivityResult applies the new engine config when that screen returns
     * with this code.
     */
    private final int configRequestCode = 2;

    private PMPMapConfig mapConfig;
    private TextView modeText;

    private RelativeLayout searchBar;
    private CircleProgressView progressView;
    private RelativeLayout loadingView;
    private Button offlineRetryButton;
    private FrameLayout offlineView;

    private ProximityView proximityView;

    private SearchOverView searchOverView;
    private ListView poiListView;
    private NavTopView navTopView;
    private BottomHolderView bottomHolderView;
    private PoiListAdapter poiListAdapter;
    private Button locateMeButton;
    private final String drivingMode = "DRIVING";
    private final String walkingMode = "WALKING";
    /**
     * Backing list for PoiListAdapter; it stays null until onMapInitialized loads it, and the
     * adapter reports zero rows until then.
     */
    private ArrayList<Pois> pois;
    /**
     * The POI that the bottom holder, route overview or navigation currently refers to;
     * deselection, overview close and navigation close reset it to null.
     */
    protected Pois selectedPoi;
    /**
     * Route candidates from the last searchPoi call; set to null when a POI is picked from the
     * search list or the search activity, so enterNavigation and the overview callbacks only act
     * on a list produced by a later search.
     */
    private ArrayList<PathResult> pathResults;
    /**
     * Display density captured in onCreate; used to turn container pixel geometry into the dp
     * values handed to the engine and to turn dp offsets into pixels for the proximity banner.
     */
    private float density;
    /**
     * True when the POI came back from PMPSearchActivity and false after a tap on the map;
     * onStartNavClicked turns it into the "search" or "map" origin value.
     */
    private boolean searchOrigin;

    private final PointF[] mapBounds = new PointF[]{new PointF(22.287960f, 114.209694f),
            new PointF(22.287891f, 114.214940f),
            new PointF(22.285656f, 114.215030f),
            new PointF(22.285866f, 114.210800f),};

    // Compass
    private final int baseCompassOffset = 10;
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;
    private Sensor accelSensor, magSensor;
    /**
     * Last heading in degrees, kept in 0 to 360; because it persists across sensor events, the
     * previous value is resent to the engine whenever a new rotation matrix cannot be computed.
     */
    private float compassHeading;
    private final float zoomThreshold = 19.2f;

    private final int proximityDelay = 250;

    private final int menuHeightDp = 51;
    private final int bottomSheetHeightDp = 69;
    private final int topBarHeightDp = 90;
    private final int edgePaddingDp = 15;


    private BroadcastReceiver invalidSessionReceiver;
    private BroadcastReceiver mapReceiver;
    private BroadcastReceiver bleReceiver;

    /**
     * Used to schedule and cancel hideModeRunnable, so that a new indoor fix can remove the
     * pending hide before posting a fresh one.
     */
    private Handler handler = new Handler();
    /**
     * Copied from a restored MapState in onMapInitialized and written back into mapState by
     * syncMapStateToEngine.
     */
    protected boolean indoor = false;
    protected boolean firstLocation = true;
    /**
     * At most one pending hide task: each indoor update removes the previous one before posting a
     * new one 15 seconds out.
     */
    private Runnable hideModeRunnable;

    // outdoor location
    private Location outdoorLocation;

    // indoor location
    private PMPLocation indoorLocation;

    private float[] mGravity = new float[3];
    private float[] mMagnetic = new float[3];
    private float[] mR = new float[9];

    /**
     * True from enterNavigation until the navigation bar is closed; while it is set, a switch to
     * engine mode 0 leaves navTopView visible.
     */
    private boolean navActive = false;

    private boolean searching = false;
    private boolean overViewModeEnabled = false;
    /**
     * Counts the 500 ms polls made by loadConfigWithRetry; at 40, about 20 seconds of waiting, the
     * offline view is shown, and the retry button resets it to 0.
     */
    private int retryCount = 0;

    private ErrorHeaderView errorHeaderView;

    private boolean locateMeRequested = false;

    private float[] mAccelRaw = new float[3];
    private float[] mMagRaw = new float[3];
    private float[] mR1 = new float[9];
    private float[] mInclin = new float[3];
    private float[] mGravity1 = new float[3];

    /**
     * View state handed to the promotion and launch-detail callbacks; replaced by the MAP_STATE
     * argument when onMapInitialized receives one.
     */
    protected MapState mapState = new MapState();


    @Override
    public void onModeChanged(final int mode) {
        // The body touches views, so it is posted to the UI thread. The proximity banner is
        // repositioned first for the new mode; modes 0 and 2 clear searchPending, and mode 0 hides
        // the navigation bar unless navActive. Mode 1, the mode enterNavigation sets, moves the
        // bottom holder to stage 2 and shows the bar only when pathResults holds at least one
        // route.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProximityPosition();
                switch (mode) {
                    case 0:
                        if (!navActive) {
                            navTopView.setVisibility(View.GONE);
                        }

                        searchPending = false;
                        break;
                    case 1:
                        if (pathResults != null && pathResults.size() > 0) {
                            bottomHolderView.setBottomHolderStage(2);
                            navTopView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case 2:
                        searchPending = false;
                        break;
                }
            }
        });
    }

    public void openPromotion(int promotionId, String promotionIdString, MapState mapState) {
        // The state is synced before the callback check, so the engine is updated even when no
        // promotion callback is registered.
        syncMapStateToEngine();
        if (PMPMapSDK.getPromotionCallback() != null) {
            // The map screen is left first, and then the host's callback receives the ids and a
            // MapState, the same type onMapInitialized restores from the MAP_STATE argument.
            getActivity().onBackPressed();
            PMPMapSDK.getPromotionCallback().onPromotionClicked(promotionId, promotionIdString, mapState);
        }
    }

    /**
     * Null is ignored. POIs on a static map or marked not covered go straight to searchPoi and the
     * route overview; all others are highlighted on the live map by forceSelectPoi.
     */
    public void showPoi(Pois poi) {
        if (poi == null) {
            return;
        }

        Maps map = PMPUtil.getMapOfPois(getActivity(), poi);

        // By operator precedence this reads (map != null && static) || notCovered, so a
        // not-covered POI takes the route branch even when its map cannot be found.
        if (map != null && map.getStaticMap() || poi.getNotCovered()) {
            searchPoi(poi);
        } else {
            forceSelectPoi((int) poi.getId());
        }
    }

    /**
     * Does nothing unless the host registered a launch-detail callback; otherwise it leaves the
     * screen and passes the external id of selectedPoi together with the given state.
     */
    public void openLaunchDetail(String launchDetailId, MapState mapState) {
        if (PMPMapSDK.getLaunchDetailCallback() != null) {
            getActivity().onBackPressed();
            PMPMapSDK.getLaunchDetailCallback().onLaunchDetailClicked(selectedPoi.getExternalId(), mapState);
        }
    }

    /**
     * Feeds the search ListView from the pois field. Row ids are the POI ids cast to long, and
     * getView reuses a recycled row, inflating pmp_cell_search only when none is given, before
     * setting the localized name.
     */
    private class PoiListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pois == null ? 0 : pois.size();
        }

        @Override
        public Object getItem(int i) {
            return getPoi(i);
        }

        public Pois getPoi(int i) {
            return pois.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) pois.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_search, null);
            }

            TextView nameText = (TextView) view.findViewById(R.id.tv_name);
            nameText.setText(PMPUtil.getLocalizedText(getPoi(i).getName()));

            return view;
        }
    }

    /**
     * Driven by the search overview's visibility callback, so the flag and the bottom holder
     * follow whether the overview is on screen.
     */
    public void setOverViewModeEnabled(boolean overViewModeEnabled) {
        this.overViewModeEnabled = overViewModeEnabled;
        bottomHolderView.setOverViewModeEnable(overViewModeEnabled);
    }

    public void setPoi(Pois poi) {
        // Ignored when poi is null or the engine reports overview mode. Selecting the POI that is
        // already selected (by equals) returns early, so the bottom holder is not reset; any other
        // POI is shown at stage 4.
        if (poi != null && !mapConfig.pmpIsEnableOverViewMode()) {
            if (selectedPoi != null && selectedPoi.equals(poi)) {
                return;
            }

            selectedPoi = poi;
            bottomHolderView.setPOI(poi);
            bottomHolderView.setBottomHolderStage(4);
        }
    }

    public boolean isNetworkConnected() {
        // Returns false once the fragment is detached from its activity; a network that is still
        // connecting counts as connected.
        if (getActivity() == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public void onPoiDeselected() {
        // The selection is kept in engine mode 1 and while either the engine's or the local
        // overview flag is on, so a tap on empty map during routing or navigation does not drop
        // the destination.
        if (selectedPoi != null && mapConfig.pmpGetMapMode() != 1 && !mapConfig.pmpIsEnableOverViewMode() && !overViewModeEnabled) {
            bottomHolderView.setBottomHolderStage(0);
            selectedPoi = null;
        }
    }

    public void hideOverView() {
        // The overview is left only when enterNavigation succeeds, meaning the POI has route nodes
        // and pathResults is non-empty; otherwise the overview stays up.
        if (enterNavigation(selectedPoi)) {
            mapConfig.pmpHideOverViewMode();
            hideSearchOverView();
        }
    }

    /**
     * The native wrappers forward to the shared MapRenderer; onCreate passes the display density
     * as the first argument, followed by the pixel width and height.
     */
    public void nativeSetScreenInfo(float screenWidth, int deviceWidth, int deviceHeight) {
        MapRenderer.getShared().setFrameSize(screenWidth, deviceWidth, deviceHeight);
    }

    public void nativeSetLangId(int lang) {
        MapRenderer.getShared().setLanguage(lang, null);
    }

    public void nativeSetMapState(MapState mapState) {
        MapRenderer.getShared().setMapState(mapState);
    }

    /**
     * Sends the fragment's mapState together with the engine's current map mode;
     * syncMapStateToEngine calls this after setting the indoor flag.
     */
    public void nativeUpdateMapState() {
        MapRenderer.getShared().updateMapState(mapState, mapConfig.pmpGetMapMode());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The config request code re-applies the engine config; a search result instead resolves
        // the returned POI id and selects it.
        if (requestCode == configRequestCode) {
            mapConfig.applyNewConfig();
        } else if (requestCode == PMPSearchActivity.REQUEST_CODE) {
            if (data == null) {
                return;
            }

            searchOrigin = true;
            // The id defaults to 0 when the extra is missing. If no POI matches, found stays null
            // and showPoi ignores it.
            int poiId = data.getIntExtra(PMPSearchActivity.EXTRA_POI_IDS, 0);
            Log.d(logTag, "Select POI Id:" + poiId);

            Pois found = null;
            // Earlier routes are dropped so that enterNavigation cannot start on results that
            // belong to a previous POI.
            pathResults = null;
            for (Pois poi : PMPDataManager.getInstance(getActivity()).getData().getPois()) {
                if ((int) poi.getId() == poiId) {
                    found = poi;
                    break;
                }
            }

            hideSearchList();

            final Pois finalFound = found;
            // showPoi runs 500 ms later, by which time the 300 ms slide-out started by
            // hideSearchList has had time to end.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPoi(finalFound);
                }
            }, 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: locale and language are set before any layout is inflated, mapConfig
        // exists before initViews hands it to the bottom holder, and the engine callbacks are
        // installed before polling and engine init start.
        super.onCreate(savedInstanceState);

        int langID = PMPMapSDK.getLangID();
        Configuration config = new Configuration(getResources().getConfiguration());

        // Language 2 selects Traditional Chinese and 1 selects English; any other value keeps the
        // device locale for resources while still being passed to the renderer.
        if (langID == 2) {
            config.locale = Locale.TRADITIONAL_CHINESE;
        } else if (langID == 1) {
            config.locale = Locale.ENGLISH;
        }

        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // Set Lang ID to native
        nativeSetLangId(langID);

        // Shared config bound to this fragment; later calls on it drive the engine and deliver the
        // callbacks set up in setupMapCallbacks.
        mapConfig = PMPMapConfig.getSharedConfig(this);

        DisplayMetrics screen = getResources().getDisplayMetrics();
        density = screen.density;
        nativeSetScreenInfo(density, screen.widthPixels, screen.heightPixels);
        Log.d(logTag, "deviceDensity:" + density + " w: " + screen.widthPixels + "h:" + screen.heightPixels);

        // Clear the stored push-shown flags
        Map<String, ?> keys = PMPUtil.getPreferences(getActivity()).getAll();

        // Keys are matched by substring, so every entry containing the marker is removed; commit
        // writes synchronously, so the flags are gone before the map starts loading.
        SharedPreferences.Editor editor = PMPUtil.getPreferences(getActivity()).edit();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().contains(pushShownKey)) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_activity_main, null);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The inflated screen fills containerLayout, the map container that forceSelectPoi and
        // showOverView also measure.
        containerLayout.addView(view);

        ImageView backImageView = (ImageView) view.findViewById(R.id.iv_back);

        searchBar = (RelativeLayout) view.findViewById(R.id.rl_search);
        searchBar.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PMPMapSDK.getOnBackButtonClickedCallback() == null) {
                    getActivity().onBackPressed();
                }
            }
        });

        ImageView searchButton = (ImageView) view.findViewById(R.id.iv_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brings back the search list that hideSearchList slid away.
                poiListView.setTranslationY(0);
                poiListView.setVisibility(View.VISIBLE);
            }
        });

        // Each BROADCAST_INVALID_SESSION broadcast adds another full-size invalid-session layout
        // over the map. The receiver is registered on the activity here and unregistered in
        // onDestroy.
        invalidSessionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                View connectionView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_main_invalid_session, null);
                connectionView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                containerLayout.addView(connectionView);
            }
        };

        errorHeaderView = (ErrorHeaderView) view.findViewById(R.id.error_header);

        IntentFilter invalidSessionIntentFilter = new IntentFilter("BROADCAST_INVALID_SESSION");
        getActivity().registerReceiver(invalidSessionReceiver, invalidSessionIntentFilter);

        // initViews needs searchBar, which is assigned above, and mapConfig, and setupSensors must
        // run before onResume registers the sensor listener.
        initViews(view);
        setupMapCallbacks();
        setupSensors();

        // Polling starts before engine init; whichever finishes first, onMapInitialized runs once
        // data is ready and, on a first load, once the engine reports that it has finished.
        loadConfigWithRetry();

        initEngine();
    }

    @Override
    public void onDestroy() {
        // The engine is reset and every receiver registered against this fragment is released.
        // bleReceiver and mapReceiver are released only when set.
        mapConfig.pmpResetEngine();

        getActivity().unregisterReceiver(invalidSessionReceiver);
        if (bleReceiver != null) {
            getActivity().unregisterReceiver(bleReceiver);
        }
        if (mapReceiver != null) {
            getActivity().unregisterReceiver(mapReceiver);
        }

        LocationServiceHelper.getInstance(getActivity()).stopLocationUpdates();

        // Clearing the listener stops the shared indoor manager from calling into this fragment
        // after it is destroyed.
        PMPIndoorLocationManager.getSharedPMPManager(getActivity()).setLocationListener(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume: the location manager pause, the receiver removal and the sensor
        // removal undo what onResume started.
        PMPLocationManager.getShared(getActivity()).onMapActivityPause();

        // unregisterReceiver removes every filter that was registered for the receiver, so one
        // call undoes both registrations made in onResume.
        getActivity().unregisterReceiver(bluetoothStateReceiver);
        getActivity().unregisterReceiver(connectivityReceiver);

        sensorManager.unregisterListener(sensorListener, accelSensor);
        sensorManager.unregisterListener(sensorListener, magSensor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 31 is handled. A grant restarts beacon detection and outdoor updates
        // and re-runs the route search if the overview is open; then Bluetooth is checked before
        // the network, so Bluetooth being off wins over no network. A denial reports the location
        // service as disabled.
        ErrorType errorType = ErrorType.None;
        switch (requestCode) {
            case 31: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PMPIndoorLocationManager.getSharedPMPManager(getActivity()).startDetection();
                    LocationServiceHelper.getInstance(getActivity()).startLocationUpdates(getActivity());

                    if (searchOverView.getVisibility() == View.VISIBLE) {
                        searchPoi(selectedPoi);
                    }

                    // check bluetooth
                    boolean bluetoothEnabled;
                    BluetoothAdapter bluetoothAdapter;
                    // JELLY_BEAN_MR1 is API 17, so from API 18 the adapter comes from the
                    // BluetoothManager service and older devices use the default adapter.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                        bluetoothAdapter = bluetoothManager.getAdapter();
                    } else {
                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    }

                    if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                        bluetoothEnabled = true;
                    } else {
                        errorType = ErrorType.BluetoothDisabled;
                        bluetoothEnabled = false;
                    }

                    // The network is tested only when Bluetooth is on, which keeps a Bluetooth
                    // error from being overwritten.
                    if (bluetoothEnabled && !isNetworkConnected()) {
                        errorType = ErrorType.NetworkConnection;
                    }
                } else {
                    errorType = ErrorType.LocationServiceDisabled;
                }

                updateErrorHeader(errorType);
            }
        }
    }

    @Override
    public void onResume() {
        // Registers the two receivers and both sensors at game rate, restarts beacon detection,
        // and re-runs searchPoi 500 ms later when the overview was showing. After that, the error
        // header is rebuilt with the location service checked first, then Bluetooth, then the
        // network.
        super.onResume();

        PMPLocationManager.getShared(getActivity()).onMapActivityResume();

        getActivity().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The same receiver is registered with a second filter, so it receives both Bluetooth
        // state changes and location provider changes and tells them apart by action.
        getActivity().registerReceiver(bluetoothStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        sensorManager.registerListener(sensorListener, accelSensor,
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(sensorListener, magSensor,
                SensorManager.SENSOR_DELAY_GAME);

        PMPIndoorLocationManager locationManager = PMPIndoorLocationManager.getSharedPMPManager(getActivity());

        locationManager.startDetection();

        if (overViewModeEnabled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchPoi(selectedPoi);
                }
            }, 500);
        }

        ErrorType errorType;

        // The checks are nested, so only the first failing one is reported; for example, Bluetooth
        // off with no network yields BluetoothDisabled.
        if (LocationServiceHelper.isLocationServiceEnabled(getActivity())) {
            BluetoothAdapter bluetoothAdapter;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (isNetworkConnected()) {
                    errorType = ErrorType.None;
                } else {
                    errorType = ErrorType.NetworkConnection;
                }
            } else {
                errorType = ErrorType.BluetoothDisabled;
            }
        } else {
            errorType = ErrorType.LocationServiceDisabled;
        }

        // Each updateErrorHeader call replaces the previous header, so the provider-only check
        // that follows keeps that error unless it finds both providers off.
        updateErrorHeader(errorType);

        LocationManager systemLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The location service error is reported only when both the GPS and network providers are
        // disabled.
        if (!systemLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !systemLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            errorType = ErrorType.LocationServiceDisabled;
        }

        updateErrorHeader(errorType);
    }

    /*** Bluetooth ***/
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A Bluetooth change reports STATE_ON as fine only when the network and the location
            // service are also available; every other state, including a missing extra read as -1,
            // is reported as BluetoothDisabled. A provider change reports LocationServiceDisabled
            // only when both providers are off, and otherwise leaves None, which hides the header.
            // Any other action returns without touching the header.
            final String action = intent.getAction();

            ErrorType errorType = ErrorType.None;

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        if (isNetworkConnected()) {
                            if (LocationServiceHelper.isLocationServiceEnabled(context)) {
                                errorType = ErrorType.None;
                            } else {
                                errorType = ErrorType.LocationServiceDisabled;
                            }
                        } else {
                            errorType = ErrorType.NetworkConnection;
                        }
                        break;
                    default:
                        errorType = ErrorType.BluetoothDisabled;
                        break;
                }
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    errorType = ErrorType.LocationServiceDisabled;
                }
            } else {
                return;
            }

            updateErrorHeader(errorType);
        }
    };

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Checks the network first, then Bluetooth, then the location service, and reports the
            // first failure, or None when all three pass.
            ErrorType errorType;

            if (!isNetworkConnected()) {
                errorType = ErrorType.NetworkConnection;
            } else {
                BluetoothAdapter bluetoothAdapter;

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                } else {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }

                if (bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    errorType = ErrorType.BluetoothDisabled;
                } else {
                    if (!LocationServiceHelper.isLocationServiceEnabled(context)) {
                        errorType = ErrorType.LocationServiceDisabled;
                    } else {
                        errorType = ErrorType.None;
                    }
                }
            }

            updateErrorHeader(errorType);
        }
    };

    private void updateErrorHeader(ErrorType errorType) {
        // The header is made visible first; None and any value without its own case reach default
        // and hide it again, while each listed error sets its localized message. Every call
        // replaces what the previous call showed.
        errorHeaderView.setVisibility(View.VISIBLE);

        switch (errorType) {
            default:
                errorHeaderView.setVisibility(View.GONE);
                break;
            case BluetoothDisabled:
                errorHeaderView.messageText.setText(getLocalizedString("PMPMAP_ERROR_HEADER_BLT_MSG"));
                break;
            case NetworkConnection:
                errorHeaderView.messageText.setText(getLocalizedString("PMPMAP_ERROR_HEADER_NETWORK_CONNECTION"));
                break;
            case LocationServiceDisabled:
                errorHeaderView.messageText.setText(getLocalizedString("PMPMAP_ERROR_HEADER_NO_LOCATION_SERVICE"));
                break;
            case NoGPSSignal:
                errorHeaderView.messageText.setText(getLocalizedString("PMPMAP_ERROR_HEADER_NO_GPS"));
                break;
        }
    }

    private void forceSelectPoi(int poiId) {
        // The local variable shadows the field, so the field changes only through setPoi, which
        // can decline when overview mode is on.
        Pois selectedPoi = PMPUtil.getPoisById(getActivity(), poiId);
        if (selectedPoi == null) {
            return;
        }

        setPoi(selectedPoi);

        // The container centre is computed in dp. For example, at x 0, a width of 1081 px and
        // density 3, the integer width/2 is 540, and 540/3 gives x 180.
        float x = containerLayout.getX() / density + containerLayout.getWidth() / 2 / density;
        float y = containerLayout.getY() / density + containerLayout.getHeight() / 2 / density;

        // The engine receives the screen centre, the POI id, its map coordinates and its map id,
        // and selects that POI.
        mapConfig.pmpForceSelectPOI(x, y, (int) selectedPoi.getId(), (float) selectedPoi.getX(),
                (float) selectedPoi.getY(), (int) selectedPoi.getMapId());
    }

    private void setProximityVisibility(int visibility) {
        proximityView.setVisibility(visibility);
        // The banner position depends on the map mode, and the compass offset adds 30 dp while the
        // banner is visible, so both are recomputed after every change.
        updateProximityPosition();
        updateCompassOffset();
    }

    /**
     * poi must not be null, because its id is read to request paths. The previous engine result is
     * cleared first; the path request uses -1 as its first argument and true as its last, and then
     * the overview is fitted and its UI refreshed from the new pathResults.
     */
    private void searchPoi(Pois poi) {
        mapConfig.pmpClearSearhResult();

        selectedPoi = poi;
        pathResults = mapConfig.pmpSearchPossiblePathByPOI(-1,
                (int) selectedPoi.getId(), true);

        showOverView(selectedPoi);

        updateSearchOverView();
    }

    private void showOverView(Pois poi) {
        // The fitted area is the container in dp minus the overview's top and bottom bars; for
        // example, 1080x1920 px at density 3 is 360 by 640 dp before the bars are taken away.
        float width = containerLayout.getWidth() / density;
        float height = containerLayout.getHeight() / density
                - SearchOverView.topBarHeight
                - SearchOverView.bottomBarHeight;
        float x = containerLayout.getX()
                + containerLayout.getWidth() / 2 / density;
        float y = containerLayout.getY() + containerLayout.getHeight() / 2 / density;

        mapConfig.pmpShowOverViewMode(x, y, width, height, (float) poi.getX(),
                (float) poi.getY(), true);
    }

    private boolean enterNavigation(Pois poi) {
        // poi must not be null. Navigation starts only for a POI with at least one node and a
        // non-empty pathResults; then the engine moves to mode 1 and navActive is set, otherwise
        // the method returns false and only the theme colour is refreshed.
        if (poi.getNodeIds().size() > 0) {
            navTopView.refreshThemeColor();

            if (pathResults != null && pathResults.size() > 0) {
                navActive = true;
                mapConfig.pmpSetMapMode(1);
                navTopView.setPoi(poi);

                return true;
            }
        }
        return false;
    }

    /**
     * Cleared whenever the map opens with arguments and set again by the locate-me button.
     */
    private boolean followUser = true;

    private void onMapInitialized() {
        // Marks data as loaded for every later instance, starts outdoor updates, fills the search
        // list and attaches the indoor listener. The arguments then choose between selecting a POI
        // named in POI_IDS and restoring a saved MAP_STATE.
        dataLoaded = true;

        LocationServiceHelper.getInstance(getActivity()).startLocationUpdates(getActivity());

        pois = PMPDataManager.getInstance(getActivity()).getData().getPois();
        poiListAdapter.notifyDataSetChanged();

        setupIndoorLocation();

        if (!getArguments().containsKey("MAP_STATE")) {
            followUser = false;
            String poiId = getArguments().getString("POI_IDS");

            // shortId stays -1 when POI_IDS is null or not numeric, because parseDouble throws and
            // the catch swallows it. For example, "12" becomes 12.0 and matches a POI whose id is
            // 12, while "abc" matches only by external id.
            double shortId = -1;
            try {
                shortId = Double.parseDouble(poiId);
            } catch (Exception e) {

            }

            // The loading view is hidden in every branch; the first POI matching either its
            // external id or its numeric id is shown 500 ms later.
            if (!TextUtils.isEmpty(poiId)) {
                for (final Pois poi : PMPServerManager.getShared(getActivity()).getServerResponse().getPois()) {

                    if (poi.getExternalId().equals(poiId) || poi.getId() == shortId) {

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPoi(poi);
                            }
                        }, 500);

                        hideLoading();
                        return;
                    }
                }
            }

            hideLoading();
            return;
        }

        followUser = false;
        mapState = (MapState) getArguments().getSerializable("MAP_STATE");
        indoor = mapState.isIndoor();

        // The engine is put into mode 0 before the deferred restore, which may then move it into
        // navigation.
        mapConfig.pmpSetMapMode(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A saved mode of 1 re-selects the POI, searches routes and re-enters navigation
                // before pushing the saved state. Otherwise a positive selected id re-selects that
                // POI from the server response, and with neither only the saved state is pushed.
                if (mapState.getMapMode() == 1) {
                    for (Pois poi : PMPDataManager.getInstance(getActivity()).getData().getPois()) {
                        if (poi.getId() == mapState.getSelectedPOIId()) {
                            selectedPoi = poi;
                            break;
                        }
                    }

                    searchPoi(selectedPoi);
                    hideOverView();

                    // The saved view state is pushed after searchPoi and hideOverView, so it is
                    // applied last and is not overwritten by the overview fitting.
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeSetMapState(mapState);
                        }
                    });

                } else if (mapState.getSelectedPOIId() > 0) {
                    for (Pois poi : PMPServerManager.getShared(getActivity()).getServerResponse().getPois()) {

                        if (poi.getId() == mapState.getSelectedPOIId()) {
                            showPoi(poi);
                            break;
                        }
                    }
                } else {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeSetMapState(mapState);
                        }
                    });
                }
            }
        }, 500);

        hideLoading();
    }

    private void loadConfigWithRetry() {
        // Each call schedules one check 500 ms later and re-calls itself while the data is not
        // ready; this allows 40 checks, for example a retryCount of 39 posts the fortieth, and the
        // next call shows the offline view.
        if (retryCount < 40) {
            retryCount++;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PMPDataManager dataManager = PMPDataManager.getInstance(getActivity());
                    if (dataManager.isDataReady()) {
                        offlineView.setVisibility(View.GONE);

                        // When an earlier instance already loaded the data, onMapInitialized is
                        // called directly; otherwise the JSON is parsed into the engine and the
                        // config applied, and initialization finishes through the engine's finish
                        // callback.
                        if (dataLoaded) {
                            onMapInitialized();
                        } else {
                            String jsonString = dataManager.getData().getJsonObject().toString();
                            mapConfig.pmpNativeParseJson(jsonString);
                            mapConfig.applyNewConfig();
                        }
                    } else {
                        loadConfigWithRetry();
                    }
                }
            }, 500);

        } else {
            offlineView.setVisibility(View.VISIBLE);
            hideLoading();
        }
    }

    private void initEngine() {
        mapConfig.pmpInit();
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void setupMapCallbacks() {
        mapConfig.setMapEngineInitialFinishCallback(new PMPMapConfig.MapEngineInitialFinishCallback() {

            @Override
            public void onFinish() {
                // The finish, deselect, select and pin callbacks each hop to the UI thread via
                // runOnUiThread before touching views or fragment state.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMapInitialized();
                    }
                });
            }
        });

        mapConfig.setMapModeChangeCallback(this);

        mapConfig.setPoiCallback(new PMPMapConfig.PoiSelectionCallback() {
            @Override
            public void onDeselect() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPoiDeselected();
                    }
                });
            }

            @Override
            public void onSelect(final int poiId) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A POI selected by tapping the map is marked as not coming from search,
                        // which changes the origin reported when navigation starts.
                        searchOrigin = false;
                        final Pois poi = PMPUtil.getPoisById(getActivity(), poiId);
                        setPoi(poi);
                    }
                });
            }

            @Override
            public void onSelectPin(final int promotionId) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Unknown promotion ids are ignored; a known promotion opens with -1 as
                        // the numeric id and its external id string, after logging
                        // PROXIMITY_OPEN_DETAIL.
                        Promotions p = PMPUtil.getPromotionById(getActivity(), promotionId);
                        if (p != null) {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("origin", "poi");
                            params.put("promotionId", p.getExternalId());
                            params.put("proximityId", p.getId());
                            AnalyticsLogger.getInstance().logEvent("PROXIMITY_OPEN_DETAIL");
                            openPromotion(-1, p.getExternalId(), mapState);
                        }
                    }
                });
            }
        });

        mapConfig.setArrivedDestinationCallback(new PMPMapConfig.DestinationCallback() {
            @Override
            public void onArrival() {
                // The arrival message itself comes with the last step message.
                navTopView.setArrivedState();
                // Returns the bottom holder to its resting stage while navTopView keeps the
                // arrived state.
                bottomHolderView.setBottomHolderStage(0);
            }

            @Override
            public void onByPass() {
                navTopView.setBypassBackground();
                // Switches the bar to its bypass background and the bottom holder to stage 3 when
                // the user passes the destination.
                bottomHolderView.setBottomHolderStage(3);
            }
        });

        mapConfig.setStepMessageUpdateCallback(new PMPMapConfig.StepMessageListener() {
            @Override
            public void onStepMessageUpdate(final int currentPoiId, final String message, final String nextPOIName, final String poiImage, final float currentRemainDistance, final float nextDistance) {
                navTopView.updateNavInfo(currentPoiId, message, nextPOIName, poiImage, currentRemainDistance, nextDistance);
            }
        });
    }

    private void setupIndoorLocation() {
        PMPIndoorLocationManager locationManager = PMPIndoorLocationManager.getSharedPMPManager(getActivity());

        // The listener is set on the shared indoor manager, so it stays attached until onDestroy
        // sets it back to null.
        locationManager.setLocationListener(new PMPIndoorLocationManager.LocationListener2() {
            @Override
            public void didIndoorLocationUpdated(PMPBeaconType type, PMPLocation location) {
                Log.i(logTag, "didIndoorLocationUpdated " + location.getX() + " " + location.getY());

                // Updates are sent to the engine only after its init has finished, but the
                // location is stored either way, because updateSearchOverView checks
                // indoorLocation to choose between routes and errors.
                if (mapConfig.isInitFinish()) {
                    mapConfig.pmpOnIndoorLocationUpdate(type.getValue(), location);
                }

                indoorLocation = location;

                if (firstLocation) {
                    firstLocation = false;
                }

                // The mode text is hidden right away and again by a fresh 15-second task, because
                // each update cancels the task posted by the previous update.
                modeText.setVisibility(View.GONE);

                if (hideModeRunnable != null) {
                    handler.removeCallbacks(hideModeRunnable);
                }

                hideModeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        modeText.setVisibility(View.GONE);
                    }
                };

                handler.postDelayed(hideModeRunnable, 15000);

                // In navigation mode, distance and time are refreshed from the engine's last
                // search on every indoor fix, together with the localized destination name.
                if (mapConfig.pmpGetMapMode() == 1) {
                    String distance = getRemainingDistanceText();
                    String time = getRemainingTimeText();

                    bottomHolderView.setNavDistance(distance + getString(R.string.PMPMAP_METER));
                    bottomHolderView.setNavTime(time + getString(R.string.PMPMAP_MINS));

                    if (selectedPoi != null) {
                        bottomHolderView.setDestinationName(PMPUtil.getLocalizedText(selectedPoi.getName()));
                    }
                }
            }

            @Override
            public void didCompassUpdated(double compassDegree) {
            }

            @Override
            public void didOutdoorLocationsUpdated() {
                Log.i(logTag, "didOutdoorLocationsUpdated ");
            }

            @Override
            public void didIndoorExitRegion() {
                Log.i(logTag, "didIndoorExitRegion");
                // Leaving the region clears the stored fix and notifies the engine. In mode 1 the
                // navigation bar shows its pending background, and with the overview open the
                // overview shows its exit message; in both cases a dialog appears whose buttons
                // only dismiss it.
                indoorLocation = null;

                mapConfig.pmpOnExitIndoor();

                boolean alert = false;

                if (mapConfig.pmpGetMapMode() == 1) {
                    alert = true;
                    navTopView.setPendingBackground();
                } else if (overViewModeEnabled) {
                    alert = true;
                    searchOverView.showExitRegion();
                }

                if (alert) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(getString(R.string.PMPMAP_NAV_EXIT_REGION))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            @Override
            public void didIndoorTransmissionsUpdated(List<PMPBeacon> beacons) {
                Log.i(logTag, "didIndoorTransmissionsUpdated size = " + (beacons == null ? 0 : beacons.size()));
                // Beacons are forwarded as received, including null, which the log line above
                // reports as size 0.
                mapConfig.pmpSetBeacons(beacons);
            }

            @Override
            public void didError(PMPLocationManagerError error) {
                Log.d(logTag, "didError:" + error);
            }
        });
    }

    private void setupSensors() {
        // Each reading passes through a low-pass filter that keeps 0.97 of the old value and adds
        // 0.03 of the new one; a rotation matrix is built from the smoothed accelerometer and
        // magnetometer vectors, and the resulting azimuth is sent to the engine on every event.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        sensorListener = new SensorEventListener() {
            final static float LOW_PASS_ALPHA = 0.97f;
            final static float ALPHA = (1 - LOW_PASS_ALPHA);

            @Override
            public void onSensorChanged(SensorEvent event) {

                synchronized (this) {

                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        // For example, a smoothed value of 0 and a reading of 10 become 0.3, so
                        // sudden jolts move the heading only slowly.
                        mAccelSmooth[0] = LOW_PASS_ALPHA * mAccelSmooth[0] + ALPHA * event.values[0];
                        mAccelSmooth[1] = LOW_PASS_ALPHA * mAccelSmooth[1] + ALPHA * event.values[1];
                        mAccelSmooth[2] = LOW_PASS_ALPHA * mAccelSmooth[2] + ALPHA * event.values[2];
                    }

                    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        mMagSmooth[0] = LOW_PASS_ALPHA * mMagSmooth[0] + ALPHA * event.values[0];
                        mMagSmooth[1] = LOW_PASS_ALPHA * mMagSmooth[1] + ALPHA * event.values[1];
                        mMagSmooth[2] = LOW_PASS_ALPHA * mMagSmooth[2] + ALPHA * event.values[2];
                    }

                    float[] R = new float[9];
                    float[] I = new float[9];
                    // getRotationMatrix returns false when it cannot compute a matrix, for example
                    // while the smoothed vectors are still near zero, and compassHeading then
                    // keeps its last value.
                    if (SensorManager.getRotationMatrix(R, I, mAccelSmooth, mMagSmooth)) {
                        float[] orientation = new float[3];
                        SensorManager.getOrientation(R, orientation);

                        // getOrientation gives the azimuth in radians from -π to π; -π/2 becomes
                        // -90 degrees, and the normalization below turns that into 270, while 45
                        // stays 45 because 405 % 360 is 45.
                        compassHeading = (float) Math.toDegrees(orientation[0]);
                        // compassHeading is not standard clockwise compass heading when negative
                        compassHeading = (compassHeading + 360) % 360;
                    }
                }

                // Sent after every event, so a failed matrix repeats the last heading.
                mapConfig.pmpOnCompassUpdate(compassHeading);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // ignore
            }
        };

        // getDefaultSensor returns null on devices that lack the sensor type.
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private void updateCompassOffset() {
        // The offset starts at 10 and adds 30 while the proximity banner is visible outside stage
        // 1; stage 1 adds twice the overview top bar divided by density, stage 2 adds 8 and stage
        // 3 adds 20. For example, stage 2 with the banner shown gives 48.
        int offsetDp = baseCompassOffset;

        if (proximityView != null && proximityView.getVisibility() == View.VISIBLE && bottomHolderView.getBottomHolderStage() != 1) {
            offsetDp += 30;
        }

        switch (bottomHolderView.getBottomHolderStage()) {
            case 0:
                break;
            case 1:
                offsetDp += (int) (SearchOverView.topBarHeight / density * 2.0f);
                break;
            case 2:
                offsetDp += 8;
                break;
            case 3:
                offsetDp += 20;
            default:
                break;
        }

        mapConfig.pmpSetCompassTopOffsetPx(offsetDp);
    }

    public static String getLocalizedString(String key) {
        // Looks up the string resource by name in the application package and returns an empty
        // string when the SDK has no Application; an unknown name yields identifier 0, for which
        // getString throws Resources.NotFoundException.
        if (PMPMapSDK.getApplication() != null) {
            int resourceId = PMPMapSDK.getApplication().getResources().getIdentifier(key, "string", PMPMapSDK.getApplication().getPackageName());
            return PMPMapSDK.getApplication().getString(resourceId);
        }
        return "";
    }

    private void initViews(View rootView) {
        // Relies on searchBar and mapConfig already being assigned by onCreate; the spinner runs
        // until hideLoading hides the loading view.
        progressView = (CircleProgressView) rootView.findViewById(R.id.cp_progress);
        loadingView = (RelativeLayout) rootView.findViewById(R.id.rl_loading);
        progressView.setTextMode(TextMode.VALUE);
        progressView.setShowTextWhileSpinning(false);
        progressView.setBarWidth(20);
        progressView.setRimWidth(20);
        progressView.setContourSize(0);
        progressView.spin();

        // Returning true consumes every touch, so the map below cannot be used while loading is
        // shown.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        showLoading();

        ImageView backImageView = (ImageView) rootView.findViewById(R.id.iv_back);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The config screen is reachable only when the DEBUG_ENABLE argument is true.
        boolean devMode = getArguments().getBoolean("DEBUG_ENABLE", false);

        if (devMode) {
            searchBar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Intent intent = new Intent(getActivity(), PMPConfigActivity.class);
                    startActivityForResult(intent, configRequestCode);
                    return true;
                }
            });
        }

        proximityView = (ProximityView) rootView.findViewById(R.id.pv_banner);
        proximityView.setProximityListener(new ProximityView.ProximityListener() {
            @Override
            public void onDismiss() {
                setProximityVisibility(View.GONE);
            }

            @Override
            public void onAction() {
            }
        });

        bottomHolderView = (BottomHolderView) rootView.findViewById(R.id.v_bottom_view);
        bottomHolderView.setPMPMapConfigReference(mapConfig);
        bottomHolderView.setBottomHolderListener(new BottomHolderView.BottomHolderListener() {
            @Override
            public void onStartNavClicked(Pois poi) {
                // searchPoi replaces pathResults, so the first route read below belongs to this
                // POI.
                searchPoi(poi);

                if (pathResults.size() > 0) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    PathResult result = pathResults.get(0);
                    StringBuffer pathIds = new StringBuffer();
                    // The node ids of the first route are joined with commas between them; nodes
                    // 4, 7 and 9 give "4,7,9".
                    for (int i = 0; i < result.getPathNodes().size(); i++) {
                        pathIds.append(result.getPathNodes().get(i).getCurrentVertex().getNode_id());
                        if (i != result.getPathNodes().size() - 1) {
                            pathIds.append(',');
                        }
                    }
                    params.put("poiId", (int) poi.getId());
                    params.put("pathIds", pathIds.toString());
                    params.put("origin", searchOrigin ? "search" : "map");
                }
            }

            @Override
            public void onStageChanged(int newStage) {
                // The compass offset depends on the bottom holder stage, so every stage change
                // recomputes it.
                updateCompassOffset();
            }

            @Override
            public void onPoiClicked(Pois poi) {
                // The state is synced before it is handed to the launch-detail callback.
                syncMapStateToEngine();
                openLaunchDetail(poi.getExternalId(), mapState);
            }
        });

        searchOverView = (SearchOverView) rootView.findViewById(R.id.sov_overview);
        searchOverView.setViewStatEvent(new ViewStatEvent() {
            @Override
            public void onVisibilityChanged(int visibility) {
                // Keeps overViewModeEnabled equal to whether the overview is visible, which
                // onPoiDeselected and onResume rely on.
                setOverViewModeEnabled(visibility == View.VISIBLE);
            }
        });

        searchOverView.setNavigationListener(new SearchOverView.NavigationListener() {

            @Override
            public void onStart() {
                hideOverView();
            }

            @Override
            public void onClose() {
                if (pathResults != null && pathResults.size() > 0) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    PathResult result = pathResults.get(0);
                    StringBuffer pathIds = new StringBuffer();
                    for (int i = 0; i < result.getPathNodes().size(); i++) {
                        pathIds.append(result.getPathNodes().get(i).getCurrentVertex().getNode_id());
                        if (i != result.getPathNodes().size() - 1) {
                            pathIds.append(',');
                        }
                    }
                    params.put("poiId", (int) selectedPoi.getId());
                    params.put("pathIds", pathIds.toString());
                }

                // Clears the route and the overview and drops the selection; the old POI is then
                // highlighted on the live map when its map is not static (a missing map counts as
                // not static) and it is covered, which mirrors the condition in showPoi, so the
                // overview does not reopen. Otherwise the bottom holder goes back to stage 0.
                mapConfig.pmpClearSearhResult();
                mapConfig.pmpHideOverViewMode();
                hideSearchOverView();

                searchPending = false;

                Pois oldPoi = selectedPoi;
                selectedPoi = null;
                Maps map = PMPUtil.getMapOfPois(getActivity(), oldPoi);
                if ((map == null ? true : !map.getStaticMap()) && oldPoi != null && !oldPoi.getNotCovered()) {
                    showPoi(oldPoi);
                } else {
                    bottomHolderView.setBottomHolderStage(0);
                }
            }

            @Override
            public void onPathChanged(final int pathIndex, final SearchOverView searchOverView) {
                // The engine's current route is taken from the index held by the overview; then
                // the distance and time are refreshed and the overview is re-fitted around the
                // destination.
                mapConfig.pmpSetCurrentPathResult(searchOverView.getCurrentPathIndex());
                updateRouteInfo();
                showOverView(selectedPoi);

                if (pathResults != null && pathResults.size() > 0) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    PathResult result = pathResults.get(0);
                    StringBuffer pathIds = new StringBuffer();
                    for (int i = 0; i < result.getPathNodes().size(); i++) {
                        pathIds.append(result.getPathNodes().get(i).getCurrentVertex().getNode_id());
                        if (i != result.getPathNodes().size() - 1) {
                            pathIds.append(',');
                        }
                    }
                    params.put("poiId", (int) selectedPoi.getId());
                    params.put("pathIds", pathIds.toString());
                }
            }
        });

        poiListView = (ListView) rootView.findViewById(R.id.lv_search);
        poiListAdapter = new PoiListAdapter();
        poiListView.setAdapter(poiListAdapter);
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Old routes are cleared before the list slides away and the chosen POI is
                // highlighted on the map.
                pathResults = null;
                Pois poi = (Pois) adapterView.getAdapter().getItem(i);
                hideSearchList();
                forceSelectPoi((int) poi.getId());
            }
        });
        // Starts hidden; the search button shows it again.
        poiListView.setVisibility(View.GONE);

        navTopView = (NavTopView) rootView.findViewById(R.id.v_nav_top);
        navTopView.setVisibility(View.GONE);
        navTopView.setCloseNavigationListener(new NavTopView.CloseNavigationListener() {
            @Override
            public void onNavigationClosed() {
                if (selectedPoi != null) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("poiId", (int) selectedPoi.getId());
                    // Step 2 is reported as destination_arrival, step 3 as bypass_destination and
                    // any other step as navigating.
                    params.put("state", mapConfig.pmpGetCurrentNavitaionStep() == 2 ? "destination_arrival" : mapConfig.pmpGetCurrentNavitaionStep() == 3 ? "bypass_destination" : "navigating");
                }

                // navActive is cleared before the switch to mode 0, so onModeChanged can hide the
                // navigation bar; the route and the selection are then cleared.
                navActive = false;
                mapConfig.pmpSetMapMode(0);
                mapConfig.pmpClearSearhResult();
                selectedPoi = null;
                bottomHolderView.setBottomHolderStage(0);
            }
        });

        locateMeButton = (Button) rootView.findViewById(R.id.btn_locate_me);
        bottomHolderView.setGoogleMapLocateMeButtonReference(locateMeButton);
        locateMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks that the user asked to follow their position and switches the button to
                // its active drawable.
                locateMeRequested = true;
                followUser = true;
                locateMeButton.setBackgroundResource(R.drawable.btn_location_on);
            }
        });

        LocationServiceHelper.getInstance(getActivity()).setLocationListener(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        });

        modeText = (TextView) rootView.findViewById(R.id.tv_mode);

        offlineRetryButton = (Button) rootView.findViewById(R.id.btn_offline_retry);
        offlineView = (FrameLayout) rootView.findViewById(R.id.fl_offline_view);
        offlineRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting retryCount gives a manual retry the full 40 polls again after the
                // beacons are re-initialized.
                showLoading();

                PMPIndoorLocationManager locationManager = PMPIndoorLocationManager.getSharedPMPManager(getActivity());
                locationManager.initBeacon();

                retryCount = 0;
                loadConfigWithRetry();
            }
        });
    }

    /**
     * The smoothing buffers start at zero, so the filtered values ramp up from zero; the first
     * accelerometer reading of 9.8 gives only 0.294.
     */
    private float[] mAccelSmooth = new float[3];
    private float[] mMagSmooth = new float[3];
    private float[] mRotationMatrix = new float[16];
    private float[] mI = new float[16];
    private float[] mOrientation = new float[3];

    private void updateSearchOverView() {
        // Without an indoor fix the route choice is hidden and the first failing check shows an
        // error: no route nodes gives 3, Bluetooth off gives 5, no network gives 1, location
        // service off gives 2 with a retry that does nothing, and no outdoor location gives 4.
        // With an indoor fix the bottom holder goes to stage 1, and either the first route is
        // shown or error 3 appears when none was found.
        searchOverView.setVisibility(View.VISIBLE);

        Boolean bluetoothEnabled = false;
        Boolean networkConnected = isNetworkConnected();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothEnabled = bluetoothAdapter.isEnabled();
        }

        // This check comes first and also covers a null selection, so the branches below can read
        // selectedPoi.
        if (selectedPoi == null || selectedPoi.getNodeIds().size() == 0) {
            searchOverView.showError(3, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    searchPoi(selectedPoi);
                }
            });
        } else if (indoorLocation == null) {

            searchOverView.setShowRouteSelection(false);
            if (!bluetoothEnabled) {
                searchOverView.showError(5, new ErrorView.RetryListener() {
                    @Override
                    public void onRetry() {
                        searchPoi(selectedPoi);
                    }
                });
            } else if (!networkConnected) {
                searchOverView.showError(1, new ErrorView.RetryListener() {
                    @Override
                    public void onRetry() {
                        searchPoi(selectedPoi);
                    }
                });
            } else {
                if (LocationServiceHelper.isLocationServiceEnabled(getActivity())) {
                    if (outdoorLocation != null) {
                        searchOverView.hideError();
                    } else {
                        searchOverView.showError(4, new ErrorView.RetryListener() {
                            @Override
                            public void onRetry() {
                                searchPoi(selectedPoi);
                            }
                        });
                    }
                } else {
                    searchOverView.showError(2, new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                        }
                    });
                }
            }
        } else {
            bottomHolderView.setIndoorLocationDetected(true);
            bottomHolderView.setBottomHolderStage(1);

            // pathResults must not be null here; it is read after searchPoi has just assigned it.
            if (pathResults.size() != 0) {
                searchOverView.hideError();

                searchOverView.setShowRouteSelection(true);
                searchOverView.setCurrentPathIndex(0);
                updateRouteInfo();
            } else {
                searchOverView.showError(3, new ErrorView.RetryListener() {
                    @Override
                    public void onRetry() {
                        searchPoi(selectedPoi);
                    }
                });
            }
        }
    }

    private void hideSearchOverView() {
        searchOverView.setVisibility(View.GONE);
        bottomHolderView.setBottomHolderStage(0);
    }

    private void updateRouteInfo() {
        // Distance and time come from the engine's last search; selectedPoi and pathResults must
        // both be non-null.
        searchOverView.setTotalNumberOfResult(pathResults.size());
        searchOverView.setRouteDistance("(" + getRemainingDistanceText() + getString(R.string.PMPMAP_METER)
                + ")");
        searchOverView.setTime(getRemainingTimeText() + getString(R.string.PMPMAP_MINS));
        searchOverView.setDestName(PMPUtil.getLocalizedText(selectedPoi.getName()));
    }

    private void updateProximityPosition() {
        // Only a visible banner is moved: modes 0 and 2 place it at 44 dp and any other mode at 95
        // dp, which at density 3 is 132 px or 285 px.
        if (proximityView.getVisibility() == View.VISIBLE) {
            switch (mapConfig.pmpGetMapMode()) {
                case 0:
                case 2:
                    proximityView.setY(44 * density);
                    break;
                default:
                    proximityView.setY(95 * density);
                    break;
            }
        }
    }

    private void hideSearchList() {
        // The list slides up by its own height over 300 ms and becomes GONE when the animation
        // ends; the search button resets translationY before showing it again.
        ObjectAnimator animator = ObjectAnimator.ofFloat(poiListView, "translationY", -poiListView.getHeight());
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                poiListView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    private String getRemainingDistanceText() {
        float distance = mapConfig.pmpGetLastSearchRemainDistanceInMeter();
        // Rounded to whole meters; 123.6 becomes "124".
        return String.format("%.0f", distance);
    }

    private String getRemainingTimeText() {
        float time = mapConfig.pmpGetLastSearchRemainTimeInSec();
        // Seconds are converted to minutes and rounded half up by the formatter; 150 seconds is
        // 2.5 and becomes "3".
        return String.format("%.0f", time / 60);
    }

    /**
     * Cleared by onModeChanged for modes 0 and 2 and when the overview is closed.
     */
    private boolean searchPending = false;

    private void syncMapStateToEngine() {
        // Runs before mapState is given to host callbacks, so it carries the current indoor flag
        // and has passed through the renderer's updateMapState with the current map mode.
        mapState.setIndoor(indoor);
        nativeUpdateMapState();
    }
}
