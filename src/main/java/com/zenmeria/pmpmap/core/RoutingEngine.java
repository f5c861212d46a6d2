package com.zenmeria.pmpmap.core;

import com.zenmeria.pmpmap.PMPMapConfig;
import com.zenmeria.pmpmap.datamodel.Edge;
import com.zenmeria.pmpmap.datamodel.PathMessage;
import com.zenmeria.pmpmap.datamodel.PathNode;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmap.datamodel.SPLocation;
import com.zenmeria.pmpmap.datamodel.Vertex;
import com.fensara.mapsdk.cms.model.Areas;
import com.fensara.mapsdk.cms.model.CustomStepMessages;
import com.fensara.mapsdk.cms.model.LastStepMessage;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Name;
import com.fensara.mapsdk.cms.model.Nodes;
import com.fensara.mapsdk.cms.model.PathTypes;
import com.fensara.mapsdk.cms.model.Paths;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.Promotions;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.StepMessages;
import com.fensara.mapsdk.utils.PMPUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The routing and navigation engine behind CoreEngine's (and PMPMapConfig's) native methods: the
 * venue graph built from the CMS map data, quickest routes, step messages, progress along the
 * route, walking-time queries, areas, opening hours and the navigation settings. Distances are in
 * metres (map units divided by map_scale), times in seconds.
 */
public class RoutingEngine {

    public static final int STEP_NONE = 0;
    public static final int STEP_ON_THE_WAY = 1;
    public static final int STEP_ARRIVED = 2;
    public static final int STEP_BYPASSED = 3;
    /** Origin id that means "from the current location" in filterVertexByDuration. */
    public static final int ORIGIN_CURRENT_LOCATION = -999;

    private static final Pattern HOURS = Pattern.compile("(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})");

    private static RoutingEngine shared;

