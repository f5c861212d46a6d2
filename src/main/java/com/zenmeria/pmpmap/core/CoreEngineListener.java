/*
 * Callbacks a navigation engine sends to whoever implements this interface, on top of the location
 * updates inherited from PMPIndoorLocationManager.LocationListener2. They cover route events, step
 * instruction refreshes with remaining time and distance, area and promotion zone changes, lift
 * and shuttle bus entries given as coordinates, and camera orientation. The interface itself fixes
 * no order of calls.
 */
package com.zenmeria.pmpmap.core;

import com.zenmeria.pmpmap.PMPIndoorLocationManager;
import com.fensara.mapsdk.cms.model.Areas;
import com.fensara.mapsdk.cms.model.Promotions;

public interface CoreEngineListener extends PMPIndoorLocationManager.LocationListener2 {
    void onReroute();

    void onArrivalDestination();

    void onBypassDestination();

    void onResetBypassDest();

    void onMapModeChanged(int pathType);

    void onEngineInitialDone();

    /**
     * Instruction refresh
     */
    void onStepStepMessageUpdate(int navigationStep, String stepMessage, String poiMessage, String iconName, float remainingTime, float remainingDistance);

    void onAreaChanged(Areas area);

    /**
     * Carries the path type of the step the user enters, with its instruction and icon name.
     */
    void onPathTypeChecked(int pathType, String instruction, String iconName);

    void onInZone(Promotions promotion, boolean isResume);

    void onShopNearByPromoMessage(int number, int type);

    void onEntryLiftDetected(double latitude, double longitude);

    void onEntryShuttleBusDetected(double latitude, double longitude);

    void onClearSearchResult();

    void onCoreEngineDidLocationExitRegion();

    void onCameraFacedDown();

    void onCameraFacedFront();

}
