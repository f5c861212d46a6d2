/*
 * Holds one shared copy of the map response data and hands it to the routing engine.
 * setResponseData stores the data and adds a shared-location POI to it. nativeParseJson must come
 * after it, since it passes the stored data on and sets the initialized flag. The static language
 * lookup reads the same instance, so it returns 0 until data is set.
 */
package com.zenmeria.pmpmap;

import android.content.Context;

import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.sands.SandsResponseData;
import com.fensara.mapsdk.cms.model.Languages;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.sands.Name;
import com.zenmeria.pmpmap.core.RoutingEngine;

import java.util.ArrayList;

public class PMPDataManager {

	private static PMPDataManager instance;

	private Context context;
	private boolean initialized = false;
	private ResponseData responseData;

	/**
	 * Hands the map data, already parsed and set here (jsonString is its source), to the routing
	 * engine, which builds its graph from it.
	 */
	public void nativeParseJson(String jsonString, boolean isLocalData) {
		RoutingEngine.getShared().setResponseData(responseData);
		// The flag is set even if no data has been stored yet. isInitialized reports this flag,
		// while isDataReady checks the data itself.
		initialized = true;
	}

	/**
	 * Sets the Sands data parsed from jsonString over the current one, and hands the map data to the
	 * routing engine again.
	 */
	public void nativeParseSandsJsonToOverrideDataManagerMapObject(String jsonString) {
		PMPServerManager server = PMPServerManager.getShared(context);
		// The Sands data goes to the server manager, not into responseData, and the routing engine
		// receives the same responseData object again.
		server.setSandsResponseData(server.parseJson(jsonString, SandsResponseData.class));
		RoutingEngine.getShared().setResponseData(responseData);
	}

	/**
	 * Returns the id of the first language whose code matches, ignoring case, so "EN" matches
	 * "en". It returns 0 when there is no instance, no data, no language list or no match.
	 */
	public static int getLanguageIdByCode(String code) {
		if (PMPDataManager.instance == null) {
			return 0;
		}
		int languageId = 0;
		ResponseData resp = PMPDataManager.instance.getResponseData();
		if (resp != null) {
			ArrayList<Languages> languages = resp.getLanguages();
			if (languages != null) {
				for (Languages lang:languages) {
					if (lang.getCode().equalsIgnoreCase(code)) {
						languageId = (int) lang.getId();
						break;
					}
				}
			}
		}
		return languageId;
	}

	/**
	 * The first call creates the instance and fixes the context used for the server manager, and
	 * later contexts are ignored.
	 */
	public static PMPDataManager getInstance(Context context) {
		if (PMPDataManager.instance == null) {
			PMPDataManager.instance = new PMPDataManager();
			PMPDataManager.instance.context = context;
		}
		return PMPDataManager.instance;
	}

	public ResponseData getResponseData() {
		return responseData;
	}

	public ResponseData getData() {
		return responseData;
	}

	/**
	 * True once the map data is set, so screens can read it.
	 */
	public boolean isDataReady() {
		return responseData != null;
	}

	/**
	 * Expects non-null data with a POI list. Each call registers the shared names with the server
	 * manager and appends one more POI with the shared ids, so calling it twice on the same data
	 * adds that POI twice.
	 */
	public void setResponseData(ResponseData responseData) {
		this.responseData = responseData;
		// Builds three names with language ids 6, 7 and 8 for the shared POI.
		ArrayList<Name> nameList = new ArrayList<Name>();
		Name nameEn = new Name();
		nameEn.setLanguageId(6);
		nameEn.setContent("Shared Location");
		Name nameZH = new Name();
		nameZH.setLanguageId(7);
		nameZH.setContent("\u5206\u4eab\u5730\u9ede");
		Name nameCN = new Name();
		nameCN.setLanguageId(8);
		nameCN.setContent("\u5206\u4eab\u5730\u70b9");
		nameList.add(nameEn);
		nameList.add(nameZH);
		nameList.add(nameCN);
		PMPServerManager
				.getShared(context)
				.addPoiWith(nameList,
						PMPServerManager.SHARED_POI_ID,
						PMPServerManager.SHARED_POI_EXTERNAL_ID);

		Pois p = new Pois();
		ArrayList<com.fensara.mapsdk.cms.model.Name> pn = new ArrayList<com.fensara.mapsdk.cms.model.Name>();
		com.fensara.mapsdk.cms.model.Name name = new com.fensara.mapsdk.cms.model.Name();
		name.setLanguageId(6);
		name.setContent("");
		name = new com.fensara.mapsdk.cms.model.Name();
		name.setLanguageId(6);
		name.setContent("");
		name = new com.fensara.mapsdk.cms.model.Name();
		name.setLanguageId(6);
		name.setContent("");
		p.setName(pn);
		p.setId(PMPServerManager.SHARED_POI_ID);
		p.setExternalId(PMPServerManager.SHARED_POI_EXTERNAL_ID);
		this.responseData.getPois().add(p);
	}

	public boolean isInitialized() {
		return initialized;
	}

}
