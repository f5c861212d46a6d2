package com.fensara.mapsdk.app;
import android.animation.LayoutTransition;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.zenmeria.pmpmap.PMPAugmentedRealityCallback;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.zenmeria.pmpmap.PMPMapConfig;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerCallback;
import com.zenmeria.pmpmap.analytics.AnalyticsLogger;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.fensara.mapsdk.app.adapter.FloorSelection;
import com.fensara.mapsdk.app.adapter.POIGroupAdapter;
import com.fensara.mapsdk.app.view.POIGroupFooterView;
import com.fensara.mapsdk.app.view.RouteOverviewHeaderView;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.sands.Category;
import com.fensara.mapsdk.cms.model.sands.Merchant;
import com.fensara.mapsdk.cms.model.sands.Tags;
import com.fensara.mapsdk.utils.PMPUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class PMPMapFragment extends Fragment implements TextToSpeech.OnInitListener, Toolbar.OnMenuItemClickListener, PMPAugmentedRealityCallback, PMPIndoorLocationManager.LocationListener2, PMPMapControllerCallback, CoreEngineListener {

    private FrameLayout contentLayout;
    FrameLayout mapContainer;
    private Toolbar toolbar;
    private POIGroupFooterView poiGroupFooter;
    private RouteOverviewHeaderView routeOverviewHeader;
    private ListView poiListView;
    private ImageButton chooseStartButton;
    private ImageView arIcon2;
    boolean arViewActive = false;
    private FloorSelection mapListAdapter;
    private boolean filterApplied;
    private boolean isPoiListMode;
    private boolean isBackPressed;


    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            cancelHideTimer();
        }
    }
    public class ViewModeTask extends TimerTask {
        @Override
        public void run() {
            runCloseListener();
        }
    }

    public void showPOIGroupIfNeeded() {
        Log.v("Map Fragment", "showPoiGroupOfNeeded");
        // In view mode 5 the arguments are not turned into a POI list.
        if (getViewMode() == 5) {
            return;
        }

        // Arguments are resolved off the main thread and applied on it. The String[1] passed to
        // execute holds a single null that loadPoiArguments never reads.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadPoiArguments((String[]) params);
            }

            @Override
            protected void onPostExecute(Object args) {
                applyPoiArguments((HashMap<String, Object>) args);
            }

            protected HashMap<String, Object> loadPoiArguments(String... args) {
                HashMap<String, Object> params = new HashMap<>();
                Bundle argsBundle = getArguments();
                if (argsBundle == null) {
                    return params;
                }
                final String[] poiIds = argsBundle.getStringArray("POI_IDS");
                final String brandId = argsBundle.getString("BRAND_ID");
                String selectedPoiExternalId = argsBundle.getString("SELECTED_POI_EXTERNALID");
                String poiCategoryId = argsBundle.getString("POI_CATEGORY_ID");
                List<Pois> pois = new ArrayList<>();
                String title = "";
                String floorName = argsBundle.getString("FLOOR_NAME");
                if (!TextUtils.isEmpty(floorName)) {
                    ArrayList<Maps> mapList = PMPDataManager.getInstance((Context) null).getResponseData().getMaps();
                    for (Maps maps : mapList) {
                        // The first map whose name equals FLOOR_NAME wins. "MAP" is left out when
                        // nothing matches.
                        if (maps.getName().equals(floorName)) {
                            params.put("MAP", maps);
                            break;
                        }
                    }
                }
                if (poiIds != null && poiIds.length != 0) {
                    List<String> names = new ArrayList<>();
                    // Each id takes the first POI whose external id matches. Ids with no match are
                    // skipped, so pois can be shorter than poiIds.
                    for (String id : poiIds) {
                        for (Pois p : PMPDataManager.getInstance((Context) null).getResponseData().getPois()) {
                            if (p.getExternalId() != null && p.getExternalId().equals(id)) {
                                pois.add(p);
                                names.add(PMPUtil.getLocalizedName(p.getName()));
                                break;
                            }
                        }
                    }
                    title = argsBundle.getString("POI_TITLE", null);
                    if (TextUtils.isEmpty(title)) {
                        // Without POI_TITLE, the title joins the localized names, e.g. "A / B". It
                        // stays "" when no ids were given.
                        title = TextUtils.join(" / ", names);
                    }
                }
                params.put("selectedPoiExternalId", selectedPoiExternalId);
                params.put("poiIds", poiIds);
                params.put("pois", pois);
                params.put("title", title);
                params.put("brandId", brandId);
                params.put("poiCategoryId", poiCategoryId);
                return params;
            }

            protected void applyPoiArguments(HashMap<String, Object> args) {
                if (args == null) {
                    return;
                }
                String[] poiIds = (String[]) args.get("poiIds");
                String selectedPoiExternalId = (String) args.get("selectedPoiExternalId");
                String title = (String) args.get("title");
                String brandId = (String) args.get("brandId");
                String poiCategoryId = (String) args.get("poiCategoryId");
                List<Pois> pois = (List<Pois>) args.get("pois");
                Maps maps = (Maps) args.get("MAP");
                if (maps != null) {
                    setSelectedMap(maps, true);
                    PMPMapController.getInstance().setCurrnetFloorById((int) maps.getId());
                }
                Log.d("Map Fragment", "POI_IDS: " + poiIds);
                Log.d("Map Fragment", "SELECTED_External_POI_IDS: " + selectedPoiExternalId);
                Log.d("Map Fragment", "BRAND_ID:" + brandId);
                Log.d("Map Fragment", "poiCategoryId: " + poiCategoryId);

                // Focus is on only when no POI is preselected and more than one id was passed. A
                // single id or a preselected POI disables it.
                boolean hasMultiplePois = poiIds != null && poiIds.length > 1;
                boolean showPoiList = true;
                if (selectedPoiExternalId != null && !selectedPoiExternalId.equals("")) {
                    showPoiList = false;
                }else if(hasMultiplePois){
                    showPoiList = true;
                }else{
                    showPoiList = false;
                }

                PMPMapFragment.this.showPOIListOnMap(pois, title, poiIds != null && poiIds.length > 1, showPoiList, null);

            }
        }.execute(new String[1]);
    }


    /**
     * This is the same view mode that list mode selects in onReady.
     */
    public void showPOIGroupList() {
        setViewMode(3);

    }

    public void showPOIListOnMap(List<Pois> poiList, Object title, boolean listMode, boolean focus, Pois selectedPoi) {
        // Ignore new requests while the previous list is still being laid out
        if(isBackPressed){
            return;
        }
        Log.d("Map Fragment", "showPOIListOnMap");
        // A null or empty list skips focusing and indicators and leaves the busy flag unchanged.
        // The toolbar and adapter setup below still run.
        if (poiList == null || poiList.size() == 0) {
        } else {
            isBackPressed = true;
            if (getView() != null) {
                ((ViewGroup) getView()).getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
            }
            isPoiListMode = listMode;
            HashMap<Integer, String> indicatorMap = new HashMap<>();
            float maxX = Float.MIN_VALUE;
            float maxY = Float.MIN_VALUE;
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            List<Integer> poiIds = new ArrayList<>();
            String floorName = null;
            if (getArguments() != null) {
                floorName = getArguments().getString("FLOOR_NAME");
            }
            Pois firstPoiOnFloor = null;
            for (Pois poi : poiList) {
                poiIds.add((int) poi.getId());
                if (focus) {
                    int count = 0;
                    if (indicatorMap.containsKey((int) poi.getMapId())) {
                        // Counts per map id are kept as strings. For example, three POIs on map 2
                        // give {2: "3"}. The map is filled only when focus is true, so it is
                        // otherwise passed empty.
                        count = Integer.parseInt(indicatorMap.get((int) poi.getMapId()));
                    }
                    count++;
                    indicatorMap.put((int) poi.getMapId(), count + "");
                }

                if (mapListAdapter != null && firstPoiOnFloor == null && poi.getMapId() == mapListAdapter.getSelectedMap().getId()) {
                    firstPoiOnFloor = poi;
                }

                if (mapListAdapter != null && poi.getMapId() == mapListAdapter.getSelectedMap().getId()) {
                    minX = (float) Math.min(minX, poi.getX());
                    minY = (float) Math.min(minY, poi.getY());
                    maxX = (float) Math.max(maxX, poi.getX());
                    maxY = (float) Math.max(maxY, poi.getY());
                }
            }
            PMPMapController.getInstance().deselectAllPOI();
            if (focus) {
                PMPMapController.getInstance().setFocusPOIIds(poiIds);
            } else {
                PMPMapController.getInstance().setFocusPOIIds(new ArrayList<Integer>());

            }
            changeMapIndicator(indicatorMap, true);
        }
        // A selected POI is looked up only when the caller passed none. It is resolved against the
        // server response, not the data manager.
        if (selectedPoi == null) {
            Bundle argsBundle = getArguments();
            if (argsBundle != null) {
                argsBundle = getArguments();

                String selectedPoiExternalId = argsBundle.getString("SELECTED_POI_EXTERNALID");
                if (selectedPoiExternalId != null && !selectedPoiExternalId.equals("")) {
                    ArrayList<Pois> pois = PMPServerManager.getShared(getContext()).getServerResponse().getPois();
                    for (int i = 0; i < pois.size(); i++) {
                        if (selectedPoiExternalId.equals(pois.get(i).getExternalId())) {
                            selectedPoi = pois.get(i);
                            // The consumed external id is written back as "", which both checks
                            // treat as absent, so later calls do not select the same POI again.
                            argsBundle.putString("SELECTED_POI_EXTERNALID", "");
                            setArguments(argsBundle);
                            break;
                        }
                    }
                }
            }

        }

        // Category and Merchant names are localized, Tags names are used as is. A String title or
        // a selected POI leaves the toolbar title unchanged.
        if (title != null && title instanceof Category) {
            toolbar.setTitle(PMPUtil.getLocalizedName(((Category) title).getName()));
        } else if (title != null && title instanceof Tags) {
            toolbar.setTitle(((Tags) title).getName());
        } else if (title != null && title instanceof Merchant) {
            toolbar.setTitle(PMPUtil.getLocalizedName(((Merchant) title).getName()));
        } else if (selectedPoi != null) {

        } else if (title != null && title instanceof String) {

        }
        centerToolbarTitle(toolbar);
        PMPMapConfig.getSharedConfig().pmpSetMapMode(0);


        POIGroupAdapter adapter = new POIGroupAdapter();
        // selectedPoi may be reassigned above, so the callback captures this final copy; Java lets
        // anonymous classes capture only effectively final locals.
        final Pois selectedPoiInListMode = selectedPoi;
        adapter.setCallback(new POIGroupAdapter.PoiListSheetCallback() {
            @Override
            public void onReady() {
                if (poiList != null && !poiList.isEmpty()) {
                    // The footer gets the content height minus the toolbar height, e.g. 1800 - 150
                    // = 1650 px.
                    poiGroupFooter.setGroupAdapter(adapter, contentLayout.getHeight() - toolbar.getHeight());
                }

                // List mode uses view mode 3. Otherwise, zero or one POI uses 0 and more than one
                // uses 6.
                if (listMode) {
                    setViewMode(3);
                } else {
                    if (poiList == null || poiList.size() <= 1) {
                        setViewMode(0);
                    } else {
                        setViewMode(6);
                    }
                }

                DisplayMetrics dm = getResources().getDisplayMetrics();

                // Pixels are converted to dp. For example, 1080 px at density 2.75 is about 392.7
                // dp, so the POI is centred at about 196.4 dp.
                float w_dp = dm.widthPixels / dm.density;
                float h_dp = dm.heightPixels / dm.density;

                if (selectedPoiInListMode != null) {
                    CoreEngine.getInstance().setMapMode(0);
                    setSelectedPOI(selectedPoiInListMode);
                    PMPMapController.getInstance().setSelectedPOIId((int) selectedPoiInListMode.getId());
                    PMPMapController.getInstance().jumpToPosition((float) selectedPoiInListMode.getX(), (float) selectedPoiInListMode.getY(), w_dp / 2, h_dp / 2);
                }
                if (getView() != null) {
                    ((ViewGroup) getView()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                }
                isBackPressed = false;
            }
        });
        adapter.setPois(poiList);
        adapter.setOnPoiSelectedListener(new POIGroupAdapter.OnPoiSelectedListener() {
            @Override
            public void onPoiSelected(Pois poi) {
                CoreEngine.getInstance().setMapMode(0);
                setSelectedPOI(poi);
                PMPMapController.getInstance().setSelectedPOIId((int) poi.getId());

                DisplayMetrics dm = getResources().getDisplayMetrics();
                PMPMapController.getInstance().jumpToPosition((float) poi.getX(), (float) poi.getY(), (dm.widthPixels / dm.density) / 2, (dm.heightPixels / dm.density) / 2);

                HashMap<String, Object> params = new HashMap<>();
                params.put("selected_poi_id", poi.getExternalId());
                // "1" marks a selection made while filterApplied is set.
                params.put("from_external", filterApplied ? "1" : "0");
                AnalyticsLogger.getInstance().logEvent("Search_Multi_Floors_Poi", params);
            }
        });
    }

    public void showPOIListOnMap(List<Pois> poiList, Object title, boolean listMode, boolean focus, boolean showSheet, boolean animation) {
        // This overload ignores listMode, focus, showSheet and animation. It derives list mode and
        // focus from the size alone, so poiList must not be null.
        showPOIListOnMap(poiList, title, poiList.size() > 1, poiList.size() > 1, null);
    }

    public interface FragmentCallback {
        void onPrimaryAction();
        void onSecondaryAction();
    }
}
