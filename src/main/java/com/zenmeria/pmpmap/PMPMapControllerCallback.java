package com.zenmeria.pmpmap;

/**
 * Map engine events; PMPMapController delivers each to every registered listener on the main
 * thread.
 */
public interface PMPMapControllerCallback {
    /**
     * Call when a POI has been selected
     * @param identifier identifier of the selected POI
     */
    void onPOISelect(int identifier);

    /**
     * Call when the selected POI has been unselected
     */
    void onDeselectAllPOI();

    /**
     * Call when the map scene has been initiated
     */
    void onMapSceneInitated();

    /**
     * Call when the map coordinates have been updated
     * @param coord updated map coordinates
     */
    void onMapCoordUpdate(Coord coord);
}
