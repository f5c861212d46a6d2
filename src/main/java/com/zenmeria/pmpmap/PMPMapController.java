/*
 * Acts as a process-wide front for the map renderer. Public getters and setters map onto private
 * native* helpers that call MapRenderer.getShared(), and events coming back from the renderer are
 * fanned out to registered listeners. Calls that change the scene (floor, focus, selection,
 * camera, AR view, redraw) are wrapped in runnables for the fragment's GL thread and are dropped
 * while no CocosFragment is set; plain reads and a few writes reach the renderer on the caller's
 * own thread. The constructor registers this object as the renderer's map and AR callback. Each
 * incoming event is reposted onto the main looper and then handed to every listener in the
 * matching list, so listeners run on the UI thread after the renderer's call has returned.
 */
package com.zenmeria.pmpmap;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.zenmeria.pmpmap.renderer.MapRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Implements both callback interfaces so the renderer can hand all its events to this one object,
 * which relays each event to the listeners of the matching kind.
 */
public class PMPMapController implements PMPAugmentedRealityCallback, PMPMapControllerCallback {
    private static final String TAG = PMPMapController.class.getSimpleName();
    /**
     * Map listeners, kept in registration order with at most one entry per equals-equal listener.
     * Dispatch walks this ArrayList with a for-each loop on the main thread, so a listener that
     * adds or removes callbacks from inside its own callback makes the iterator throw
     * ConcurrentModificationException.
     */
    private List<PMPMapControllerCallback> callbacks = new ArrayList<>();
    /**
     * AR listeners, kept under the same ordering, uniqueness and dispatch rules as the map
     * listener list.
     */
    private List<PMPAugmentedRealityCallback> arCallbacks = new ArrayList<>();
    /**
     * Null until setCocosFragment is called; while it is null, every GL-thread operation in this
     * class is skipped without error.
     */
    private CocosFragment cocosFragment;
    /**
     * Bound to the main looper, so renderer events reach listeners on the UI thread whatever
     * thread raised them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static PMPMapController instance;
    private PMPMapController() {
        nativeInitial();
    }

    /**
     * The instance is created lazily on the first call, and creating it registers it with the
     * renderer. The renderer therefore has no callbacks to call until something first asks for the
     * instance.
     */
    public static PMPMapController getInstance() {
        if (instance==null) {
            instance = new PMPMapController();
        }
        return instance;
    }

