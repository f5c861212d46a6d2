/*
 * Every test runs on the venue data of one local CMS server, started once for the class. The SDK
 * is restarted on the test's application and the venue data is loaded. A PMPMapFragment is then
 * added to a fresh activity and the test waits until its floor list is ready. Locations go
 * straight to CoreEngine, whose work runs on the map's GL thread. locate waits for that thread and
 * runs the main looper, so the answers reach the views.
 */
package com.fensara.mapsdk.app;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.sands.Result;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.external.PMPNotification;
import com.fensara.mapsdk.location.PMPApplication;
import com.fensara.mapsdk.location.PMPBeaconType;
import com.fensara.mapsdk.location.PMPLocation;
import com.zenmeria.cmsserver.CmsServer;
import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.TestVenue;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.RouteStepIndicator;
import com.zenmeria.pmpmap.ui.ProximityView;
import com.zenmeria.pmpmapsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenmeria.pmpmap.TestVenue.runUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen in an activity, on the stand-in CMS server's venue (floors L1 and L2 joined by a
 * lift) with the renderer's stand-in; locations are fed to the engine as positioning would.
 */
@RunWith(RobolectricTestRunner.class)
public class PMPMapFragmentTest {
    /**
     * Static and started only on the first setUp, so all tests share one server and its
     * stubs/cms-data files.
     */
    private static CmsServer cms;
    private Application app;
    private ActivityController<FragmentActivity> host;
    private PMPMapFragment fragment;
    private View view;

    @Before
    public void setUp() throws Exception {
        if (cms == null) {
            cms = CmsServer.start(0, new File("stubs/cms-data"));
        }
        app = RuntimeEnvironment.getApplication();
        // Location and Bluetooth permissions are granted before the SDK starts, so its permission
        // checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // A fixed ANDROID_ID gives the device the same id in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // Set before onApplicationCreate, so the SDK's requests go to the local server.
        PMPMapSDK.SERVER_URL_PREFIX = cms.getUrlPrefix();
        // each test's application is started, so the SDK sees its activities come and go
        TestVenue.clearStatics(PMPMapSDK.class, "application");
        PMPMapSDK.onApplicationCreate(app);
        // the screen's argument pass (an AsyncTask) runs in step with the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen is created only after the data manager reports its venue data ready, waiting
        // with the limit 30.
        runUntil(() -> PMPDataManager.getInstance(app).isDataReady(), 30);

        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new PMPMapFragment();
        // commitNow attaches the fragment synchronously, so getView is usable on the next line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        view = fragment.getView();
        // the data-ready step lists the floors once the map scene is up
        runUntil(() -> ((ListView) view.findViewById(R.id.floor_switch_listview)).getAdapter() != null, 30);
        idle(); // and its delayed step (the POI group of the arguments, the floor)
    }

    /** The engine is the process's: a screen left open would go on taking its callbacks. */
    @After
    public void tearDown() {
        idle();
        // Idles first so delayed steps run while the screen is still attached, then takes the host
        // through pause, stop and destroy in that order.
        host.pause().stop().destroy();
    }

    @Test
    public void floorsAreListedAndAPickSwitchesTheMap() {
        ListView floors = view.findViewById(R.id.floor_switch_listview);
        FloorSelection adapter = (FloorSelection) floors.getAdapter();
        // The venue has two floors. The other floor is whichever of items 0 and 1 is not selected,
        // so the test works from either starting floor.
        assertEquals(2, adapter.getCount());
        Maps other = adapter.getItem(adapter.getItem(0).getId() == adapter.getSelectedMap().getId() ? 1 : 0);

        // Clicks the adapter's own row view for that floor, which goes to the row's click handler
        // rather than to a ListView item click.
        adapter.getView(adapter.getPosition(other), null, floors).performClick();

        assertEquals(other.getId(), adapter.getSelectedMap().getId(), 0);
        // The adapter's selection changes at once, but the controller's floor follows later, hence
        // the wait.
        runUntil(() -> PMPMapController.getInstance().getCurrentFloorId() == (int) other.getId(), 30);
    }

    @Test
    public void aPoiTappedOnTheMapShowsItsNameInTheFooter() {
        // onPOISelect takes the POI's numeric id; the external id P102 is Bean Coffee in the venue
        // data.
        fragment.onPOISelect((int) poi("P102").getId());

        View footer = view.findViewById(R.id.view_footer_poi_selection);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("Bean Coffee", ((TextView) footer.findViewById(R.id.tv_poi_name)).getText().toString());
    }

