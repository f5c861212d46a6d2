package com.zenmeria.pmpmap.core;

import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The routing engine on the stand-in venue (stubs/cms-data/map.json, 10 map units a metre). Floor
 * L1 runs along y 300 from node 1 (x 100) by 2, 3, security 4 and immigration 5 to x 900, with 6
 * above 3 (the lift to 11 on L2), 7 below 2, 8 below 4 (the escalator to 14); L2 runs 12, 13, 14,
 * 15 along y 300 and through the casino (age restricted) from 12 to 16.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingEngineTest {

    private RoutingEngine engine;
    private ResponseData data;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        PMPMapSDK.setLangID(1, null, null, null);
        engine = RoutingEngine.getShared();
        engine.initial((CoreEngineListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CoreEngineListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args != null && args.length > 0 ? ":" + args[0] : ""));
                    return null;
                }));
        try (FileReader reader = new FileReader("stubs/cms-data/map.json")) {
            data = new Gson().fromJson(reader, ResponseData.class);
        }
        data.build();
        engine.setResponseData(data);
        engine.setIsDisability(false);
        engine.setIsAgeRestrict(false);
        engine.setMapMode(0);
        events.clear();
    }

    @Test
    public void routeBetweenFloorsTakesTheLift() {
        // POI 101 (node 2, L1) to POI 108 (node 13, L2): 2-3-6, lift to 11, 11-13
        assertTrue(engine.searchPathFromPoiToPoi(101, 108));
        assertTrue(engine.checkResultPathType(21));
        assertEquals(60, engine.getNavigationTotalDistance(), 0.01);
        assertEquals(60 / 1.2 + 60, engine.getNavigationTotalTime(), 0.01);
        RouteStepIndicator[] steps = engine.getRouteStepIndicators();
        assertEquals(4, steps.length);
        assertEquals(21, steps[1].getPathType());
        assertEquals(1, steps[1].getMapId());
        assertEquals(2, steps[1].getNextMapId());
        assertEquals(2, steps[3].getMapId());
        assertEquals("Take the lift to L2", engine.getPathMessage(1).getStepMsg());
        assertEquals("icon_navigation_lift_s", engine.getPathMessage(1).getImgName());
    }

    @Test
    public void disabilityAndAgeRestrictCloseTheirPaths() {
        // POI 106 (node 8) to POI 109 (node 14): the escalator, or the lift around it in a wheelchair
        assertTrue(engine.searchPathFromPoiToPoi(106, 109));
        assertTrue(engine.checkResultPathType(3));
        assertEquals(20, engine.getNavigationTotalDistance(), 0.01);
        engine.setIsDisability(true);
        assertTrue(engine.searchPathFromPoiToPoi(106, 109));
        assertFalse(engine.checkResultPathType(3));
        assertTrue(engine.checkResultPathType(21));
        assertEquals(100, engine.getNavigationTotalDistance(), 0.01);
        // POI 110 lies behind the casino floor only
        assertTrue(engine.searchPathFromPoiToPoi(107, 110));
        assertEquals(1, engine.getPathResults().get(0).getHasAgeRestrictedPath());
        engine.setIsAgeRestrict(true);
        assertFalse(engine.searchPathFromPoiToPoi(107, 110));
    }

    @Test
    public void navigationArrivesAndReroutes() {
        engine.setMapMode(1);
        engine.onLocationUpdate(100, 300, 1);
        // To the gate (POI 104, node 5) the quickest way, round the 300 s security check: 1-2-3-6
        // walking, the lift to 11, 11-13-14, the escalator down to 8, 8-4, immigration 4-5 (160 m)
        assertTrue(engine.searchPathFromLocation(104, true));
        assertEquals("Walk through the entrance hall", engine.getPathMessage(0).getStepMsg());
        engine.onLocationUpdate(200, 305, 1);
        assertEquals(1, engine.getCurrentNavigationStep());
        assertEquals(150, engine.getNavigationDistanceRemaining(), 0.01);
        assertEquals(130 / 1.2 + 60 + 40 + 600, engine.getNavigationTimeRemaining(), 0.01);
        assertTrue(events.contains("onStepStepMessageUpdate:1"));
        engine.onLocationUpdate(750, 300, 1);
        assertTrue(events.contains("onPathTypeChecked:24"));
        assertEquals("Your gate is on the right", engine.getPathMessage(1).getStepMsg());
        engine.onLocationUpdate(880, 300, 1);
        assertEquals(2, engine.getCurrentNavigationStep());
        assertTrue(events.contains("onArrivalDestination"));

        engine.onLocationUpdate(100, 300, 1);
        assertTrue(engine.searchPathFromLocation(104, true));
        engine.onLocationUpdate(300, 450, 1);
        assertTrue(events.contains("onReroute"));
        // The new route starts at the node nearest the fix
        assertEquals(7, engine.getPathResults().get(0).getFromVertex().getNode_id());
    }

    @Test
    public void passingTheDestinationShowsItAsPassedUntilTheUserIsBack() {
        engine.setMapMode(1);
        engine.onLocationUpdate(700, 300, 1);
        assertTrue(engine.searchPathFromLocation(104, true)); // node 4 to the gate at node 5
        engine.onLocationUpdate(880, 300, 1);
        engine.onLocationUpdate(900, 450, 1); // 15 m past it
        assertEquals(3, engine.getCurrentNavigationStep());
        assertEquals(Arrays.asList("onBypassDestination", "onStepStepMessageUpdate:3"), events.subList(events.size() - 2, events.size()));
        engine.onLocationUpdate(900, 310, 1);
        assertEquals(Arrays.asList("onResetBypassDest", "onStepStepMessageUpdate:2"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void atTheLiftDoorTheLiftStepIsCurrentUntilAFixFromTheOtherFloor() {
        engine.setMapMode(1);
        engine.onLocationUpdate(300, 300, 1);
        assertTrue(engine.searchPathFromLocation(108, true)); // node 2 to 13: 2-3-6, the lift to 11, 11-13
        engine.onLocationUpdate(500, 100, 1); // at the lift door, node 6
        assertTrue(events.contains("onPathTypeChecked:21"));
        assertTrue(events.contains("onEntryLiftDetected:500.0"));
        assertEquals("Take the lift to L2", engine.getPathMessage(0).getStepMsg());
        assertEquals(60 + 20 / 1.2, engine.getNavigationTimeRemaining(), 0.01);
        engine.onLocationUpdate(500, 100, 2); // out of the lift, node 11
        assertEquals(20 / 1.2, engine.getNavigationTimeRemaining(), 0.01);
    }

    @Test
    public void routesAndReachGoTheQuickestWay() {
        // Node 8 moved to (700, 450): node 1 to 14 is 90 m but 392.5 s by the security check and the
        // escalator, 100 m and 143.3 s by the lift
        data.getNodesMap().get(8).setY(450);
        engine.setResponseData(data);
        engine.onLocationUpdate(100, 300, 1);
        assertTrue(engine.searchPathFromLocation(109, true));
        assertTrue(engine.checkResultPathType(21));
        assertEquals(100, engine.getNavigationTotalDistance(), 0.01);
        assertEquals(100 / 1.2 + 60, engine.getNavigationTotalTime(), 0.01);
        for (VertexByDuration v : engine.filterVertexByDuration(-999, 150)) {
            if (v.getVertexId() == 14) {
                assertEquals(100, v.getDistance(), 0.01);
                return;
            }
        }
        throw new AssertionError("node 14 not reached within 150 s");
    }

    @Test
    public void filterVertexByWalkingTime() {
        engine.onLocationUpdate(300, 310, 1);
        // From node 2 within 40 s: 1, 3 and 7 at 16.7 s, 6 at 33.3 s; the lift takes 60 s more
        assertEquals(5, engine.filterVertexByDuration(-999, 40).length);
        engine.setIsAgeRestrict(true);
        VertexByDuration[] all = engine.filterVertexByDuration(2, -1);
        assertEquals(14, all.length);
        for (VertexByDuration v : all) {
            assertEquals(v.getVertexId() == 16, v.getDistance() == Float.MAX_VALUE);
        }
    }

    @Test
    public void openingHoursOpenAndClosed() {
        int[] out = new int[1];
        assertEquals("09:00 - 22:00", engine.parseScheduleByPromotionId(1, out));
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        data.getPoisMap().get(101).getBusinessHours().get(0).setContent(String.format("%02d:00-%02d:00", (h + 23) % 24, (h + 1) % 24));
        engine.parseScheduleByPoi(101, out);
        assertEquals(1, out[0]);
        data.getPoisMap().get(101).getBusinessHours().get(0).setContent(String.format("%02d:00-%02d:00", (h + 1) % 24, (h + 2) % 24));
        engine.parseScheduleByPoi(101, out);
        assertEquals(0, out[0]);
    }
}