    ////////////////////////////////////////////////
    // Native methods (on the renderer stand-in)
    ////////////////////////////////////////////////
    private void nativeInitial() {
        // Passes this object twice, once as the map callback and once as the AR callback; renderer
        // events then enter through the on* overrides at the end of this class.
        MapRenderer.getShared().setCallbacks(this, this);
    }
    private Coord nativeGetMapCoord() {
        return MapRenderer.getShared().getMapCoord();
    }
    private void nativeSetMapCoord(Coord coord) {
        MapRenderer.getShared().setMapCoord(coord);
    }
    private void nativeSetCurrnetFloorById(int floorId) {
        MapRenderer.getShared().setCurrentFloorId(floorId);
    }
    private int nativeGetCurrentFloorId() {
        return MapRenderer.getShared().getCurrentFloorId();
    }
    private boolean nativeIsEnablePathOverview() {
        return MapRenderer.getShared().isPathOverview();
    }
    private void nativeSetEnablePathOverview(boolean enable) {
        MapRenderer.getShared().setPathOverview(enable);
    }
    private boolean nativeIsARViewShowing() {
        return MapRenderer.getShared().isARShowing();
    }
    private boolean nativeIsMapSceneInitated() {
        return MapRenderer.getShared().isSceneInitiated();
    }
    private boolean nativeIsOverviewing() {
        return MapRenderer.getShared().isOverviewing();
    }
    private void nativeSetOverviewing(boolean overviewing) {
        MapRenderer.getShared().setOverviewing(overviewing);
    }
    private void nativeReplaceSceneWithMapScene() {
        MapRenderer.getShared().showMapScene();
    }
    // The AR scene's flight card carries the flight's record id and number.
    private void nativeShowAR(float toolbarHeight, float footerHeight, float viewAngle, boolean showArrivalGuide, boolean showDepartureGuide,
                                     boolean showTransferGuide, String recordId, String flightNo,
                                     String gateCode, String flightStatus, String departureTime) {
        MapRenderer.getShared().showAR(recordId, flightNo);
    }
    private void nativeUpdateUserFlightForARView(String originFlightID, String originFlightNo, String destFlightID,
                                                        String destFlightNo, String flightRouteID) {
        MapRenderer.getShared().setARFlight(originFlightID, originFlightNo);
    }
    private void nativeSetFocusPOIIds(List<Integer> poiIds) {
        MapRenderer.getShared().setFocusPOIIds(poiIds);
    }
    private void nativeSetSelectedPOIId(int poiId) {
        MapRenderer.getShared().setSelectedPOIId(poiId);
    }
    private void nativeSetFocusPOICategoryId(int cid) {
        MapRenderer.getShared().setFocusPOICategoryId(cid);
    }
    private int nativeGetFocusPOICategoryId() {
        return MapRenderer.getShared().getFocusPOICategoryId();
    }
    private boolean nativeIsARMasking() {
        return MapRenderer.getShared().isARShowing();
    }
    private void nativeJumpToPosition(float pointX, float pointY, float zoomLevel, float rotate) {
        MapRenderer.getShared().jumpToPosition(pointX, pointY);
    }
    private void nativeDeselectAllPOI() {
        // Deselection is sent to the renderer as selecting id 0.
        MapRenderer.getShared().setSelectedPOIId(0);
    }
    private int nativeGetScreenCenterY() {
        return MapRenderer.getShared().getScreenCenterY();
    }
    private int nativeGetScreenCenterX() {
        return MapRenderer.getShared().getScreenCenterX();
    }
    private void nativeSetZoomLevel(float zoomLevel) {
        MapRenderer.getShared().setZoomLevel(zoomLevel);
    }
    private void nativeFitBounds(RectF bounds, RectF viewport, boolean animate) {
        MapRenderer.getShared().fitBounds(bounds, viewport);
    }
    private float nativeScaleForBounds(RectF bounds, RectF viewport) {
        return MapRenderer.getShared().scaleForBounds(bounds, viewport);
    }
    private void nativeRedrawMapScene() {
        // Checked again because this runs later on the GL thread, and setCocosFragment may have
        // cleared the field in the meantime. postInvalidate only requests a redraw of the view
        // rather than drawing now.
        if (cocosFragment != null) {
            cocosFragment.getGLView().postInvalidate();
        }
    }
    ////////////////////////////////////////////////


    ////////////////////////////////////////////////
    // callback
    ////////////////////////////////////////////////
    public void addARCallback(final PMPAugmentedRealityCallback listener) {
        if (listener==null) return;
        // CollectionUtils.find returns the first element the predicate accepts, or null, so the
        // listener is appended only when no equal entry exists yet.
        if (CollectionUtils.find(this.arCallbacks, new Predicate<PMPAugmentedRealityCallback>() {
            @Override
            public boolean evaluate(PMPAugmentedRealityCallback callback) {
                return listener.equals(callback);
            }
        })==null) {
            this.arCallbacks.add(listener);
        }
    }

    public void addCallback(final PMPMapControllerCallback listener) {
        if (listener==null) return;
        // Example: addCallback(a) followed by addCallback(a) leaves a single a in the list, and
        // one removeCallback(a) then removes it completely.
        if (CollectionUtils.find(this.callbacks, new Predicate<PMPMapControllerCallback>() {
            @Override
            public boolean evaluate(PMPMapControllerCallback callback) {
                return listener.equals(callback);
            }
        })==null) {
            this.callbacks.add(listener);
        }
    }

    public void removeARCallback(final PMPAugmentedRealityCallback listener) {
        if (listener==null) return;
        if (CollectionUtils.find(this.arCallbacks, new Predicate<PMPAugmentedRealityCallback>() {
            @Override
            public boolean evaluate(PMPAugmentedRealityCallback callback) {
                return listener.equals(callback);
            }
        })!=null) {
            // List.remove(Object) drops only the first equal element, but the add methods never
            // store duplicates, so no copy is left behind.
            this.arCallbacks.remove(listener);
        }
    }

