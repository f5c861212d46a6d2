/*
 * Each test resets the venue, builds a fresh FragmentActivity and adds a new
 * PMPMapFragmentDeprecated to its content view. The main looper and the GL thread are advanced
 * together through idle, so clicks, engine callbacks and delayed steps run in a fixed order.
 * Locations enter through the shared indoor location manager. Assertions read views by id and the
 * shared PMPMapConfig and RoutingEngine state.
 */
package com.fensara.mapsdk.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.location.PMPBeaconType;
import com.fensara.mapsdk.location.PMPLocation;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapConfig;
import com.zenmeria.pmpmap.TestVenue;
import com.zenmeria.pmpmap.core.RoutingEngine;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmap.ui.ErrorView;
import com.zenmeria.pmpmapsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The legacy map screen in an activity on the renderer stand-in and the routing engine: a POI from
 * the search list, its route overview, navigation fed with locations to arrival; and the offline
 * view with its retry.
 */
@RunWith(RobolectricTestRunner.class)
public class PMPMapFragmentDeprecatedTest {

    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private PMPMapFragmentDeprecated fragment;

    @Before
    public void setUp() throws Exception {
        TestVenue.reset();
        // setup takes the activity through create, start and resume, so the fragment is added to a
        // resumed host.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
    }

    private void open() {
        fragment = new PMPMapFragmentDeprecated();
        // Arguments are set, though empty, before the fragment is attached.
        fragment.setArguments(new Bundle());
        // commitNow attaches the fragment synchronously, so getView works as soon as open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle(0);
    }