    private final List<CoreEngineListener> listeners = new ArrayList<>();
    /** Hands each event on to every listener (CoreEngine, and PMPMapConfig's legacy callbacks). */
    private final CoreEngineListener listener = (CoreEngineListener) Proxy.newProxyInstance(
            CoreEngineListener.class.getClassLoader(), new Class<?>[]{CoreEngineListener.class},
            (proxy, method, args) -> {
                for (CoreEngineListener l : new ArrayList<>(listeners)) {
                    try {
                        method.invoke(l, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
                return null;
            });

    // Settings
    private int mapMode = 0;
    private float destinationThreshold = 5;
    private float bypassDestinationThreshold = 10;
    private float rerouteThreshold = 10;
    private float pathForeSeeingDistance = 0;
    private int sharedLocationType;
    private int sharedLocationX;
    private int sharedLocationY;
    private boolean debug;
    private boolean compassEnable;
    private float compassHeading;
    private boolean disability;
    private boolean ageRestrict;
    private boolean recenterModeEnable;
    private int blueDotMode;
    private int directionPredictionMode;
    private boolean insideRegion;

    // Venue graph
    private ResponseData data;
    private double mapScale = 1;
    private final Map<Integer, Vertex> vertices = new HashMap<>();
    private final Map<Integer, List<Edge>> edges = new HashMap<>();
    private final Map<Integer, PathTypes> pathTypes = new HashMap<>();

    // Current location; mapId 0 means none
    private float locationX;
    private float locationY;
    private int locationMapId;

    // Current route
    private Pois destination;
    private boolean avoidPaths;
    private PathResult pathResult;
    private List<Edge> routeEdges = new ArrayList<>();
    private float[] distanceAt = {0};
    private float[] timeAt = {0};
    private int[] stepStart = new int[0];
    private RouteStepIndicator[] indicators = new RouteStepIndicator[0];
    private List<PathMessage> messages = new ArrayList<>();

    // Navigation progress: the distance along the route and the route edge the user is on
    private int navigationStep = STEP_NONE;
    private float progress;
    private int segment;
    private int currentStepIndex = -1;
    /** Shops and promotions reported on this route, as "shop/promotion". */
    private Set<String> shopPromotions = new HashSet<>();

    public static synchronized RoutingEngine getShared() {
        if (shared == null) {
            shared = new RoutingEngine();
        }
        return shared;
    }

    /**
     * Adds a listener for the engine's events and reports initialisation to it at once if the
     * map data is already loaded.
     */
    public synchronized void initial(CoreEngineListener l) {
        for (CoreEngineListener known : listeners) {
            if (known == l) {
                return;
            }
        }
        listeners.add(l);
        if (data != null) {
            l.onEngineInitialDone();
        }
    }

    /**
     * Loads the parsed map data: builds the graph from nodes, paths and path types, drops any
     * route, and reports initialisation to the listeners.
     */
    public synchronized void setResponseData(ResponseData responseData) {
        data = responseData;
        vertices.clear();
        edges.clear();
        pathTypes.clear();
        mapScale = data.getMapScale() > 0 ? data.getMapScale() : 1;
        if (data.getPathTypes() != null) {
            for (PathTypes type : data.getPathTypes()) {
                pathTypes.put((int) type.getId(), type);
            }
        }
        if (data.getNodes() != null) {
            for (Nodes node : data.getNodes()) {
                vertices.put((int) node.getId(), new Vertex((int) node.getId(), (int) node.getMapId(), (float) node.getX(), (float) node.getY()));
            }
        }
        if (data.getPaths() != null) {
            for (Paths path : data.getPaths()) {
                Vertex a = vertices.get((int) path.getStartNodeId());
                Vertex b = vertices.get((int) path.getEndNodeId());
                if (a != null && b != null) {
                    addEdge(a, b, (int) path.getPathTypeId());
                    addEdge(b, a, (int) path.getPathTypeId());
                }
            }
        }
        clearRoute();
        listener.onEngineInitialDone();
    }

    private void addEdge(Vertex from, Vertex to, int type) {
        PathTypes pathType = pathTypes.get(type);
        List<Edge> list = edges.get(from.getNode_id());
        if (list == null) {
            list = new ArrayList<>();
            edges.put(from.getNode_id(), list);
        }
        list.add(new Edge(from, to, metres(from.getX(), from.getY(), to.getX(), to.getY()), type,
                pathType != null && !pathType.getDisability(), pathType != null && pathType.getAgeRestricted()));
    }

    public synchronized boolean isInitialized() {
        return data != null;
    }

    // ---- Route search ----

    public synchronized boolean searchPathFromPoiToPoi(int startPoiId, int endPoiId) {
        Pois from = poi(startPoiId);
        return from != null && search(from.getNodeIds(), poi(endPoiId), true);
    }

    /**
     * Searches from the vertex nearest to the current location. avoidPaths leaves out the paths
     * that the disability and age-restrict settings close.
     */
    public synchronized boolean searchPathFromLocation(int poiId, boolean avoidPaths) {
        return searchFromLocation(poi(poiId), avoidPaths);
    }

    private boolean searchFromLocation(Pois to, boolean avoidPaths) {
        Vertex start = nearestVertex(locationX, locationY, locationMapId);
        return start != null && search(Collections.singletonList(start.getNode_id()), to, avoidPaths);
    }

    /** Searches from one node to another: the destination is the end node alone, no POI. */
    public synchronized boolean searchPathFromNodeToNode(int startNodeId, int endNodeId, boolean avoidPaths) {
        Pois to = new Pois();
        to.setNodeIds(new ArrayList<>(Collections.singletonList(endNodeId)));
        return search(Collections.singletonList(startNodeId), to, avoidPaths);
    }

    private boolean search(Collection<Integer> sources, Pois to, boolean avoid) {
        clearRoute();
        if (sources == null || to == null || to.getNodeIds() == null) {
            return false;
        }
        Map<Integer, Float> quickest = new HashMap<>();
        Map<Integer, Edge> via = new HashMap<>();
        dijkstra(sources, avoid, quickest, via);
        Integer end = null;
        for (int id : to.getNodeIds()) {
            if (quickest.containsKey(id) && (end == null || quickest.get(id) < quickest.get(end))) {
                end = id;
            }
        }
        if (end == null) {
            return false;
        }
        for (Edge e = via.get(end); e != null; e = via.get(e.getFrom().getNode_id())) {
            routeEdges.add(0, e);
        }
        destination = to;
        avoidPaths = avoid;
        buildRoute(vertices.get(end));
        navigationStep = STEP_ON_THE_WAY;
        return true;
    }

    /** Quickest travel times from the sources (seconds), with the edge each vertex is reached by. */
    private void dijkstra(Collection<Integer> sources, boolean avoid, Map<Integer, Float> quickest, Map<Integer, Edge> via) {
        PriorityQueue<float[]> queue = new PriorityQueue<>(16, (a, b) -> Float.compare(a[1], b[1]));
        for (int id : sources) {
            if (vertices.containsKey(id)) {
                quickest.put(id, 0f);
                queue.add(new float[]{id, 0});
            }
        }
        while (!queue.isEmpty()) {
            float[] top = queue.poll();
            int id = (int) top[0];
            if (top[1] > quickest.get(id) || !edges.containsKey(id)) {
                continue;
            }
            for (Edge e : edges.get(id)) {
                if (avoid && ((disability && e.isDisabilityExcluded()) || (ageRestrict && e.isAgeRestricted()))) {
                    continue;
                }
                int next = e.getTo().getNode_id();
                float d = top[1] + seconds(e);
                if (!quickest.containsKey(next) || d < quickest.get(next)) {
                    quickest.put(next, d);
                    via.put(next, e);
                    queue.add(new float[]{next, d});
                }
            }
        }
    }

    /** Fills the path result, cumulative distances and times, step indicators and messages. */
    private void buildRoute(Vertex end) {
        int n = routeEdges.size();
        distanceAt = new float[n + 1];
        timeAt = new float[n + 1];
        ArrayList<PathNode> nodes = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        int ageRestricted = 0;
        for (int i = 0; i < n; i++) {
            Edge e = routeEdges.get(i);
            distanceAt[i + 1] = distanceAt[i] + e.getDistance();
            timeAt[i + 1] = timeAt[i] + seconds(e);
            nodes.add(new PathNode(e.getFrom(), e.getPathType()));
            if (e.isAgeRestricted()) {
                ageRestricted = 1;
            }
            // A step starts at the first edge and wherever the path type or the floor changes
            if (i == 0 || e.getPathType() != routeEdges.get(i - 1).getPathType()
                    || e.getFrom().getMapId() != routeEdges.get(i - 1).getFrom().getMapId()) {
                starts.add(i);
            }
        }
        nodes.add(new PathNode(end, 0));
        Vertex start = n > 0 ? routeEdges.get(0).getFrom() : end;
        pathResult = new PathResult(start, end, nodes, distanceAt[n], ageRestricted);

        stepStart = new int[starts.size() + 1];
        indicators = new RouteStepIndicator[starts.size() + 1];
        for (int s = 0; s <= starts.size(); s++) {
            stepStart[s] = s < starts.size() ? starts.get(s) : n;
            int last = s + 1 < starts.size() ? starts.get(s + 1) : n;
            Vertex v = nodes.get(stepStart[s]).getCurrentVertex();
            Vertex stepEnd = nodes.get(last).getCurrentVertex();
            indicators[s] = new RouteStepIndicator(v.getX(), v.getY(), v.getMapId(),
                    s < starts.size() ? stepEnd.getMapId() : v.getMapId(),
                    s < starts.size() ? routeEdges.get(stepStart[s]).getPathType() : 0);
            messages.add(stepMessage(s < starts.size() ? stepStart[s] : -1, stepStart[s], last, stepEnd));
        }
    }

    /**
     * The message of the step over route edges [first, last): a custom message for its first path,
     * else the path type's step message with %s filled by poiMsg; the arrival step (edge -1) says
     * last_step_message for the destination POI. poiMsg names the floor a step that changes floor
     * goes to, else the destination.
     */
    private PathMessage stepMessage(int edge, int first, int last, Vertex stepEnd) {
        PathMessage message = new PathMessage();
        String poiName = PMPUtil.getLocalizedText(destination.getName());
        message.setPoiMsg(poiName);
        message.setStepMsg("");
        message.setTotalDistance((int) (distanceAt[last] - distanceAt[first]));
        message.setTotalDuration((int) (timeAt[last] - timeAt[first]));
        if (edge < 0) {
            if (data.getLastStepMessages() != null) {
                for (LastStepMessage m : data.getLastStepMessages()) {
                    if ((int) m.getPoiId() == (int) destination.getId()) {
                        message.setStepMsg(PMPUtil.getLocalizedText(m.getMessage()));
                    }
                }
            }
            return message;
        }
        Edge e = routeEdges.get(edge);
        if (stepEnd.getMapId() != e.getFrom().getMapId()) {
            message.setPoiMsg(mapName(stepEnd.getMapId()));
        }
        if (data.getStepMessages() != null) {
            for (StepMessages m : data.getStepMessages()) {
                if ((int) m.getPathTypeId() == e.getPathType()) {
                    message.setStepMsg(PMPUtil.getLocalizedText(m.getMessage()).replace("%s", message.getPoiMsg()));
                    message.setImgName(m.getIcon());
                }
            }
        }
        if (data.getCustomStepMessages() != null) {
            for (CustomStepMessages m : data.getCustomStepMessages()) {
                if ((int) m.getStartNodeId() == e.getFrom().getNode_id() && (int) m.getEndNodeId() == e.getTo().getNode_id()) {
                    message.setStepMsg(PMPUtil.getLocalizedText(m.getMessage()));
                }
            }
        }
        return message;
    }

    /** Walking time of an edge: its length at the path type's speed plus the type's fixed time. */
    private float seconds(Edge e) {
        PathTypes type = pathTypes.get(e.getPathType());
        if (type == null) {
            return 0;
        }
        return (float) ((type.getSpeed() > 0 ? e.getDistance() / type.getSpeed() : 0) + type.getDuration());
    }

    public synchronized void clearSearchResult() {
        clearRoute();
        listener.onClearSearchResult();
    }

    private void clearRoute() {
        destination = null;
        pathResult = null;
        routeEdges = new ArrayList<>();
        distanceAt = new float[]{0};
        timeAt = new float[]{0};
        stepStart = new int[0];
        indicators = new RouteStepIndicator[0];
        messages = new ArrayList<>();
        navigationStep = STEP_NONE;
        progress = 0;
        segment = 0;
        currentStepIndex = -1;
        shopPromotions = new HashSet<>();
    }

    /** The found route as a one-element list, or an empty list when there is none. */
    public synchronized ArrayList<PathResult> getPathResults() {
        ArrayList<PathResult> list = new ArrayList<>();
        if (pathResult != null) {
            list.add(pathResult);
        }
        return list;
    }

    public synchronized boolean checkResultPathType(int type) {
        return pathResult != null && pathResult.isIntersectPathType(type);
    }

    public synchronized RouteStepIndicator[] getRouteStepIndicators() {
        return indicators;
    }

    /**
     * The message of the route step index steps on from the user's current step (from the first
     * step before navigation moves on); the last step is the arrival. Null past the end.
     */
    public synchronized PathMessage getPathMessage(int index) {
        index += Math.max(currentStepIndex, 0);
        return index >= 0 && index < messages.size() ? messages.get(index) : null;
    }

    public synchronized float getNavigationTotalDistance() {
        return distanceAt[distanceAt.length - 1];
    }

    public synchronized float getNavigationTotalTime() {
        return timeAt[timeAt.length - 1];
    }

    public synchronized float getNavigationDistanceRemaining() {
        return navigationStep == STEP_ON_THE_WAY ? getNavigationTotalDistance() - progress : 0;
    }

    public synchronized float getNavigationTimeRemaining() {
        if (navigationStep != STEP_ON_THE_WAY || distanceAt.length < 2) {
            return 0;
        }
        int i = segment;
        float length = distanceAt[i + 1] - distanceAt[i];
        float t = timeAt[i] + (length > 0 ? (progress - distanceAt[i]) / length * (timeAt[i + 1] - timeAt[i]) : 0);
        return getNavigationTotalTime() - t;
    }

    public synchronized int getCurrentNavigationStep() {
        return navigationStep;
    }

    // ---- Navigation progress ----

    /**
     * A position fix (mapId 0: none, as on leaving the region). While navigating (map mode 1) it
     * moves the user along the route: off the route by more than the reroute threshold searches
     * again from here; within the destination threshold of the destination is arrival; going
     * beyond the bypass threshold after arriving is a bypass, coming back resets it. Arrival, bypass
     * and its reset each send the last step's message under the new step.
     */
    public synchronized void onLocationUpdate(float x, float y, int mapId) {
        locationX = x;
        locationY = y;
        locationMapId = mapId;
        if (mapMode != PMPMapConfig.PMPMapModeNavigating || pathResult == null || mapId == 0) {
            return;
        }
        Vertex end = pathResult.getToVertex();
        float toDestination = end.getMapId() == mapId ? metres(x, y, end.getX(), end.getY()) : Float.MAX_VALUE;
        if (navigationStep == STEP_ON_THE_WAY) {
            float[] onRoute = project(x, y, mapId);
            if (onRoute == null || onRoute[1] > rerouteThreshold) {
                if (searchFromLocation(destination, avoidPaths)) {
                    listener.onReroute();
                }
                return;
            }
            progress = onRoute[0];
            // At the end of an edge the user is on the next one: at the foot of a lift or stairs,
            // the floor change, until a fix comes from the other floor
            segment = onRoute[4] == 1 && onRoute[5] + 1 < routeEdges.size() ? (int) onRoute[5] + 1 : (int) onRoute[5];
            reportShopPromotions(x, y, mapId);
            if (toDestination <= destinationThreshold) {
                navigationStep = STEP_ARRIVED;
                listener.onArrivalDestination();
                sendLastStepMessage();
                return;
            }
            int step = stepOf(segment);
            if (step != currentStepIndex) {
                currentStepIndex = step;
                PathMessage m = messages.get(step);
                int type = indicators[step].getPathType();
                listener.onPathTypeChecked(type, m.getStepMsg(), m.getImgName());
                PathTypes pathType = pathTypes.get(type);
                if (pathType != null && pathType.getLift()) {
                    listener.onEntryLiftDetected(x, y);
                }
            }
            // The message shown is the next step's once its start on this floor is within the
            // foreseeing distance
            int next = currentStepIndex + 1;
            PathMessage m = messages.get(next < stepStart.length - 1 && indicators[next].getMapId() == mapId
                    && distanceAt[stepStart[next]] <= progress + pathForeSeeingDistance ? next : currentStepIndex);
            listener.onStepStepMessageUpdate(navigationStep, m.getStepMsg(), m.getPoiMsg(), m.getImgName(),
                    getNavigationTimeRemaining(), getNavigationDistanceRemaining());
        } else if (navigationStep == STEP_ARRIVED && toDestination > bypassDestinationThreshold) {
            navigationStep = STEP_BYPASSED;
            listener.onBypassDestination();
            sendLastStepMessage();
        } else if (navigationStep == STEP_BYPASSED && toDestination <= destinationThreshold) {
            navigationStep = STEP_ARRIVED;
            listener.onResetBypassDest();
            sendLastStepMessage();
        }
    }

    /** The arrival step's message, under the step the user is at now (arrived or bypassed). */
    private void sendLastStepMessage() {
        PathMessage last = messages.get(messages.size() - 1);
        listener.onStepStepMessageUpdate(navigationStep, last.getStepMsg(), last.getPoiMsg(), last.getImgName(), 0, 0);
    }

    /**
     * While navigating, reports each shop that a promotion names (reference_type "poi") once the
     * user is within the foreseeing distance of it, each shop and promotion once a route.
     */
    private void reportShopPromotions(float x, float y, int mapId) {
        if (data.getPromotions() == null) {
            return;
        }
        for (Promotions promotion : data.getPromotions()) {
            if (!"poi".equals(promotion.getReferenceType())) {
                continue;
            }
            for (int shopId : promotion.getReferenceIds()) {
                Pois shop = poi(shopId);
                if (shop != null && (int) shop.getMapId() == mapId
                        && metres(x, y, (float) shop.getX(), (float) shop.getY()) <= pathForeSeeingDistance
                        && shopPromotions.add(shopId + "/" + (int) promotion.getId())) {
                    listener.onShopNearByPromoMessage(shopId, (int) promotion.getId());
                }
            }
        }
    }

    /** The step whose route edges hold the given one. */
    private int stepOf(int edge) {
        int step = 0;
        while (step + 1 < stepStart.length - 1 && stepStart[step + 1] <= edge) {
            step++;
        }
        return step;
    }

    /**
     * The nearest point of the route on the given map: {distance along the route, distance off
     * it, x, y, how far along its edge (0 to 1), the edge}, or null when the route has no edge
     * there.
     */
    private float[] project(float x, float y, int mapId) {
        float[] best = null;
        for (int i = 0; i < routeEdges.size(); i++) {
            Vertex a = routeEdges.get(i).getFrom();
            Vertex b = routeEdges.get(i).getTo();
            if (a.getMapId() != mapId || b.getMapId() != mapId) {
                continue;
            }
            float dx = b.getX() - a.getX();
            float dy = b.getY() - a.getY();
            float len2 = dx * dx + dy * dy;
            float t = len2 > 0 ? Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / len2)) : 0;
            float px = a.getX() + t * dx;
            float py = a.getY() + t * dy;
            float off = metres(x, y, px, py);
            if (best == null || off < best[1]) {
                best = new float[]{distanceAt[i] + t * (distanceAt[i + 1] - distanceAt[i]), off, px, py, t, i};
            }
        }
        return best;
    }

    /**
     * The blue dot for a point on a map: on the route while navigating within the reroute
     * threshold, else the point itself.
     */
    public synchronized SPLocation getBlueDotLocation(int mapId, float x, float y) {
        float[] onRoute = mapMode == PMPMapConfig.PMPMapModeNavigating && pathResult != null ? project(x, y, mapId) : null;
        if (onRoute != null && onRoute[1] <= rerouteThreshold) {
            return new SPLocation(onRoute[2], onRoute[3], mapId);
        }
        return new SPLocation(x, y, mapId);
    }

    // ---- Queries ----

    /**
     * Every vertex reachable from the origin node (ORIGIN_CURRENT_LOCATION: the vertex nearest to
     * the current location) within time seconds (-1: no limit), with its walking time and distance
     * along the quickest route. With no limit, unreachable vertices are listed too, with time and
     * distance Float.MAX_VALUE.
     */
    public synchronized VertexByDuration[] filterVertexByDuration(int origin, float time) {
        Map<Integer, Float> quickest = new HashMap<>();
        Map<Integer, Edge> via = new HashMap<>();
        if (origin == ORIGIN_CURRENT_LOCATION) {
            Vertex start = nearestVertex(locationX, locationY, locationMapId);
            origin = start != null ? start.getNode_id() : Integer.MIN_VALUE;
        }
        dijkstra(Collections.singletonList(origin), true, quickest, via);
        List<VertexByDuration> result = new ArrayList<>();
        for (int id : vertices.keySet()) {
            if (!quickest.containsKey(id)) {
                if (time < 0) {
                    result.add(VertexByDuration.create(id, Float.MAX_VALUE, Float.MAX_VALUE));
                }
                continue;
            }
            if (time < 0 || quickest.get(id) <= time) {
                result.add(VertexByDuration.create(id, quickest.get(id), metresTo(id, via)));
            }
        }
        return result.toArray(new VertexByDuration[0]);
    }

    /** {distance in metres, time in seconds} of the quickest route between two nodes, or null. */
    public synchronized float[] calculateDistanceFromNodeToNode(int startNodeId, int endNodeId) {
        Map<Integer, Float> quickest = new HashMap<>();
        Map<Integer, Edge> via = new HashMap<>();
        dijkstra(Collections.singletonList(startNodeId), true, quickest, via);
        if (!quickest.containsKey(endNodeId)) {
            return null;
        }
        return new float[]{metresTo(endNodeId, via), quickest.get(endNodeId)};
    }

    /** Length of the route to a vertex along the edges that Dijkstra reached it by. */
    private float metresTo(int id, Map<Integer, Edge> via) {
        float metres = 0;
        for (Edge e = via.get(id); e != null; e = via.get(e.getFrom().getNode_id())) {
            metres += e.getDistance();
        }
        return metres;
    }

    /**
     * The id of the area on the current map whose outline holds the point, or 0.
     */
    public synchronized int getAreaIdByCoordinate(float x, float y) {
        Areas area = areaAt(x, y);
        return area != null ? (int) area.getId() : 0;
    }

    private Areas areaAt(float x, float y) {
        if (data == null || data.getAreas() == null) {
            return null;
        }
        for (Areas area : data.getAreas()) {
            ArrayList<ArrayList<Double>> outline = area.getOutline();
            if ((int) area.getMapId() != locationMapId || outline == null) {
                continue;
            }
            // Even-odd rule: a ray to the right crosses the outline an odd number of times
            boolean inside = false;
            for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
                double xi = outline.get(i).get(0), yi = outline.get(i).get(1);
                double xj = outline.get(j).get(0), yj = outline.get(j).get(1);
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                    inside = !inside;
                }
            }
            if (inside) {
                return area;
            }
        }
        return null;
    }

    public synchronized String getCurrentAreaName() {
        Areas area = locationMapId != 0 ? areaAt(locationX, locationY) : null;
        return area != null ? PMPUtil.getLocalizedText(area.getName()) : "";
    }

    public synchronized String getCurrentMapName() {
        return mapName(locationMapId);
    }

    private String mapName(int mapId) {
        if (data != null && data.getMaps() != null) {
            for (Maps map : data.getMaps()) {
                if ((int) map.getId() == mapId) {
                    return map.getName();
                }
            }
        }
        return "";
    }

    /**
     * Opening hours of a POI as "HH:MM - HH:MM" from the first such range in its business hours;
     * out[0] is 1 when it is open now (hours past midnight count too) or states no hours, else 0.
     */
    public synchronized String parseScheduleByPoi(int poiId, int[] out) {
        Pois poi = poi(poiId);
        out[0] = 1;
        if (poi == null || poi.getBusinessHours() == null) {
            return "";
        }
        for (Name hours : poi.getBusinessHours()) {
            Matcher m = hours.getContent() != null ? HOURS.matcher(hours.getContent()) : null;
            if (m != null && m.find()) {
                int open = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
                int close = Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
                Calendar now = Calendar.getInstance();
                int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                boolean isOpen = open <= close ? minute >= open && minute < close : minute >= open || minute < close;
                out[0] = isOpen ? 1 : 0;
                return String.format("%02d:%02d - %02d:%02d", open / 60, open % 60, close / 60, close % 60);
            }
        }
        return "";
    }

    /** Opening hours of the POI a promotion refers to, as parseScheduleByPoi; "" and 0 if none. */
    public synchronized String parseScheduleByPromotionId(int promotionId, int[] out) {
        out[0] = 0;
        if (data != null && data.getPromotions() != null) {
            for (Promotions promotion : data.getPromotions()) {
                if ((int) promotion.getId() == promotionId) {
                    for (int id : promotion.getReferenceIds()) {
                        if (poi(id) != null) {
                            return parseScheduleByPoi(id, out);
                        }
                    }
                }
            }
        }
        return "";
    }

    private Pois poi(int id) {
        return data != null ? data.getPoisMap().get(id) : null;
    }

    private Vertex nearestVertex(float x, float y, int mapId) {
        Vertex best = null;
        for (Vertex v : vertices.values()) {
            if (v.getMapId() == mapId && (best == null
                    || metres(x, y, v.getX(), v.getY()) < metres(x, y, best.getX(), best.getY()))) {
                best = v;
            }
        }
        return best;
    }

    private float metres(float x1, float y1, float x2, float y2) {
        return (float) (Math.hypot(x2 - x1, y2 - y1) / mapScale);
    }

    // ---- Settings ----

    public synchronized void setMapMode(int mode) {
        if (mode != mapMode) {
            mapMode = mode;
            listener.onMapModeChanged(mode);
        }
    }

    public synchronized int getMapMode() {
        return mapMode;
    }

    public synchronized void setDestinationThreshold(float value) {
        destinationThreshold = value;
    }

    public synchronized float getDestinationThreshold() {
        return destinationThreshold;
    }

    public synchronized void setBypassDestinationThreshold(float value) {
        bypassDestinationThreshold = value;
    }

    public synchronized float getBypassDestinationThreshold() {
        return bypassDestinationThreshold;
    }

    public synchronized void setRerouteThreshold(float value) {
        rerouteThreshold = value;
    }

    public synchronized float getRerouteThreshold() {
        return rerouteThreshold;
    }

    public synchronized void setPathForeSeeingDistance(float value) {
        pathForeSeeingDistance = value;
    }

    public synchronized void setSharedLocation(int beaconType, int x, int y) {
        sharedLocationType = beaconType;
        sharedLocationX = x;
        sharedLocationY = y;
    }

    public synchronized void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public synchronized void setCompassEnable(boolean isEnable) {
        compassEnable = isEnable;
    }

    public synchronized boolean isCompassEnable() {
        return compassEnable;
    }

    public synchronized void onCompassUpdate(float heading) {
        compassHeading = heading;
    }

    public synchronized void setIsDisability(boolean value) {
        disability = value;
    }

    public synchronized boolean isDisability() {
        return disability;
    }

    public synchronized void setIsAgeRestrict(boolean value) {
        ageRestrict = value;
    }

    public synchronized boolean isAgeRestrict() {
        return ageRestrict;
    }

    public synchronized boolean setRecenterModeEnable(boolean isEnable) {
        recenterModeEnable = isEnable;
        return recenterModeEnable;
    }

    public synchronized boolean isRecenterModeEnable() {
        return recenterModeEnable;
    }

    public synchronized void setBlueDotMode(int mode) {
        blueDotMode = mode;
    }

    public synchronized void setDirectionPredictionMode(int mode) {
        directionPredictionMode = mode;
    }

    public synchronized void setInsideRegion(boolean isInside) {
        insideRegion = isInside;
    }
}
