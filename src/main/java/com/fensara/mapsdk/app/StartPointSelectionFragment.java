package com.fensara.mapsdk.app;

import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.model.Pois;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the start of a route overview when there is no location fix: every POI except the
 * destination (ARGS_DESTINATION). The pick becomes the route's start through
 * selectLocationForPath; closing without one redraws the route as it was.
 */
public class StartPointSelectionFragment extends SearchFragment {
    public static final String ARGS_DESTINATION = "ARGS_DESTINATION";
    private boolean picked;

    @Override
    protected String getTitle() {
        return getString(R.string.PMPMAP_CHOOSE_START_POINT);
    }

    @Override
    protected List<Pois> loadPois() {
        Pois destination = getArguments() != null ? (Pois) getArguments().getParcelable(ARGS_DESTINATION) : null;
        List<Pois> pois = new ArrayList<>();
        for (Pois poi : super.loadPois()) {
            if (destination == null || poi.getId() != destination.getId()) {
                pois.add(poi);
            }
        }
        return pois;
    }

    @Override
    protected void onPoiPicked(Pois poi) {
        picked = true;
        PMPMapFragment mapFragment = getMapFragment();
        close();
        if (mapFragment != null) {
            mapFragment.selectLocationForPath(poi);
        }
    }

    @Override
    protected void close() {
        super.close();
        PMPMapFragment mapFragment = getMapFragment();
        if (!picked && mapFragment != null) {
            mapFragment.closeSelectLocation();
        }
    }
}
