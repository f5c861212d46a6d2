// Stand-in for the native Cocos-based map renderer (see the class comment below).
package com.zenmeria.pmpmap.renderer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.zenmeria.pmpmap.Coord;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPMapConfig;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.datamodel.MapState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native (Cocos-based) map renderer that the SDK reaches through JNI; the renderer
 * itself is not rebuilt. It keeps the scene state the Java side sets and answers the getters from
 * it, reports the scene initiated on the first frame after the SDK's map data is loaded, and shows
 * a plain grey placeholder view that turns taps into POI selections. Scene geometry: the view centre
 * shows map point (coord.x, coord.y), one map unit is coord.scale pixels and the map is turned by
 * coord.rotation degrees.
 */
public class MapRenderer {

    private static final float TAP_SLOP_DP = 10;
    private static final float POI_HIT_RADIUS_DP = 24;

    private static MapRenderer shared;

    private PMPMapControllerCallback mapCallback;
    private PMPAugmentedRealityCallback arCallback;

    private Coord coord = new Coord();
    private int currentFloorId;
    private List<Integer> focusPOIIds = new ArrayList<>();
    private int selectedPOIId;
    private int focusPOICategoryId;
    private boolean overviewing;
    private boolean pathOverview;
    private boolean arShowing;
    private String arFlightId = "";
    private String arFlightNo = "";
    private float frameDensity;
    private int frameWidth;
    private int frameHeight;
    private int langId;
    private String langCode;
    private MapState mapState;
    private int currentPathResult;
    private boolean sceneInitiated;
    private final Map<String, Object> controls = new HashMap<>();

    public static synchronized MapRenderer getShared() {
        if (shared == null) {
            shared = new MapRenderer();
        }
        return shared;
    }

    /** The Java objects that receive the renderer's events (what nativeInitial hands over). */
    public synchronized void setCallbacks(PMPMapControllerCallback mapCallback, PMPAugmentedRealityCallback arCallback) {
        this.mapCallback = mapCallback;
        this.arCallback = arCallback;
    }

    /** The placeholder view the scene is shown in; a new view loads the scene again. */
    public synchronized SurfaceView createView(Context context) {
        sceneInitiated = false;
        return new SceneView(context);
    }

    /**
     * One frame on the GL thread. Returns true on the frame the scene got initiated, which is the
     * first one with the SDK's map data loaded: the floor is then the first map's, the scale the
     * venue's default zoom.
     */
    public boolean drawFrame() {
        PMPMapControllerCallback callback;
        synchronized (this) {
            ResponseData data = PMPDataManager.getInstance(null).getResponseData();
            if (sceneInitiated || data == null) {
                return false;
            }
            sceneInitiated = true;
            if (currentFloorId == 0 && data.getMaps() != null && !data.getMaps().isEmpty()) {
                currentFloorId = (int) data.getMaps().get(0).getId();
            }
            if (data.getMapDefaultZoom() > 0) {
                coord.scale = (float) data.getMapDefaultZoom();
            }
            callback = mapCallback;
        }
        if (callback != null) {
            callback.onMapSceneInitated();
        }
        return true;
    }

    public synchronized boolean isSceneInitiated() {
        return sceneInitiated;
    }

    /** A copy, so callers change the scene only through setMapCoord. */
    public synchronized Coord getMapCoord() {
        return copy(coord);
    }

    public void setMapCoord(Coord newCoord) {
        Coord update;
        synchronized (this) {
            coord = copy(newCoord);
            update = copy(coord);
        }
        if (mapCallback != null) {
            mapCallback.onMapCoordUpdate(update);
        }
    }

    /** Centres the scene on a map point. */
    public void jumpToPosition(float x, float y) {
        Coord c = getMapCoord();
        c.x = x;
        c.y = y;
        setMapCoord(c);
    }

    public void setZoomLevel(float zoomLevel) {
        Coord c = getMapCoord();
        c.scale = zoomLevel;
        setMapCoord(c);
    }

    /** The scale at which the bounds (map units) fill the viewport (pixels). */
    public float scaleForBounds(RectF bounds, RectF viewport) {
        if (bounds.width() <= 0 && bounds.height() <= 0) {
            return getMapCoord().scale;
        }
        float sx = bounds.width() > 0 ? viewport.width() / bounds.width() : Float.MAX_VALUE;
        float sy = bounds.height() > 0 ? viewport.height() / bounds.height() : Float.MAX_VALUE;
        return Math.min(sx, sy);
    }

    public void fitBounds(RectF bounds, RectF viewport) {
        Coord c = getMapCoord();
        c.x = bounds.centerX();
        c.y = bounds.centerY();
        c.scale = scaleForBounds(bounds, viewport);
        setMapCoord(c);
    }

    public synchronized int getScreenCenterX() {
        return (int) coord.x;
    }

    public synchronized int getScreenCenterY() {
        return (int) coord.y;
    }

    public synchronized void setCurrentFloorId(int floorId) {
        currentFloorId = floorId;
    }

    public synchronized int getCurrentFloorId() {
        return currentFloorId;
    }

    public synchronized void setFocusPOIIds(List<Integer> ids) {
        focusPOIIds = ids == null ? new ArrayList<Integer>() : new ArrayList<>(ids);
    }

