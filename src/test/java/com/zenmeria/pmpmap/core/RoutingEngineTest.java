package com.zenmeria.pmpmap.core;

import com.fensara.mapsdk.cms.model.Name;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The routing engine on a two-floor venue: 10 map units a metre; floor 1 nodes 1 (0,0),
 * 3 (500,0) escalator foot, 2 (1000,0) lift; floor 2 nodes 4 (1000,0) lift, 5 (600,0) escalator
 * head, 6 (0,0) the shop; node 7 stands alone. Walkways 1.2 m/s, the escalator (not for
 * wheelchairs) 0.5 m/s, the lift 30 s a ride.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingEngineTest {

    private static final String VENUE = "{\"map_scale\":10,"
            + "\"maps\":[{\"id\":1,\"name\":\"L1\"},{\"id\":2,\"name\":\"L2\"}],"
            + "\"path_types\":[{\"id\":1,\"speed\":1.2,\"disability\":true},{\"id\":2,\"speed\":0.5},"
            + "{\"id\":3,\"duration\":30,\"disability\":true,\"lift\":true}],"
            + "\"nodes\":[{\"id\":1,\"map_id\":1,\"x\":0,\"y\":0},{\"id\":2,\"map_id\":1,\"x\":1000,\"y\":0},"
            + "{\"id\":3,\"map_id\":1,\"x\":500,\"y\":0},{\"id\":4,\"map_id\":2,\"x\":1000,\"y\":0},"
            + "{\"id\":5,\"map_id\":2,\"x\":600,\"y\":0},{\"id\":6,\"map_id\":2,\"x\":0,\"y\":0},"
            + "{\"id\":7,\"map_id\":2,\"x\":0,\"y\":900}],"
            + "\"paths\":[{\"start_node_id\":1,\"end_node_id\":3,\"path_type_id\":1},{\"start_node_id\":3,\"end_node_id\":2,\"path_type_id\":1},"
            + "{\"start_node_id\":3,\"end_node_id\":5,\"path_type_id\":2},{\"start_node_id\":2,\"end_node_id\":4,\"path_type_id\":3},"
            + "{\"start_node_id\":4,\"end_node_id\":5,\"path_type_id\":1},{\"start_node_id\":5,\"end_node_id\":6,\"path_type_id\":1}],"
            + "\"step_messages\":[{\"path_type_id\":3,\"icon\":\"icon_lift\",\"message\":[{\"content\":\"Take the lift\",\"language_id\":1}]}],"
            + "\"last_step_message\":[{\"poi_id\":20,\"message\":[{\"content\":\"You are there\",\"language_id\":1}]}],"
            + "\"pois\":[{\"id\":10,\"map_id\":1,\"node_ids\":[1]},"
            + "{\"id\":20,\"map_id\":2,\"node_ids\":[6],\"business_hours\":[{\"content\":\"\",\"language_id\":1}]}]}";

    private RoutingEngine engine;
    private ResponseData data;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        engine = RoutingEngine.getShared();
        engine.initial((CoreEngineListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CoreEngineListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args != null && args.length > 0 ? ":" + args[0] : ""));
                    return null;
                }));
        data = new Gson().fromJson(VENUE, ResponseData.class);
        data.build();
        engine.setResponseData(data);
        engine.setIsDisability(false);
        engine.setIsAgeRestrict(false);
        engine.setMapMode(0);
        events.clear();
    }

    @Test
    public void routeBetweenFloorsTakesTheLift() {
        engine.setIsDisability(true);
        assertTrue(engine.searchPathFromPoiToPoi(10, 20));
        assertTrue(engine.checkResultPathType(3));
        assertFalse(engine.checkResultPathType(2));
        // 50 m + 50 m to the lift, 0 m up, 100 m to the shop
        assertEquals(200, engine.getNavigationTotalDistance(), 0.01);
        assertEquals(200 / 1.2 + 30, engine.getNavigationTotalTime(), 0.01);
        RouteStepIndicator[] steps = engine.getRouteStepIndicators();
        assertEquals(4, steps.length);
        assertEquals(3, steps[1].getPathType());
        assertEquals(1, steps[1].getMapId());
        assertEquals(2, steps[1].getNextMapId());
        assertEquals("Take the lift", engine.getPathMessage(1).getStepMsg());
        assertEquals("L2", engine.getPathMessage(1).getPoiMsg());
        assertEquals("You are there", engine.getPathMessage(3).getStepMsg());
    }

    @Test
    public void disabilityOffTakesTheShorterEscalator() {
        assertTrue(engine.searchPathFromPoiToPoi(10, 20));
        assertTrue(engine.checkResultPathType(2));
        assertFalse(engine.checkResultPathType(3));
        assertEquals(120, engine.getNavigationTotalDistance(), 0.01);
        // With no route at all the search fails
        assertFalse(engine.searchPathFromPoiToPoi(10, 99));
    }

    @Test
    public void navigationArrivesAndReroutes() {
        engine.setMapMode(1);
        engine.onLocationUpdate(0, 0, 1);
        assertTrue(engine.searchPathFromLocation(20, true));
        engine.onLocationUpdate(250, 10, 1);
        assertEquals(1, engine.getCurrentNavigationStep());
        assertEquals(95, engine.getNavigationDistanceRemaining(), 0.01);
        assertTrue(events.contains("onStepStepMessageUpdate:1"));
        engine.onLocationUpdate(600, 0, 2);
        // On the last walk the next message is the arrival's
        assertEquals("You are there", engine.getPathMessage(1).getStepMsg());
        engine.onLocationUpdate(30, 0, 2);
        assertEquals(2, engine.getCurrentNavigationStep());
        assertTrue(events.contains("onArrivalDestination"));
        engine.onLocationUpdate(300, 0, 2);
        assertEquals(3, engine.getCurrentNavigationStep());
        assertTrue(events.contains("onBypassDestination"));

        events.clear();
        engine.onLocationUpdate(0, 0, 1);
        assertTrue(engine.searchPathFromLocation(20, true));
        engine.onLocationUpdate(500, 500, 1);
        assertTrue(events.contains("onReroute"));
        // The new route starts at the node nearest the fix (the escalator foot)
        assertEquals(3, engine.getPathResults().get(0).getFromVertex().getNode_id());
    }

    @Test
    public void filterVertexByWalkingTime() {
        VertexByDuration[] within = engine.filterVertexByDuration(1, 60);
        // Node 1 itself and node 3 (41.7 s); the escalator head needs 61.7 s
        assertEquals(2, within.length);
        VertexByDuration[] all = engine.filterVertexByDuration(1, -1);
        assertEquals(7, all.length);
        for (VertexByDuration v : all) {
            assertEquals(v.getVertexId() == 7, v.getDistance() == Float.MAX_VALUE);
        }
    }

    @Test
    public void openingHoursOpenAndClosed() {
        Name hours = data.getPois().get(1).getBusinessHours().get(0);
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        int[] out = new int[1];
        hours.setContent(String.format("Daily %02d:00 - %02d:00", (h + 23) % 24, (h + 1) % 24));
        assertEquals(String.format("%02d:00 - %02d:00", (h + 23) % 24, (h + 1) % 24), engine.parseScheduleByPoi(20, out));
        assertEquals(1, out[0]);
        hours.setContent(String.format("%02d:00 - %02d:00", (h + 1) % 24, (h + 2) % 24));
        engine.parseScheduleByPoi(20, out);
        assertEquals(0, out[0]);
    }
}