    public void removeCallback(final PMPMapControllerCallback listener) {
        if (listener==null) return;
        if (CollectionUtils.find(this.callbacks, new Predicate<PMPMapControllerCallback>() {
            @Override
            public boolean evaluate(PMPMapControllerCallback callback) {
                return listener.equals(callback);
            }
        })!=null) {
            this.callbacks.remove(listener);
        }
    }

    public void removeCallback(final PMPMapControllerObserver observer) {
        if (observer==null) return;
        // The observer is matched against the map listeners with equals, so it is removed only
        // when an equal entry was registered through addCallback.
        if (CollectionUtils.find(this.callbacks, new Predicate<PMPMapControllerCallback>() {
            @Override
            public boolean evaluate(PMPMapControllerCallback callback) {
                return observer.equals(callback);
            }
        })!=null) {
            this.callbacks.remove(observer);
        }
    }
    ////////////////////////////////////////////////


    ////////////////////////////////////////////////
    // Getter and Setter
    ////////////////////////////////////////////////
    public Coord getMapCoord() {
        // Read on the caller's thread, not the GL thread, unlike the scene setters below.
        return nativeGetMapCoord();
    }

    public void setMapCoord(Coord coord) {
        // Applied at once on the caller's thread; unlike setCurrnetFloorById, it neither needs nor
        // checks a fragment.
        nativeSetMapCoord(coord);
    }

