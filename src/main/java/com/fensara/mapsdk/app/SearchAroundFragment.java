/*
 * Narrows the base search list to POIs within a walk of a gate, or of the user, and may reopen the
 * map's POI group on close. SearchFragment calls loadPois while building its view; close runs the
 * base pop first and then calls back into the map fragment.
 */
package com.fensara.mapsdk.app;

import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.PMPPOIByDuration;
import com.fensara.mapsdk.cms.model.Pois;

import java.util.ArrayList;
import java.util.List;

/**
 * Search around a gate (ARGS_GATE) or, without one, around the user: the POIs within a walk of
 * SEARCH_DURATION seconds, nearest first. ARGS_BACK_TO_BROWSING closing brings back the POI group
 * of the map's arguments.
 */
public class SearchAroundFragment extends SearchFragment {
    public static final String ARGS_GATE = "ARGS_GATE";
    public static final String ARGS_BACK_TO_BROWSING = "ARGS_BACK_TO_BROWSING";
    /**
     * 10 * 60 = 600, passed as the same duration limit to both filters.
     */
    private static final float SEARCH_DURATION = 10 * 60;

    @Override
    protected String getTitle() {
        return getString(R.string.PMPMAP_SEARCH_AROUND_GATE);
    }

    @Override
    protected List<Pois> loadPois() {
        // Gate is null when there are no arguments or no gate in them, and the search then centres
        // on the user.
        Pois gate = getArguments() != null ? (Pois) getArguments().getParcelable(ARGS_GATE) : null;
        List<PMPPOIByDuration> around = gate != null
                ? PMPPOIByDuration.filterAroundPOIByDuration(gate, SEARCH_DURATION)
                : PMPPOIByDuration.filterAroundMeByDuration(SEARCH_DURATION);
        // Rows are re-added one at a time through addDurationPOI rather than copied, so the list
        // takes whatever order that helper builds.
        List<PMPPOIByDuration> sorted = new ArrayList<>();
        for (PMPPOIByDuration poiByDuration : around) {
            PMPPOIByDuration.addDurationPOI(poiByDuration, sorted);
        }
        List<Pois> pois = new ArrayList<>();
        for (PMPPOIByDuration poiByDuration : sorted) {
            // The gate itself is dropped by id; with no gate, nothing is dropped.
            if (gate == null || poiByDuration.poi.getId() != gate.getId()) {
                pois.add(poiByDuration.poi);
            }
        }
        return pois;
    }

    @Override
    protected void close() {
        super.close();
        PMPMapFragment mapFragment = getMapFragment();
        // A missing ARGS_BACK_TO_BROWSING key reads as false, so only a caller that set it to true
        // gets the POI group back.
        if (mapFragment != null && getArguments() != null && getArguments().getBoolean(ARGS_BACK_TO_BROWSING)) {
            mapFragment.showPOIGroupIfNeeded();
        }
    }
}
