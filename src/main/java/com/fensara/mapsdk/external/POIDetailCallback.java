package com.fensara.mapsdk.external;

/**
 * Client hooks for POI bookmarks and sharing. POI ids are strings, and bookmark status is read
 * back from the client through retrievePOIBookmarkStatus.
 */
public interface POIDetailCallback {
    /**
     * Need to save/update the bookmark status at the SDK client.
     * @param pPOIID poi id
     */
    boolean retrievePOIBookmarkStatus(String pPOIID);

    /**
     * The callback of bookmarking a POI
     * @param pPOIID poi id
     */
    void onBookmarkClicked(String pPOIID);

    /**
     * The callback of sharing a POI
     * @param pTitle poi title
     * @param pShortenURL poi url
     */
    void onShareButtonClicked(String pPOIID, String pTitle, String pDescription, String pShortenURL);

    /**
     * The callback of sharing a POI
     * @param pBrandId brand id
     * @param pShareString custom share string
     */
    void onBrandShareButtonClicked(String pBrandId, String pShareString);
}
