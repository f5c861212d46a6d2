package com.fensara.mapsdk.cms;

import com.fensara.mapsdk.cms.model.SaveUserFlightResponse;
import com.fensara.mapsdk.cms.model.SaveUserLocationResponse;
import com.fensara.mapsdk.external.PMPMapSDK;

import java.util.ArrayList;

/**
 * Holds what the CMS keeps for this device: the saved flight (its gate and times) and the saved
 * location (how long promotions stay shown). load() asks the CMS for both.
 */
public class CmsDataManager {
    public static final String USER_FLIGHT_API = "getUserFlightAction.do";
    public static final String USER_LOCATION_API = "getUserLocationAction.do";

    private static CmsDataManager instance;

    private SaveUserFlightResponse savedFlightResponse;
    private SaveUserLocationResponse saveUserLocationResponse;

    public static synchronized CmsDataManager getInstance() {
        if (instance == null) {
            instance = new CmsDataManager();
        }
        return instance;
    }

    /**
     * Posts this device's id (as PMPServerManager.callApi does) to the flight and location APIs and
     * keeps each answer that parses; a failed request keeps the previous one.
     */
    public void load() {
        final PMPServerManager server = PMPServerManager.getShared();
        server.callApi(PMPMapSDK.SERVER_URL_PREFIX + USER_FLIGHT_API, response -> {
            SaveUserFlightResponse flight = server.parseJson(response, SaveUserFlightResponse.class);
            if (flight != null) {
                savedFlightResponse = flight;
            }
        }, error -> { }, true, new ArrayList<>());
        server.callApi(PMPMapSDK.SERVER_URL_PREFIX + USER_LOCATION_API, response -> {
            SaveUserLocationResponse location = server.parseJson(response, SaveUserLocationResponse.class);
            if (location != null) {
                saveUserLocationResponse = location;
            }
        }, error -> { }, true, new ArrayList<>());
    }

    public SaveUserFlightResponse getSavedFlightResponse() {
        return savedFlightResponse;
    }

    public SaveUserLocationResponse getSaveUserLocationResponse() {
        return saveUserLocationResponse;
    }
}