    public synchronized void setSelectedPOIId(int poiId) {
        selectedPOIId = poiId;
    }

    public synchronized int getSelectedPOIId() {
        return selectedPOIId;
    }

    public synchronized void setFocusPOICategoryId(int categoryId) {
        focusPOICategoryId = categoryId;
    }

    public synchronized int getFocusPOICategoryId() {
        return focusPOICategoryId;
    }

    public synchronized void setOverviewing(boolean overviewing) {
        this.overviewing = overviewing;
    }

    public synchronized boolean isOverviewing() {
        return overviewing;
    }

    public synchronized void setPathOverview(boolean enable) {
        pathOverview = enable;
    }

    public synchronized boolean isPathOverview() {
        return pathOverview;
    }

    /** The AR scene with the flight its card shows; tapping the card asks for the flight's details. */
    public synchronized void showAR(String flightId, String flightNo) {
        arShowing = true;
        setARFlight(flightId, flightNo);
    }

    public synchronized void setARFlight(String flightId, String flightNo) {
        arFlightId = flightId == null ? "" : flightId;
        arFlightNo = flightNo == null ? "" : flightNo;
    }

    /** Back from the AR scene to the map scene. */
    public synchronized void showMapScene() {
        arShowing = false;
    }

    public synchronized boolean isARShowing() {
        return arShowing;
    }

    public synchronized void setFrameSize(float density, int width, int height) {
        frameDensity = density;
        frameWidth = width;
        frameHeight = height;
    }

    public synchronized void setLanguage(int langId, String langCode) {
        this.langId = langId;
        this.langCode = langCode;
    }

    public synchronized int getLangId() {
        return langId;
    }

    /** Takes a saved map state: its selected POI is selected again. */
    public synchronized void setMapState(MapState state) {
        mapState = state;
        if (state != null && state.getSelectedPOIId() > 0) {
            selectedPOIId = state.getSelectedPOIId();
        }
    }

    /** Writes the scene's map mode and selected POI into the state object. */
    public synchronized void updateMapState(MapState state, int mapMode) {
        if (state == null) {
            return;
        }
        state.setMapMode(mapMode);
        state.setSelectedPOIId(selectedPOIId);
        mapState = state;
    }

    public synchronized void setCurrentPathResult(int index) {
        currentPathResult = index;
    }

    /** Settings of the legacy scene's own controls (compass offsets, insets, beacons shown, ...). */
    public synchronized void setControl(String name, Object value) {
        controls.put(name, value);
    }

    /** Drops the selection and overviews, as the legacy engine's reset does. */
    public synchronized void reset() {
        selectedPOIId = 0;
        focusPOIIds = new ArrayList<>();
        overviewing = false;
        pathOverview = false;
        arShowing = false;
    }

    /** A tap at a view point: the POI of the current floor under it is selected, else all are deselected. */
    void onTap(float sx, float sy, int width, int height, float density) {
        PMPAugmentedRealityCallback ar;
        String flightId;
        String flightNo;
        Pois hit = null;
        synchronized (this) {
            ar = arShowing ? arCallback : null;
            flightId = arFlightId;
            flightNo = arFlightNo;
            ResponseData data = PMPDataManager.getInstance(null).getResponseData();
            if (!arShowing && data != null && data.getPois() != null) {
                float scale = coord.scale > 0 ? coord.scale : 1;
                double angle = Math.toRadians(coord.rotation);
                float dx = sx - width / 2f;
                float dy = sy - height / 2f;
                double mx = coord.x + (dx * Math.cos(angle) + dy * Math.sin(angle)) / scale;
                double my = coord.y + (-dx * Math.sin(angle) + dy * Math.cos(angle)) / scale;
                double best = POI_HIT_RADIUS_DP * density / scale;
                for (Pois poi : data.getPois()) {
                    double d = Math.hypot(poi.getX() - mx, poi.getY() - my);
                    if ((int) poi.getMapId() == currentFloorId && d <= best) {
                        best = d;
                        hit = poi;
                    }
                }
                selectedPOIId = hit == null ? 0 : (int) hit.getId();
            }
        }
        if (ar != null) {
            ar.onRequestShowFlightDetails(flightId, flightNo);
        } else if (hit != null) {
            if (mapCallback != null) {
                mapCallback.onPOISelect((int) hit.getId());
            }
            PMPMapConfig.onSelectPOI((int) hit.getId());
        } else {
            if (mapCallback != null) {
                mapCallback.onDeselectAllPOI();
            }
            PMPMapConfig.OnDiselectPOI();
        }
    }

    private static Coord copy(Coord c) {
        Coord r = new Coord();
        if (c != null) {
            r.x = c.x;
            r.y = c.y;
            r.scale = c.scale;
            r.rotation = c.rotation;
        }
        return r;
    }

    /** The placeholder: a plain grey surface that reports taps to the scene. */
    private class SceneView extends SurfaceView {
        private float downX;
        private float downY;

        SceneView(Context context) {
            super(context);
            setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float density = getResources().getDisplayMetrics().density;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.hypot(event.getX() - downX, event.getY() - downY) <= TAP_SLOP_DP * density) {
                onTap(event.getX(), event.getY(), getWidth(), getHeight(), density);
            }
            return true;
        }
    }
}