    /** Lets the main looper run what is due within ms, with the GL thread's work in between. */
    private void idle(long ms) {
        try {
            // Advances in 100 ms slices, waiting for the GL thread before each slice. For example,
            // idle(1000) makes eleven passes: t = 0 advances the clock by 0 ms and t = 100 to 1000
            // add 100 ms each, for 1000 ms in all.
            for (long t = 0; t <= ms; t += 100) {
                TestVenue.awaitGLThread(fragment);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t == 0 ? 0 : 100));
            }
            // A last GL wait and an idle with no clock advance run whatever the final slice's GL
            // work posted back to the main looper.
            TestVenue.awaitGLThread(fragment);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (InterruptedException e) {
            // Interruption becomes a test failure, so callers need no checked exception.
            throw new AssertionError(e);
        }
    }

    private void feedLocation(float x, float y) {
        // Reported as a Positioning location on floor "1"; idle(0) then lets the screen handle it.
        PMPIndoorLocationManager.getSharedPMPManager(activity)
                .didIndoorLocationUpdated(PMPBeaconType.Positioning, new PMPLocation(x, y, 0, "1"));
        idle(0);
    }

    private View find(int id) {
        // Searches only the fragment's view, so views elsewhere in the activity are not found.
        return fragment.getView().findViewById(id);
    }

    @Test
    public void poiFromSearchListIsRoutedAndNavigatedToArrival() {
        // The venue is loaded before the screen opens; one second of idle is then enough for the
        // loading overlay to go.
        TestVenue.load(activity);
        open();
        idle(1000);
        assertEquals(View.GONE, find(R.id.rl_loading).getVisibility());

        find(R.id.iv_search).performClick();
        ListView list = (ListView) find(R.id.lv_search);
        // Picks position 1, with id 20, of the search list; the overview checks below expect this
        // to be the POI named Shop.
        list.performItemClick(null, 1, 20);
        idle(1000);
        feedLocation(100, 100);

        // This button opens the route overview; btn_start then begins navigation, which hides the
        // overview and shows the top navigation bar.
        find(R.id.btn_start_nav).performClick();
        idle(0);
        assertEquals(View.VISIBLE, find(R.id.sov_overview).getVisibility());
        assertEquals("Shop".toUpperCase(), ((TextView) find(R.id.tv_dst_location)).getText().toString());
        assertTrue(((TextView) find(R.id.tv_route_distance)).getText().toString().startsWith("(100"));

        find(R.id.btn_start).performClick();
        idle(1000);
        assertEquals(View.GONE, find(R.id.sov_overview).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.v_nav_top).getVisibility());

        // Moving along x, from 100 to 600 and then to 1100, takes the navigation step from
        // on-the-way to arrived, which turns the nav holder to the arrived colour.
        feedLocation(600, 100);
        assertEquals(PMPMapConfig.NavigationStep_OnTheWay, PMPMapConfig.getSharedConfig().pmpGetCurrentNavitaionStep());
        feedLocation(1100, 100);
        assertEquals(PMPMapConfig.NavigationStep_Arrived, PMPMapConfig.getSharedConfig().pmpGetCurrentNavitaionStep());
        assertEquals(activity.getResources().getColor(R.color.new_nav_arrived_notcoverd_view_color),
                ((ColorDrawable) find(R.id.v_nav_top).findViewById(R.id.rl_nav_holder).getBackground()).getColor());
    }

    @Test
    public void openedAfterTheStartTheScreenKeepsItsFixesWhenTheHostSetsARouteOption() {
        TestVenue.load(activity);
        // The SDK is started before the screen is created, and the route option is set only after
        // the map has loaded. The location fed afterwards must still give the route distance.
        PMPMapSDK.onApplicationCreate(activity.getApplication());
        open();
        idle(1000);
        PMPMapSDK.setIsDisability(false);

        find(R.id.iv_search).performClick();
        ((ListView) find(R.id.lv_search)).performItemClick(null, 1, 20);
        idle(1000);
        feedLocation(100, 100);
        find(R.id.btn_start_nav).performClick();
        idle(0);

        assertTrue(((TextView) find(R.id.tv_route_distance)).getText().toString().startsWith("(100"));
    }

    @Test
    public void bluetoothOffIsShownInTheHeaderAndTheOverview() {
        // Bluetooth is off and GPS on before the venue loads and the screen opens, so the screen's
        // first state check already sees them.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestVenue.load(activity);
        open();
        idle(1000);
        assertEquals(View.VISIBLE, find(R.id.error_header).getVisibility());

        find(R.id.iv_search).performClick();
        ((ListView) find(R.id.lv_search)).performItemClick(null, 1, 20);
        idle(1000);
        find(R.id.btn_start_nav).performClick(); // no indoor fix yet
        idle(0);
        assertEquals(5, ((ErrorView) find(R.id.error_view)).getErrorType());
    }

    @Test
    public void theNetworkReceiverIsDroppedOnPauseAndBackOnResume() {
        TestVenue.load(activity);
        open();
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Counts the CONNECTIVITY_ACTION receivers minus one, taking the screen's own receiver to
        // be among them. pause must remove exactly that one, and resume must add it back.
        int others = shadowOf(activity.getApplication()).getReceiversForIntent(connectivity).size() - 1;
        controller.pause();
        assertEquals(others, shadowOf(activity.getApplication()).getReceiversForIntent(connectivity).size());
        controller.resume();
        assertEquals(others + 1, shadowOf(activity.getApplication()).getReceiversForIntent(connectivity).size());
    }

    @Test
    public void possiblePathIsSearchedFromNodeToNode() {
        TestVenue.load(activity);
        open();
        idle(1000);
        // Searches from node 1 to node 2 with the flag false and takes the first path found.
        PathResult path = PMPMapConfig.getSharedConfig().pmpSearchPossiblePath(1, 2, false).get(0);
        assertEquals(1, path.getFromVertex().getNode_id());
        assertEquals(2, path.getToVertex().getNode_id());
    }

    @Test
    public void settingsAppliedWhileTheScreenIsHiddenReachTheEngineOnceItShows() {
        TestVenue.load(activity);
        open();
        idle(1000);
        // The threshold 7.5 is stored under the settings key before the screen is hidden.
        activity.getSharedPreferences("PREF_PMP_LOCATION_SETTINGS", 0).edit()
                .putFloat(activity.getString(R.string.Preference_DestinationThreshold), 7.5f).commit();

        // applyNewConfig runs once while the screen is hidden and once after it shows. The engine
        // must then hold 7.5 exactly, with a tolerance of 0.
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        PMPMapConfig.getSharedConfig().applyNewConfig();
        activity.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        PMPMapConfig.getSharedConfig().applyNewConfig();
        idle(0);

        assertEquals(7.5f, RoutingEngine.getShared().getDestinationThreshold(), 0f);
    }

    @Test
    public void aFixStillPostedWhenTheScreenClosesIsDropped() {
        TestVenue.load(activity);
        open();
        idle(1000);
        // Posted but not idled, so the location's handling is still queued when the fragment is
        // removed. The final idle runs it against the removed screen, and the test passes if
        // nothing throws.
        PMPIndoorLocationManager.getSharedPMPManager(activity)
                .didIndoorLocationUpdated(PMPBeaconType.Positioning, new PMPLocation(100, 100, 0, "1"));

        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineViewShowsAfterTheRetriesAndItsRetryLoadsTheMap() {
        // With no venue loaded, 20.5 s of idle lets the load attempts run out until the offline
        // view shows.
        open();
        idle(20500);
        assertEquals(View.VISIBLE, find(R.id.fl_offline_view).getVisibility());

        // The venue is loaded only now, so it is the retry button that brings the map up.
        TestVenue.load(activity);
        find(R.id.btn_offline_retry).performClick();
        idle(1000);
        assertEquals(View.GONE, find(R.id.fl_offline_view).getVisibility());
        assertEquals(View.GONE, find(R.id.rl_loading).getVisibility());
    }
}