    @Test
    public void routeOverviewToAPoiOnTheOtherFloorStartsOnTheUsersFloor() {
        // The user is on floor 1 at (300, 320) and P107 is on the other floor. The route therefore
        // needs more than two step indicators, and its overview starts on L1.
        locate(1, 300, 320);
        fragment.setSelectedPOI(poi("P107"));

        view.findViewById(R.id.btn_start_nav).performClick();
        idle();

        assertEquals(2, fragment.getViewMode());
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_footer_route_overview).getVisibility());
        assertTrue(CoreEngine.getInstance().getRouteStepIndicators().length > 2);
        TextView floor = view.findViewById(R.id.route_overview_floor_holder).findViewById(R.id.tv_floor);
        assertEquals("L1", floor.getText().toString());
    }

    @Test
    public void navigationWithFedLocationsReachesArrival() {
        Pois destination = poi("P107");
        navigateTo(destination);
        assertEquals(5, fragment.getViewMode());

        // Feeding each step indicator's own position walks the user along the route in order. The
        // destination's position then ends it, and the footer shows the arrived text.
        for (RouteStepIndicator step : CoreEngine.getInstance().getRouteStepIndicators()) {
            locate(step.getMapId(), step.getX(), step.getY());
        }
        locate((int) destination.getMapId(), destination.getX(), destination.getY());

        TextView duration = view.findViewById(R.id.view_footer_navigating).findViewById(R.id.tv_duration);
        assertEquals(app.getString(R.string.PMPMAP_NAV_ARRIVED), duration.getText().toString());
    }

    @Test
    public void aRouteRedrawnAfterOneOffTheCasinoFloorAsksNoAge() {
        locate(1, 300, 320);
        fragment.setSelectedPOI(poi("P107"));
        view.findViewById(R.id.btn_start_nav).performClick();
        idle();

        View ageSwitch = view.findViewById(R.id.switch_age_restricted_mode);
        ageSwitch.performClick(); // age-restricted routes off: the route is drawn again
        idle();

        // After the redraw the age prompt must stay hidden while the route overview remains open.
        assertEquals(View.GONE, view.findViewById(R.id.age_restricted_view).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_footer_route_overview).getVisibility());
        ageSwitch.performClick(); // and on again, as the other tests route
    }

    @Test
    public void aRouteAcrossTheCasinoFloorShowsTheLuggageHintAndTheARWarningAfterAReroute() {
        // Camera permission is granted before the AR view is opened below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        locate(2, 300, 320); // by P107, P110 lies behind the casino floor
        fragment.setSelectedPOI(poi("P110"));
        view.findViewById(R.id.btn_start_nav).performClick();
        idle();
        view.findViewById(R.id.age_restricted_tutorial).performClick(); // the first overview's tutorial
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.luggage_view).getVisibility());

        view.findViewById(R.id.btn_start_nav).performClick();
        idle();
        view.findViewById(R.id.btn_nav_ar_view).performClick();
        idle();
        View warning = view.findViewById(R.id.camera_black_view);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The warning is hidden by hand, so only onReroute can make it visible again.
        warning.setVisibility(View.GONE);

        fragment.onReroute();

        assertEquals(View.VISIBLE, warning.getVisibility());
    }

    @Test
    public void passingAPromotedShopWhileNavigatingShowsItsPromotion() {
        navigateTo(poi("P107"));

        locate(1, 300, 340); // 18 m from Bean Coffee (P102), which promotion PR1 names

        ProximityView banner = view.findViewById(R.id.pv_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("10% off coffee", ((TextView) banner.findViewById(R.id.tv_msg)).getText().toString());
    }

    @Test
    public void bluetoothOffShowsTheErrorHeader() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);

        // Only the adapter's state is changed. The ACTION_STATE_CHANGED broadcast is what tells
        // the screen, and idle lets its receiver run.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();

        com.zenmeria.pmpmap.ui.ErrorHeaderView header = view.findViewById(R.id.error_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(app.getString(R.string.PMPMAP_ERROR_HEADER_BLT_MSG), header.messageView.getText().toString());
    }

    @Test
    public void aPoiListStillShowsAfterTheGateMessagesSearchAround() {
        locate(1, 300, 320);
        fragment.setSelectedPOI(poi("P104"));
        view.findViewById(R.id.btn_start_nav).performClick(); // a route to the gate
        idle();
        ProximityView banner = view.findViewById(R.id.pv_banner);
        banner.enqueue(app.getString(R.string.PMPMAP_SEARCH_AROUND_GATE));
        banner.performClick(); // the gate message's action opens search-around
        idle();
        // Closes the search-around screen that the gate message opened, returning to the map
        // before the POI list is shown.
        fragment.getChildFragmentManager().popBackStackImmediate();

        // Two POIs are shown as a group. The screen must switch to its POI group footer even
        // though search-around was opened and closed before.
        fragment.showPOIListOnMap(Arrays.asList(poi("P101"), poi("P107")), "", true, true, null);
        idle();

        assertEquals(3, fragment.getViewMode());
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_footer_poi_group).getVisibility());
    }

    @Test
    public void aPushBeaconsMessageShowsInTheBanner() {
        locate(1, 300, 500); // a fix on L1, where push beacon 10012 is
        enterZone(10012);

        ProximityView banner = view.findViewById(R.id.pv_banner);
        runUntil(() -> banner.getVisibility() == View.VISIBLE, 20); // after the 5 s batch window and the push check
        assertEquals("10% off coffee today", ((TextView) banner.findViewById(R.id.tv_msg)).getText().toString());
    }

    @Test
    public void aZonePromotionShowsInTheBanner() {
        enterZone(10013); // PR2's zone
        idle();

        ProximityView banner = view.findViewById(R.id.pv_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("2 for 1", ((TextView) banner.findViewById(R.id.tv_msg)).getText().toString());
    }

    @Test
    public void theBannerQueuesHostNotificationsAndATapReportsOnlyAPushedMessage() {
        List<Result> tapped = new ArrayList<>();
        // tapped collects every Result the SDK reports from a banner tap. The finally block clears
        // the callback, so later tests do not add to this list.
        PMPMapSDK.setSandsOnMessageViewClickedBlock(tapped::add);
        ProximityView banner = view.findViewById(R.id.pv_banner);
        Result pushed = new Result();
        pushed.setMessage("Flight delayed");
        try {
            // Three clicks in turn: on a host notification with nothing pushed, after pushResult,
            // and on a titled host notification. Only the pushed Result may be reported, and only
            // once.
            banner.enqueue(new PMPNotification(null, "Boarding soon"));
            banner.enqueue(new PMPNotification(null, "Gate closing"));
            idle();
            banner.performClick(); // on "Boarding soon", with no message pushed
            banner.pushResult(pushed);
            banner.performClick();
            banner.enqueue(new PMPNotification("Lounge", "Open until 23:00"));
            banner.performClick();
        } finally {
            PMPMapSDK.setSandsOnMessageViewClickedBlock(null);
        }
        assertEquals(Arrays.asList(pushed), tapped);
    }

    /** A push beacon's zone entered, as positioning reports it (with the battery state a device has). */
    private void enterZone(int major) {
        // A sticky broadcast stays delivered, so any later receiver for battery state gets the
        // full-battery status at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        PMPApplication.getPmpApplication().notifyProximityEnterRegionCallback(major, 0, -70, 2, false);
    }

    /** From the user's spot by P101 on L1, the route overview to destination, then navigation. */
    private void navigateTo(Pois destination) {
        locate(1, 300, 320);
        fragment.setSelectedPOI(destination);
        view.findViewById(R.id.btn_start_nav).performClick();
        idle();
        // The first click opened the route overview; this second click on the same button starts
        // navigation.
        view.findViewById(R.id.btn_start_nav).performClick();
        idle();
    }

    private Pois poi(String externalId) {
        for (Pois poi : PMPDataManager.getInstance(app).getResponseData().getPois()) {
            // Matches the CMS external id such as P107, not the numeric id the engine uses.
            if (externalId.equals(poi.getExternalId())) return poi;
        }
        // A missing id fails the test at once instead of handing null to the screen.
        throw new AssertionError("no POI " + externalId);
    }

    private void locate(int mapId, double x, double y) {
        // The map id becomes the location's floor string, so locate(1, ...) reports floor "1".
        CoreEngine.getInstance().didIndoorLocationUpdated(PMPBeaconType.Positioning, new PMPLocation(x, y, 0, String.valueOf(mapId)));
        // the engine takes the fix on the map's GL thread, and its answers come back to the main looper
        try {
            TestVenue.awaitGLThread(CocosFragment.getCocosActivity());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void idle() {
        // Advances the main looper clock by 800 ms and runs everything due by then; longer waits
        // go through runUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }
}
