/*
 * Tests CocosFragment inside a FragmentActivity, with TestVenue clearing the process-wide
 * singletons before each test. host() adds a fragment and idles the main looper so its lifecycle
 * and anything it posted have run. awaitGLThread then drains work posted to the fragment's GL
 * thread, after which a further idle delivers the controller callbacks that it posted to the main
 * thread. events records, in order, what the listeners heard.
 */
package com.zenmeria.pmpmap;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map view hosted in an activity: its listener, the controller's events on the main thread,
 * and GL commands dropped while no map view is set.
 */
@RunWith(RobolectricTestRunner.class)
public class CocosFragmentTest {

    private FragmentActivity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clearing the singletons gives each test a new controller with no callbacks and floor 0.
        TestVenue.reset();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private CocosFragment host(CocosFragment fragment) {
        // commitNow adds the fragment synchronously; idling then runs whatever the fragment posted
        // to the main looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void listenerHearsFragmentReadyAndMapLoaded() throws Exception {
        // The venue is loaded before the fragment exists, so the map has data to load.
        TestVenue.load(activity);
        final CountDownLatch loaded = new CountDownLatch(1);
        CocosFragment fragment = new CocosFragment();
        fragment.setListener(new CocosFragment.Listener() {
            @Override
            public void onMapLoaded() {
                loaded.countDown();
            }

            @Override
            public void onFragmentReady(CocosFragment f) {
                events.add("ready");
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
        });
        host(fragment);

        // onFragmentReady has fired by the time host returns; onMapLoaded may come later, hence
        // the latch with a 5 s limit.
        assertEquals("[ready]", events.toString());
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        assertTrue(PMPMapController.getInstance().isMapSceneInitated());
    }

    @Test
    public void controllerEventsReachCallbackOnMainThread() throws Exception {
        TestVenue.load(activity);
        PMPMapController controller = PMPMapController.getInstance();
        controller.addCallback(new PMPMapControllerCallback() {
            @Override
            public void onPOISelect(int identifier) {
                events.add("select " + identifier + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onDeselectAllPOI() {
                events.add("deselect");
            }

            @Override
            public void onMapSceneInitated() {
                events.add("scene " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onMapCoordUpdate(Coord coord) {
            }
        });
        CocosFragment fragment = host(new CocosFragment());
        // Only once the controller holds the fragment do its GL commands run; the last test shows
        // them dropped before that.
        controller.setCocosFragment(fragment);
        TestVenue.awaitGLThread(fragment);
        // Idling after the GL thread drains delivers onMapSceneInitated, and "true" shows it ran
        // on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[scene true]", events.toString());

        // The view centre shows the shop; a tap there selects it, one far off selects nothing.
        Coord coord = controller.getMapCoord();
        // Moves the view centre to (1100, 100), where the shop, POI 20, stands at node 3.
        coord.x = 1100;
        coord.y = 100;
        controller.setMapCoord(coord);
        View map = fragment.getMapView();
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        // 400 px right of the centre is expected to hit no POI, so this tap deselects.
        tap(map, map.getWidth() / 2f + 400, map.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[scene true, select 20 true, deselect]", events.toString());
    }

    @Test
    public void glCommandsAreDroppedWhileNoMapViewIsSet() throws Exception {
        PMPMapController controller = PMPMapController.getInstance();
        CocosFragment fragment = host(new CocosFragment());

        // With no fragment set on the controller, the floor change is dropped and the current
        // floor stays 0.
        controller.setCurrnetFloorById(7);
        TestVenue.awaitGLThread(fragment);
        assertEquals(0, controller.getCurrentFloorId());

        // Once the fragment is set, the same call runs on the GL thread and the floor becomes 7.
        controller.setCocosFragment(fragment);
        controller.setCurrnetFloorById(7);
        TestVenue.awaitGLThread(fragment);
        assertEquals(7, controller.getCurrentFloorId());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
