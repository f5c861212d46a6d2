/*
 * Bridges app code to the routing engine and map renderer through one lazily created shared
 * instance. Public pmp methods either queue a private helper on the fragment's GL thread and
 * return at once, or, for values, look the helper up by name with reflection, run it on the GL
 * thread and block until it returns. Engine events come back through a dynamic proxy built in
 * init, which calls static hooks that forward to whichever listeners are registered. The expected
 * order is getSharedConfig(fragment), then pmpInit, which sets the init flag that gates all GL
 * work and seeds stored thresholds; pmpResetEngine clears that flag again.
 */
package com.zenmeria.pmpmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmap.core.RoutingEngine;
import com.zenmeria.pmpmap.reflect.BoxedTypeMapper;
import com.zenmeria.pmpmap.renderer.MapRenderer;
import com.zenmeria.pmpmap.datamodel.NativeMapConfig;
import com.zenmeria.pmpmap.datamodel.PathResult;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.PMPMapFragmentDeprecated;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.location.PMPBeacon;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.utils.PMPUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PMPMapConfig {

	private static final String TAG = "PMPMapConfig";
	/**
	 * Created by whichever getSharedConfig overload runs first; the static event hooks read it and
	 * do nothing while it is null.
	 */
	private static PMPMapConfig instance;
	/**
	 * Supplies the GL thread, the visibility checks and the activity used for resource strings,
	 * preferences and the UI thread; getSharedConfig(fragment) replaces it on every call, null
	 * included.
	 */
	private PMPMapFragmentDeprecated fragment;
	/**
	 * Private store holding the debug flag and the three thresholds; the AR settings further down
	 * live in the store PMPUtil returns, not here.
	 */
	private SharedPreferences preferences;
	/**
	 * pmpGetMapMode falls back to 0, which equals PMPMapModeBrowsing, when the engine cannot be
	 * asked.
	 */
	public static final int PMPMapModeBrowsing = 0;
	public static final int PMPMapModeNavigating = 1;
	public static final int PMPMapModeLocateMe = 2;
	public static final int NavigationStep_NotNavigating = 0;
	public static final int NavigationStep_OnTheWay = 1;
	public static final int NavigationStep_Arrived = 2;
	public static final int NavigationStep_ByPassed = 3;

	/**
	 * Each slot holds one listener; its setter replaces the previous one, and null silences that
	 * event.
	 */
	private MapModeChangeCallback mapModeChangeCallback;
	private MapEngineInitialFinishCallback mapEngineInitialFinishCallback;
	private DestinationCallback arrivedDestinationCallback;
	private PoiSelectionCallback poiCallback;

	private StepMessageListener stepMessageUpdateCallback;

	/**
	 * True from when pmpInit finds the map view laid out until pmpResetEngine; while false, every
	 * GL-thread dispatch is dropped and the getters return their fallbacks.
	 */
	private boolean isInitFinish;

	public static PMPMapConfig getSharedConfig() {
		if (instance == null) {
			instance = new PMPMapConfig();
		}
		return instance;
	}

	/**
	 * Sets preferences only if none are set yet, so a store taken earlier from a fragment's
	 * activity stays in place.
	 */
	public static PMPMapConfig getSharedConfig(Context c) {
		if (instance == null) {
			instance = new PMPMapConfig();
		}
		if (instance.preferences == null) {
			instance.preferences = c.getSharedPreferences(
					"PREF_PMP_LOCATION_SETTINGS", Context.MODE_PRIVATE);
		}
		return instance;
	}

	/**
	 * Passing null clears the fragment but keeps the old preferences, since the store is only
	 * refreshed for a non-null fragment.
	 */
	public static PMPMapConfig getSharedConfig(
			PMPMapFragmentDeprecated fragment) {
		if (instance == null) {
			instance = new PMPMapConfig();
		}

		instance.fragment = fragment;

		if (fragment != null) {
			instance.preferences = fragment.getActivity()
					.getSharedPreferences("PREF_PMP_LOCATION_SETTINGS",
							Context.MODE_PRIVATE);
		}

		return instance;
	}


	/**
	 * The static hooks are what the engine proxy in init calls; except for arrival and bypass,
	 * they call the listener directly on whatever thread the engine reports from.
	 */
	public static void onSelectPOI(final int poiId) {
		Log.i(TAG, "onSelectPOI:" + poiId);
		if (instance != null) {
			if (instance.poiCallback != null) {
				instance.poiCallback.onSelect(poiId);
			}
		}
	}

	public static void onSelectPOIPin(final int poiId) {
		Log.i(TAG, "onSelectPOIPin:");
		if (instance != null) {
			if (instance.poiCallback != null) {
				instance.poiCallback.onSelectPin(poiId);
			}
		}
	}

	public static void OnDiselectPOI() {
		Log.i(TAG, "OnDiselectPOI:");
		if (instance != null) {
			if (instance.poiCallback != null) {
				instance.poiCallback.onDeselect();
			}
		}
	}

	/**
	 * Only logs; no listener hears of floor switches.
	 */
	public static void onFloorSwitch(int floor) {
		Log.i(TAG, "onFloorSwitch:");
	}

	/**
	 * Arrival and bypass are posted to the activity's UI thread, so the fragment must be set when
	 * these events fire.
	 */
	public static void onArrivalDestination() {
		Log.i(TAG, "onArrivalDestination:");
		if (instance != null && instance.arrivedDestinationCallback != null) {
			if (instance != null) {
				instance.fragment.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						instance.arrivedDestinationCallback.onArrival();
					}
				});
			}
		}
	}

	public static void onByPassDestination() {
		Log.i(TAG, "onByPassDestination:");
		if (instance != null && instance.arrivedDestinationCallback != null) {
			if (instance != null) {
				instance.fragment.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						instance.arrivedDestinationCallback.onByPass();
					}
				});
			}
		}
	}

	public static void onMapModeChanged(int mode) {
		Log.i(TAG, "onMapModeChanged:" + mode);
		if (instance != null) {
			if (instance.mapModeChangeCallback != null) {
				instance.mapModeChangeCallback.onModeChanged(mode);
			}
		}
	}

	/**
	 * OnProximityDismiss and OnReroute only log.
	 */
	public static void OnProximityDismiss() {
		Log.i(TAG, "OnProximityDismiss:");
	}

	public static void OnReroute() {
		Log.i(TAG, "OnReroute:");
	}

	public static void onMapEngineInitialFinish() {
		Log.i(TAG, "onMapEngineInitialFinish:");
		if (instance != null) {
			if (instance.mapEngineInitialFinishCallback != null) {
				instance.mapEngineInitialFinishCallback.onFinish();
			}
		}
	}

	public static void onStepMessageUpdate(int navigationStep, String stepMessage,
			String poiMessage, String iconName, float remainingTime, float remainingDistance) {
		Log.i(TAG, "onStepMessageUpdate:");
		if (instance != null) {
			if (instance.stepMessageUpdateCallback != null) {
				instance.stepMessageUpdateCallback.onStepMessageUpdate(
						navigationStep, stepMessage, poiMessage, iconName, remainingTime, remainingDistance);
			}
		}
	}

	/**
	 * Keys already present are left alone, so user-set values survive. The native config read
	 * blocks on the GL thread and is null before init, in which case only the debug flag and the
	 * location-manager defaults are written.
	 */
	public void loadDefaultConfigIfNeeded() {
		if (fragment != null) {

			SharedPreferences.Editor editor = preferences.edit();

			NativeMapConfig c = pmpGetNativeMapConfig();

			// The debug key also acts as a first-run marker: the location-manager defaults below
			// are applied only when it is absent, and the commit at the end adds it, so they are
			// applied once per store.
			if (!preferences.contains(fragment.getActivity().getString(
					R.string.Preference_Debug))) {
				editor.putBoolean(fragment.getActivity().getString(
						R.string.Preference_Debug), false);
				PMPIndoorLocationManager manager = PMPIndoorLocationManager
						.getSharedPMPManager(fragment.getActivity());
				manager.setEnableLowPassFilter(true);
				manager.setEnableMaxNumOfBeaconsDetection(true);
				manager.setEnableBeaconAccuracyFilter(true);
				manager.setEnableFloorSwitchingFilters(true);
				// Defaults: low-pass factor 0.5, at most 10 beacons, accuracy filter 30.
				manager.setLowPassFilterFactor(0.5F);
				manager.setMaxNumOfBeaconsDetection(10);
				manager.setBeaconAccuracyFilter(30);
				manager.setEnableWalkingDetection(true);
				manager.setEnableFloorSwitchingFilters(true);
			}

			if (c != null) {

				if (!preferences.contains(fragment.getActivity().getString(
						R.string.Preference_DestinationThreshold))) {
					editor.putFloat(fragment.getActivity().getString(
							R.string.Preference_DestinationThreshold),
							c.getDestinationThreshold());
				}

				if (!preferences
						.contains(fragment.getActivity().getString(
								R.string.Preference_PassDestinataionThreshold))) {
					editor.putFloat(fragment.getActivity().getString(
							R.string.Preference_PassDestinataionThreshold),
							c.getPassDestinationAlertThreadhols());
				}

				if (!preferences.contains(fragment.getActivity().getString(
						R.string.Preference_RerouteThreshold))) {
					editor.putFloat(fragment.getActivity().getString(
							R.string.Preference_RerouteThreshold),
							c.getRerouteThreshold());
				}
			}

			// commit writes synchronously, so applyNewConfig can read the seeded values straight
			// after.
			editor.commit();
		}
	}

	public void applyNewConfig() {
		if (fragment != null) {
			NativeMapConfig c = pmpGetNativeMapConfig();
			// Before init finishes, or while the fragment is hidden, there is no native config and
			// the engine takes no value, so the stored values wait for a later call.
			if (c == null) {
				return;
			}
			// Each stored value falls back to the engine's current value, and each pmpSet call
			// writes the value back, e.g. with no reroute threshold stored, the engine's own
			// threshold is set again and saved.
			pmpSetEnableDebug(preferences.getBoolean(
					fragment.getActivity()
							.getString(R.string.Preference_Debug), false));
			pmpSetDestinationThreshold(preferences.getFloat(fragment
					.getActivity().getString(
							R.string.Preference_DestinationThreshold), c
					.getDestinationThreshold()));
			pmpSetPassDestinataionThreshold(preferences.getFloat(fragment
					.getActivity()
					.getString(R.string.Preference_PassDestinataionThreshold),
					c.getPassDestinationAlertThreadhols()));
			pmpSetRerouteThreshold(preferences.getFloat(fragment.getActivity()
					.getString(R.string.Preference_RerouteThreshold),
					c.getRerouteThreshold()));
		}
	}

	/**
	 * The task is queued on the fragment's GL thread and the caller does not wait. Nothing is
	 * queued before init, or while the fragment is hidden or detached.
	 */
	private void runVoidOnGlThread(final Runnable task) {

		if (!isInitFinish) {
			return;
		}
		if ((fragment == null) || !fragment.isVisible()
				|| fragment.isDetached()) {
			return;
		}

		fragment.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				task.run();
			}
		});
	}

	// Looks up the named method by reflection (boxed arguments are matched
	// against primitive parameter types), runs it on the GL thread and
	// blocks until it has returned.
	private Object runOnGlThread(final String methodName,
			final Object... args) {

		if (!isInitFinish) {
			return null;
		}
		if ((fragment == null) || !fragment.isVisible()
				|| fragment.isDetached()) {
			return null;
		}

		// The GL task counts down in every case, including a failed lookup, so the await below
		// returns.
		final CountDownLatch latch = new CountDownLatch(1);
		Method md = null;
		try {
			// A call with no extra arguments passes an empty array, not null, and so looks up a
			// method with no parameters. Boxed values are mapped to primitives, so (Integer,
			// Integer, Boolean) resolves to an (int, int, boolean) method.
			if (args != null) {
				Class<?>[] cls = new Class<?>[args.length];
				for (int i = 0; i < cls.length; i++) {
					if (BoxedTypeMapper.isBoxedType(args[i].getClass())) {
						cls[i] = BoxedTypeMapper.toPrimitiveType(args[i].getClass());
					} else {
						cls[i] = args[i].getClass();
					}
				}
				// Lookup is by exact name on this class, so renaming a private target makes its
				// public getter return the fallback instead of failing to compile.
				md = getClass().getDeclaredMethod(methodName,
						cls);
			} else {
				md = getClass().getDeclaredMethod(
						methodName);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		final Method targetMethod = md;
		// The one-slot array lets the anonymous Runnable hand back the return value; the latch
		// makes that write visible to the waiting thread.
		final Object[] result = new Object[1];
		fragment.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (targetMethod != null) {
						targetMethod.setAccessible(true);
						// Invocation errors are only printed; the result stays null and the public
						// getter returns its fallback.
						result[0] = targetMethod.invoke(instance,
								args);
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				latch.countDown();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result[0];
	}

	/**
	 * Reached only by reflection from pmpGetNativeMapConfig; bundles the engine's destination,
	 * bypass and reroute thresholds.
	 */
	private NativeMapConfig getMapConfig() {
		RoutingEngine engine = RoutingEngine.getShared();
		return new NativeMapConfig(engine.getDestinationThreshold(),
				engine.getBypassDestinationThreshold(), engine.getRerouteThreshold());
	}

	public void setMapModeChangeCallback(MapModeChangeCallback callback) {
		this.mapModeChangeCallback = callback;
	}

	public void setPoiCallback(PoiSelectionCallback callback) {
		this.poiCallback = callback;
	}

	public void setMapEngineInitialFinishCallback(
			MapEngineInitialFinishCallback callback) {
		this.mapEngineInitialFinishCallback = callback;
	}

	public void setArrivedDestinationCallback(DestinationCallback callback) {
		this.arrivedDestinationCallback = callback;
	}

	public void setStepMessageUpdateCallback(StepMessageListener callback) {
		this.stepMessageUpdateCallback = callback;
	}

	/**
	 * Implemented by the app; onSelect, onSelectPin and onDeselect are driven by the static hooks
	 * above.
	 */
	public static abstract class PoiSelectionCallback {

		public abstract void onSelect(int poiId);

		public abstract void onSelectPin(int poiId);

		public abstract void onDeselect();
	}

	public interface MapEngineInitialFinishCallback {
		public void onFinish();
	}

	public interface MapModeChangeCallback {
		public void onModeChanged(int state);
	}

	/**
	 * Both methods are delivered on the UI thread.
	 */
	public interface DestinationCallback {
		public void onArrival();

		public void onByPass();
	}

	public interface StepMessageListener {
		public void onStepMessageUpdate(int navigationStep, String stepMessage,
				String poiMessage, String iconName, float remainingTime, float remainingDistance);
	}

	// The legacy engine: the routing engine reports its events to the static callbacks above.
	private void init() {
		// The proxy matches each listener call by method name and routes it to the static hook for
		// that event. equals and hashCode use identity; any other method does nothing and returns
		// null. Primitive event arguments arrive boxed, hence the Integer and Float casts.
		RoutingEngine.getShared().initial((CoreEngineListener) Proxy.newProxyInstance(
				CoreEngineListener.class.getClassLoader(), new Class<?>[]{CoreEngineListener.class},
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] a) {
						String name = method.getName();
						if (name.equals("equals")) {
							return proxy == a[0];
						} else if (name.equals("hashCode")) {
							return System.identityHashCode(proxy);
						} else if (name.equals("onEngineInitialDone")) {
							onMapEngineInitialFinish();
						} else if (name.equals("onMapModeChanged")) {
							onMapModeChanged((Integer) a[0]);
						} else if (name.equals("onArrivalDestination")) {
							onArrivalDestination();
						} else if (name.equals("onBypassDestination")) {
							onByPassDestination();
						} else if (name.equals("onReroute")) {
							OnReroute();
						} else if (name.equals("onStepStepMessageUpdate")) {
							onStepMessageUpdate((Integer) a[0], (String) a[1], (String) a[2],
									(String) a[3], (Float) a[4], (Float) a[5]);
						}
						return null;
					}
				}));
	}

	private void onIndoorLocationUpdate(int floor, double x, double y,
			double z, int mapId) {
		// x and y are narrowed from double to float.
		RoutingEngine.getShared().onLocationUpdate((float) x, (float) y, mapId);
	}

	private void onExitIndoor() {
		// Leaving indoors is reported as a location update at 0, 0 on map 0.
		RoutingEngine.getShared().onLocationUpdate(0, 0, 0);
	}

	private void nativeParseJson(String json) {
		// build() runs on the parsed data before the engine receives it.
		ResponseData data = new Gson().fromJson(json, ResponseData.class);
		data.build();
		RoutingEngine.getShared().setResponseData(data);
	}

	private void onCompassUpdate(float angle) {
		RoutingEngine.getShared().onCompassUpdate(angle);
	}

	private void setDestinationThreshold(float value) {
		RoutingEngine.getShared().setDestinationThreshold(value);
	}

	private void setPassDestinataionThreshold(float value) {
		RoutingEngine.getShared().setBypassDestinationThreshold(value);
	}

	private void setRerouteThreshold(float value) {
		RoutingEngine.getShared().setRerouteThreshold(value);
	}

	private void setEnableDebug(boolean value) {
		RoutingEngine.getShared().setDebug(value);
	}

	private void setMapMode(int action) {
		RoutingEngine.getShared().setMapMode(action);
	}

	private int getMapMode() {
		return RoutingEngine.getShared().getMapMode();
	}

	/**
	 * Renderer controls are set by string key; the inset setters below pass float arrays in
	 * parameter order, e.g. top, right, bottom, left.
	 */
	private void setCompassTopOffsetPx(int value) {
		MapRenderer.getShared().setControl("compassTopOffsetPx", value);
	}

	private void setCompassRightOffsetPx(int value) {
		MapRenderer.getShared().setControl("compassRightOffsetPx", value);
	}

	private void setFloorControlContentInset(float top, float right,
			float bottom, float left) {
		MapRenderer.getShared().setControl("floorControlContentInset", new float[]{top, right, bottom, left});
	}

	private void setMapControlEnabled(boolean value) {
		MapRenderer.getShared().setControl("mapControlEnabled", value);
	}

	private void setLocateMeButtonContentInset(float x, float y) {
		MapRenderer.getShared().setControl("locateMeButtonContentInset", new float[]{x, y});
	}

	// The overview centres the scene on the offset point (the POI).
	private void showOverViewMode(float originalX, float originalY,
			float textureSizeWidth, float textureSizeHeight, float offsetX,
			float ofsetY, boolean isUIView) {
		MapRenderer.getShared().setOverviewing(true);
		MapRenderer.getShared().jumpToPosition(offsetX, ofsetY);
	}

	private int getLangId() {
		return MapRenderer.getShared().getLangId();
	}

	private void hideOverViewMode() {
		MapRenderer.getShared().setOverviewing(false);
	}

	private boolean isEnableOverViewMode() {
		return MapRenderer.getShared().isOverviewing();
	}

	private void setCurrentPathResult(int pathResultIndex) {
		MapRenderer.getShared().setCurrentPathResult(pathResultIndex);
	}



	/**
	 * Runs the search, then reads the engine's stored results, so the list is whatever the engine
	 * holds after this search.
	 */
	private ArrayList<PathResult> searchPossiblePath(int startNodeID,
			int endNodeID, boolean isWheelchair) {
		RoutingEngine engine = RoutingEngine.getShared();
		engine.searchPathFromNodeToNode(startNodeID, endNodeID, isWheelchair);
		return engine.getPathResults();
	}

	// A start of -1 is the current location; isWheelchair leaves out the paths the settings close.
	private ArrayList<PathResult> searchPathByPOI(int startPOIID,
			int endPOIID, boolean isWheelchair) {
		RoutingEngine engine = RoutingEngine.getShared();
		if (startPOIID == -1) {
			engine.searchPathFromLocation(endPOIID, isWheelchair);
		} else {
			engine.searchPathFromPoiToPoi(startPOIID, endPOIID);
		}
		return engine.getPathResults();
	}

	// Shows the POI's floor centred on the POI, with the POI selected.
	private void forceSelectPOI(float centerX, float centerY,
			int poiId, float poiX, float poiY, int mapId) {
		MapRenderer renderer = MapRenderer.getShared();
		// The floor is set first, then the selection, then the view jumps to the POI's
		// coordinates.
		renderer.setCurrentFloorId(mapId);
		renderer.setSelectedPOIId(poiId);
		renderer.jumpToPosition(poiX, poiY);
	}

	private void clearSearhResult() {
		RoutingEngine.getShared().clearSearchResult();
	}

	/**
	 * pmpResetEngine calls this on its caller's thread, not through the GL thread.
	 */
	private void resetEngine() {
		RoutingEngine.getShared().clearSearchResult();
		MapRenderer.getShared().reset();
	}

	private void startLoadingScene() {
		MapRenderer.getShared().drawFrame();
	}

	/**
	 * The index is a position in the loaded map list, not a map id: with three maps, 3 or -1 is
	 * ignored, and 1 switches to the second map's id, cast to int.
	 */
	private void changeMapByIndex(int index) {
		ResponseData data = PMPDataManager.getInstance(null).getResponseData();
		if (data != null && index >= 0 && index < data.getMaps().size()) {
			MapRenderer.getShared().setCurrentFloorId((int) data.getMaps().get(index).getId());
		}
	}

	/**
	 * Unlike the other getters, this reads the engine directly on the calling thread, with no init
	 * gate.
	 */
	public int pmpGetCurrentNavitaionStep() {
		return RoutingEngine.getShared().getCurrentNavigationStep();
	}

	private float getMapScale() {
		return MapRenderer.getShared().getMapCoord().scale;
	}

	private float getLastSearchTotalTimeInSec() {
		return RoutingEngine.getShared().getNavigationTotalTime();
	}

	private float getLastSearchRemainTimeInSec() {
		return RoutingEngine.getShared().getNavigationTimeRemaining();
	}

	private float getLastSearchRemainDistanceInMeter() {
		return RoutingEngine.getShared().getNavigationDistanceRemaining();
	}

	private float getLastSearchTotalDistance() {
		return RoutingEngine.getShared().getNavigationTotalDistance();
	}

	private int getCurrentFloor() {
		return MapRenderer.getShared().getCurrentFloorId();
	}

	/**
	 * Each void pmp method queues its private counterpart with runVoidOnGlThread and is dropped
	 * before init.
	 */
	public void pmpNativeParseJson(final String json) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				nativeParseJson(json);
			}
		});
	}

	public void pmpOnIndoorLocationUpdate(final int floor,
			final PMPLocation location) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				// The location name is parsed as the map id. A name that is not numeric throws
				// NumberFormatException on the GL thread.
				onIndoorLocationUpdate(floor, location.getX(), location.getY(),
						location.getZ(), Integer.parseInt(location.getName()));
			}
		});
	}

	public void pmpOnExitIndoor() {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				onExitIndoor();
			}
		});
	}

	public void pmpOnCompassUpdate(final float angle) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				onCompassUpdate(angle);
			}
		});

	}

	/**
	 * The public setBeacons below sets the same renderer control on the caller's thread; this
	 * variant queues it on the GL thread.
	 */
	public void pmpSetBeacons(final List<PMPBeacon> beacons) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				setBeacons(beacons);
			}
		});
	}

	/**
	 * The engine update is gated but the preference write is not, so a value set before init is
	 * saved and later pushed by applyNewConfig. The write needs both fragment and preferences set.
	 */
	public void pmpSetDestinationThreshold(final float value) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				setDestinationThreshold(value);
			}
		});
		preferences
				.edit()
				.putFloat(
						fragment.getActivity().getString(
								R.string.Preference_DestinationThreshold),
						value).commit();
	}

	public void pmpSetPassDestinataionThreshold(final float value) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				setPassDestinataionThreshold(value);
			}
		});

		preferences
				.edit()
				.putFloat(
						fragment.getActivity().getString(
								R.string.Preference_PassDestinataionThreshold),
						value).commit();
	}

	public void pmpSetRerouteThreshold(final float value) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				setRerouteThreshold(value);
			}
		});
		preferences
				.edit()
				.putFloat(
						fragment.getActivity().getString(
								R.string.Preference_RerouteThreshold), value)
				.commit();
	}

	public void pmpSetEnableDebug(final boolean value) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				setEnableDebug(value);
			}
		});
		preferences
				.edit()
				.putBoolean(
						fragment.getActivity().getString(
								R.string.Preference_Debug), value).commit();
	}

	public void pmpSetMapMode(final int mode) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				setMapMode(mode);
			}
		});
	}

	/**
	 * Blocks until the GL thread answers; 0 when it cannot be reached.
	 */
	public int pmpGetMapMode() {
		Object obj = runOnGlThread("getMapMode");
		if (obj != null) {
			return (Integer) obj;
		}
		return 0;
	}

	public void pmpSetCompassTopOffsetPx(final int value) {
		if (isInitFinish) {
			runVoidOnGlThread(new Runnable() {

				@Override
				public void run() {
					setCompassTopOffsetPx(value);
				}
			});
		}
	}

	public void pmpSetCompassRightOffsetPx(final int value) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				setCompassRightOffsetPx(value);
			}
		});
	}

	public void pmpSetFloorControlContentInset(final float top,
			final float right, final float bottom, final float left) {
		if (isInitFinish) {
			runVoidOnGlThread(new Runnable() {

				@Override
				public void run() {
					setFloorControlContentInset(top, right, bottom, left);
				}
			});
		}
	}

	public void pmpSetMapControlEnabled(final boolean value) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				setMapControlEnabled(value);
			}
		});
	}

	public void pmpSetLocateMeButtonContentInset(final float x, final float y) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				setLocateMeButtonContentInset(x, y);
			}
		});
	}

	public void pmpShowOverViewMode(final float originalX,
			final float originalY, final float textureSizeWidth,
			final float textureSizeHeight, final float offsetX,
			final float ofsetY, final boolean isUIView) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				showOverViewMode(originalX, originalY, textureSizeWidth,
						textureSizeHeight, offsetX, ofsetY, isUIView);
			}
		});
	}

	public void pmpHideOverViewMode() {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				hideOverViewMode();
			}
		});
	}

	public boolean pmpIsEnableOverViewMode() {
		Object obj = runOnGlThread("isEnableOverViewMode");
		if (obj != null) {
			return (Boolean) obj;
		}
		return false;
	}

	public int pmpGetLangId() {
		Object obj = runOnGlThread("getLangId");
		if (obj != null) {
			return (Integer) obj;
		}
		return -1;
	}

	/**
	 * Boxed arguments are matched to the private (int, int, boolean) signature; null when not
	 * ready or when the lookup or call fails.
	 */
	public ArrayList<PathResult> pmpSearchPossiblePath(final int startNodeID,
			final int endNodeID, final boolean isWheelchair) {
		Object obj = runOnGlThread("searchPossiblePath", startNodeID,
				endNodeID, isWheelchair);
		if (obj != null) {
			return (ArrayList<PathResult>) obj;
		}
		return null;
	}

	public void pmpSetCurrentPathResult(final int pathResultIndex) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				setCurrentPathResult(pathResultIndex);
			}
		});
	}

	public ArrayList<PathResult> pmpSearchPossiblePathByPOI(
			final int startPOIID, final int endPOIID,
			final boolean isWheelchair) {
		Object obj = runOnGlThread("searchPathByPOI", startPOIID, endPOIID,
				isWheelchair);
		if (obj != null) {
			return (ArrayList<PathResult>) obj;
		}
		return null;
	}

	public void pmpForceSelectPOI(final float centerX, final float centerY,
			final int poiId, final float poiX, final float poiY,
			final int mapId) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				forceSelectPOI(centerX, centerY, poiId, poiX, poiY,
						mapId);
			}
		});
	}

	public void pmpClearSearhResult() {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				clearSearhResult();
			}
		});
	}

	/**
	 * Resets on the calling thread, then clears the init flag, so every gated call does nothing
	 * until pmpInit succeeds again.
	 */
	public void pmpResetEngine() {
		resetEngine();
		isInitFinish = false;
	}

	/**
	 * Must run on a thread with a Looper, since new Handler() binds to it, and after
	 * getSharedConfig(fragment) has set the fragment.
	 */
	public void pmpInit() {
		Handler handler = new Handler();
		// Checks after 100 ms and posts itself again every 100 ms while the map view is in layout.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if ((fragment == null)
						|| !(fragment instanceof PMPMapFragmentDeprecated)) {
					Log.d(TAG,
							"Please call pmpInit with Cocos2dxActivity reference!!!");
					return;
				}
				// Retry later while the map view is still being laid out.
				if (!fragment.getMapView().isInLayout()) {
					// Set before the dispatch, because runVoidOnGlThread and the blocking config
					// read in loadDefaultConfigIfNeeded both return early while it is false.
					isInitFinish = true;
					runVoidOnGlThread(new Runnable() {

						@Override
						public void run() {
							init();
						}
					});

					loadDefaultConfigIfNeeded();
				} else {
					pmpInit();
				}
			}
		}, 100);

	}

	public void pmpStartLoadingScene() {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				startLoadingScene();
			}
		});
	}

	public void pmpChangeMapByIndex(final int index) {
		runVoidOnGlThread(new Runnable() {

			@Override
			public void run() {
				changeMapByIndex(index);
			}
		});
	}

	public float pmpGetMapScale() {
		Object obj = runOnGlThread("getMapScale");
		if (obj != null) {

			return (Float) obj;
		}
		return 0;
	}

	/**
	 * Null before init or while the fragment is hidden; loadDefaultConfigIfNeeded then seeds only
	 * the debug flag.
	 */
	public NativeMapConfig pmpGetNativeMapConfig() {
		final Object obj = runOnGlThread("getMapConfig");
		if (obj != null) {
			return (NativeMapConfig) obj;
		}
		return null;
	}

	/**
	 * The search time and distance getters return -1 when the engine cannot be reached.
	 */
	public float pmpGetLastSearchTotalTimeInSec() {
		Object obj = runOnGlThread("getLastSearchTotalTimeInSec");
		if (obj != null) {
			return (Float) obj;
		}
		return -1;
	}

	public float pmpGetLastSearchRemainTimeInSec() {
		Object obj = runOnGlThread("getLastSearchRemainTimeInSec");
		if (obj != null) {
			return (Float) obj;
		}
		return -1;
	}

	public float pmpGetLastSearchRemainDistanceInMeter() {
		Object obj = runOnGlThread("getLastSearchRemainDistanceInMeter");
		if (obj != null) {
			return (Float) obj;
		}
		return -1;
	}

	public float pmpGetLastSearchTotalDistance() {
		Object obj = runOnGlThread("getLastSearchTotalDistance");
		if (obj != null) {
			return (Float) obj;
		}
		return -1;
	}

	public float pmpGetCurrentFloor() {
		Object obj = runOnGlThread("getCurrentFloor");
		if (obj != null) {
			// getCurrentFloor is native int, so reflection yields an Integer
			return (Integer) obj;
		}
		return -1;
	}

	/**
	 * Stored through PMPUtil's store; both AR settings read as true until set.
	 */
	public void setEnableARNavigation(Context context, boolean value) {
		SharedPreferences.Editor editor = PMPUtil.getPreferences(context).edit();
		editor.putBoolean(SettingEnableARNavigation, value);
		editor.commit();
	}

	public boolean getEnableARNavigation(Context context) {
		return PMPUtil.getPreferences(context).getBoolean(
				SettingEnableARNavigation, true);
	}

	public void setShowARReminder(Context context, boolean value) {
		SharedPreferences.Editor editor = PMPUtil.getPreferences(context).edit();
		editor.putBoolean(SettingShowARReminder, value);
		editor.commit();
	}

	public boolean getShowARReminder(Context context) {
		return PMPUtil.getPreferences(context).getBoolean(SettingShowARReminder,
				true);
	}

	public boolean isInitFinish() {
		return isInitFinish;
	}

	/**
	 * 0 with no instance or fragment; otherwise read from ViewAngleHelper for the fragment's
	 * context.
	 */
	public static float getHorizontalViewAngle() {
		if (instance != null) {
			if (instance.fragment instanceof PMPMapFragmentDeprecated) {
				return ViewAngleHelper.getInstance(
						instance.fragment.getContext()).getHorizontalViewAngle();
			}
		}
		return 0;
	}

	public void setBeacons(List<PMPBeacon> beacons) {
		MapRenderer.getShared().setControl("beacons", beacons);
	}

	/**
	 * Runs on the caller's thread with no init gate.
	 */
	public void setWalkingDistanceBuffer(
			float walkingDistanceBuffer) {
		MapRenderer.getShared().setControl("walkingDistanceBuffer", walkingDistanceBuffer);
	}

	private static String SettingEnableARNavigation = "EnableARNavigation";
	private static String SettingShowARReminder = "ShowARReminder";

}