    public void setCurrnetFloorById(final int floorId) {
        if (cocosFragment!=null) {
            // The call is queued for the GL thread with floorId captured, and the method returns
            // before the floor has changed. A getCurrentFloorId made straight afterwards may still
            // report the old floor.
            cocosFragment.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeSetCurrnetFloorById(floorId);
                }
            });
        }
    }

    public int getCurrentFloorId() {
        return nativeGetCurrentFloorId();
    }

    public int getFocusPOICategoryId() {
        return nativeGetFocusPOICategoryId();
    }

    public boolean isEnablePathOverview() {
        return nativeIsEnablePathOverview();
    }

    public void setEnablePathOverview(boolean enable) {
        nativeSetEnablePathOverview(enable);
    }

    public boolean isARViewShowing() {
        return nativeIsARViewShowing();
    }

    public boolean isMapSceneInitated() {
        return nativeIsMapSceneInitated();
    }

    public boolean isOverviewing() {
        return nativeIsOverviewing();
    }

    public void setOverviewing(boolean overviewing) {
        nativeSetOverviewing(overviewing);
    }

    public CocosFragment getCocosFragment() {
        return cocosFragment;
    }

    public void setCocosFragment(CocosFragment fragment) {
        // Must be set before GL-thread operations are issued, because calls made while the field
        // is null are lost rather than queued for later.
        this.cocosFragment = fragment;
    }

    public boolean isARMasking() {
        return nativeIsARMasking();
    }

    public int getScreenCenterX() {
        return nativeGetScreenCenterX();
    }

    public int getScreenCenterY() {
        return nativeGetScreenCenterY();
    }
    ////////////////////////////////////////////////


    ////////////////////////////////////////////////
    // API
    ////////////////////////////////////////////////
    public void replaceSceneWithMapScene() {
        if (cocosFragment!=null) {
            cocosFragment.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeReplaceSceneWithMapScene();
                }
            });
        }
    }

    public void showAR(final float toolbarHeight, final float footerHeight, final float viewAngle, final boolean showArrivalGuide, final boolean showDepartureGuide,
                       final boolean showTransferGuide, final String recordId, final String flightNo,
                       final String gateCode, final String flightStatus, final String departureTime) {
        if (cocosFragment!=null) {
            cocosFragment.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeShowAR(toolbarHeight, footerHeight, viewAngle, showArrivalGuide, showDepartureGuide, showTransferGuide, recordId, flightNo, gateCode, flightStatus, departureTime);
                }
            });
        }
    }

    public void updateUserFlightForARView(String originFlightID, String originFlightNo, String destFlightID, String destFlightNo, String flightRouteID) {
        // Runs on the caller's thread instead of being posted to the GL thread.
        nativeUpdateUserFlightForARView(originFlightID, originFlightNo, destFlightID, destFlightNo, flightRouteID);
    }

    public void setFocusPOIIds(final List<Integer> ids) {
        if (cocosFragment!=null) {
            cocosFragment.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // No copy is made here: the runnable captures the caller's list reference, so
                    // any edits the caller makes before the GL thread runs reach the renderer.
                    nativeSetFocusPOIIds(ids);
                }
            });
        }
    }

    public void setFocusPOICategoryId(int cid) {
        // Unlike setSelectedPOIId, this is applied at once on the caller's thread, whether or not
        // a fragment is set.
        nativeSetFocusPOICategoryId(cid);
    }

    public void setSelectedPOIId(final int poiId) {
        if (cocosFragment!=null) {
            cocosFragment.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the GL thread. When the renderer reports the selection back,
                    // onPOISelect reaches listeners through a further post to the main thread.
                    nativeSetSelectedPOIId(poiId);
                }
            });
        }
    }

    public void jumpToPosition(final float pointX, final float pointY, final float zoomLevel, final float rotate) {
        if (cocosFragment!=null) {
            cocosFragment.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeJumpToPosition(pointX, pointY, zoomLevel, rotate);
                }
            });
        }
    }

    public void deselectAllPOI() {
        if (cocosFragment!=null) {
            cocosFragment.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeDeselectAllPOI();
                }
            });
        }
    }

    public void setZoomLevel(final float zoomLevel) {
        if (cocosFragment!=null) {
            cocosFragment.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeSetZoomLevel(zoomLevel);
                }
            });
        }
    }

    public void fitBounds(final RectF bounds, final RectF viewport, final boolean animated) {
        if (cocosFragment!=null) {
            cocosFragment.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeFitBounds(bounds, viewport, animated);
                }
            });
        }
    }

    public float scaleForBounds(RectF bounds, RectF viewport) {
        // Computed synchronously on the caller's thread, so it returns a value even while no
        // fragment is set. fitBounds, by contrast, only queues work.
        return nativeScaleForBounds(bounds, viewport);
    }

    public void redrawMapScene() {
        if (cocosFragment!=null) {
            // Hops to the GL thread first, and nativeRedrawMapScene requests the view redraw from
            // there.
            cocosFragment.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeRedrawMapScene();
                }
            });
        }
    }
    ////////////////////////////////////////////////


    @Override
    public void onRequestShowFlightDetails(final String flightId, final String flightNumber) {
        // Flight-detail requests go only to AR listeners. Because delivery is posted, the
        // listeners run after this method has returned to the renderer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PMPAugmentedRealityCallback callback : arCallbacks) {
                    callback.onRequestShowFlightDetails(flightId, flightNumber);
                }
            }
        });
    }

    public void exitAR() {

    }

    @Override
    public void onPOISelect(final int poiId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Selection events go to map listeners, not AR listeners, and each listener is
                // called in registration order.
                for (PMPMapControllerCallback callback : callbacks) {
                    callback.onPOISelect(poiId);
                }
            }
        });
    }

    @Override
    public void onDeselectAllPOI() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PMPMapControllerCallback callback : callbacks) {
                    callback.onDeselectAllPOI();
                }
            }
        });
    }

    @Override
    public void onReturnToRoute() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Route events (return and away) go only to AR listeners.
                for (PMPAugmentedRealityCallback callback : arCallbacks) {
                    callback.onReturnToRoute();
                }
            }
        });
    }

    @Override
    public void onAwayFromRoute() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PMPAugmentedRealityCallback callback : arCallbacks) {
                    callback.onAwayFromRoute();
                }
            }
        });
    }

    @Override
    public void onMapSceneInitated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A listener added after this post has run misses the event, so a late listener
                // can poll isMapSceneInitated to catch up.
                for (PMPMapControllerCallback callback : callbacks) {
                    callback.onMapSceneInitated();
                }
            }
        });
    }

    @Override
    public void onMapCoordUpdate(final Coord coord) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every listener receives the same Coord object the renderer passed in; no copy is
                // made here.
                for (PMPMapControllerCallback callback : callbacks) {
                    callback.onMapCoordUpdate(coord);
                }
            }
        });
    }
}
