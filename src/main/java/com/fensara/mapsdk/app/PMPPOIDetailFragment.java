/*
 * Shows the detail screen for one point of interest, or for all branches of one brand, built from
 * the cached server response. init picks the mode from the arguments and fills the shared pois
 * list and the brand, eshop, website and bookmark flags. It orders the rows by travel duration
 * when a last location exists, or by restriction and area otherwise. PoiDetailAdapter turns that
 * state into an image row, an action row, one shop row per POI, a website row and a description
 * row. Buttons in those rows place calls, open a map, website or eshop, share or bookmark, several
 * of them through host callbacks from PMPMapSDK. When the server response is not loaded yet, init
 * waits for the engine's first report.
 */
package com.fensara.mapsdk.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.PMPMapControllerObserver;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmap.core.CoreEngineListener;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.PMPPOIByDuration;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Areas;
import com.fensara.mapsdk.cms.model.Brands;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.Promotions;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.location.PMPBeacon;
import com.fensara.mapsdk.location.PMPBeaconType;
import com.fensara.mapsdk.location.PMPLocation;
import com.fensara.mapsdk.location.PMPLocationManagerError;
import com.fensara.mapsdk.utils.PMPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads either POI_ID or BRAND_ID from its arguments. A non-empty BRAND_ID takes precedence and
 * puts init into brand mode; otherwise POI_ID picks a single POI.
 */
public class PMPPOIDetailFragment extends Fragment {
    /**
     * Argument keys read in onCreateView. POI_ID may hold the numeric id written without decimals,
     * or a POI's external id.
     */
    public static final String POI_ID = "PMP_POI_ID";
    public static final String BRAND_ID = "PMP_BRAND_ID";
    /**
     * Copied from the arguments in onCreateView and matched in init only when brandId is null or
     * empty.
     */
    public String poiId;
    private View shareButton;
    /**
     * In brand mode this is true once a brand with a matching external id is found. In POI mode it
     * is true when the POI's brand id is non-zero, even if no brand record carries that id.
     */
    private boolean hasBrand;
    /**
     * Controls whether row 1 offers a shop-online button. init sets it only after assigning brand,
     * which openEshop relies on.
     */
    private boolean hasEshop;
    private String brandIdString;
    private String brandId; // matched against the brand's external id
    private Brands brand;
    /**
     * Set when a listed POI has a non-empty url. It decides between the website row and a dummy
     * row, and it also shapes the last shop row's corners.
     */
    private boolean hasWebsite;
    /**
     * Rows of the list in display order. init clears and rebuilds it, and the adapter, share, call
     * and map actions index into it. Index 0 supplies the title, image, website and description.
     */
    private ArrayList<Pois> pois = new ArrayList<>();
    private ListView listView;
    private PoiDetailAdapter adapter = new PoiDetailAdapter();
    /**
     * Index into pois that showPoiOnMap hands to mapReadyCallback and callPoi hands to the
     * permission result. Both flows write the same field, so the most recent action decides which
     * POI is used.
     */
    private int selectedIndex;
    private View loadingView;
    private TextView titleView; // lblHeadTitle
    private ImageButton backButton;
    /**
     * Filled by init from the host's bookmark callback. It only sets the switch's starting state
     * and is not updated when the switch is toggled.
     */
    private boolean bookmarked; // isBookmarked
    /**
     * Brand external id passed to the bookmark and share callbacks. It stays "0" when no brand was
     * matched.
     */
    private String externalBrandId;
    /**
     * Added to the engine only when the server response is missing at view creation. Of its
     * callbacks, only onEngineInitialDone does any work.
     */
    private CoreEngineListener engineListener = new CoreEngineListener() {
        @Override
        public void onEngineInitialDone() {
            // Removing the listener makes init run for the first report only; the removal is
            // posted, as the engine is still going through its listeners. onDetach also removes it
            // in case the engine never reports. The list was laid out empty, so it is told of the
            // rows init adds.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CoreEngine.getInstance().removeListener(engineListener);
                }
            });
            init();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPathTypeChecked(int errorNumber, String error, String message) {

        }

        @Override
        public void onClearSearchResult() {

        }

        @Override
        public void didError(PMPLocationManagerError error) {

        }

        @Override
        public void onShopNearByPromoMessage(final int promoId, final int shopId) {

        }

        @Override
        public void onCoreEngineDidLocationExitRegion() {

        }

        @Override
        public void onStepStepMessageUpdate(int currentLevelId, String currentLevelName, @NonNull String mallName, String destAreaName, float jsonrouteindex, float flr) {

        }

        @Override
        public void didIndoorLocationUpdated(PMPBeaconType beaconType, PMPLocation location) {

        }

        @Override
        public void didOutdoorLocationsUpdated() {

        }

        @Override
        public void didIndoorExitRegion() {

        }

        @Override
        public void onReroute() {

        }

        @Override
        public void onMapModeChanged(int mode) {

        }

        @Override
        public void onAreaChanged(Areas area) {

        }

        @Override
        public void didIndoorTransmissionsUpdated(List<PMPBeacon> beacons) {

        }

        @Override
        public void onEntryShuttleBusDetected(double lat, double lon) {

        }

        @Override
        public void onEntryLiftDetected(double lat, double lon) {

        }

        @Override
        public void didCompassUpdated(double directionDegree) {

        }

        @Override
        public void onArrivalDestination() {

        }

        @Override
        public void onBypassDestination() {

        }

        @Override
        public void onResetBypassDest() {

        }

        @Override
        public void onCameraFacedFront() {

        }

        @Override
        public void onCameraFacedDown() {

        }

        @Override
        public void onInZone(Promotions promotion, boolean allowNotification) {
        }
    };

    private final int mode = 1;


    /**
     * Rebuilds pois and the flags from the cached server response, then sets the title and hides
     * the loading view. It must run after onCreateView has bound loadingView and titleView,
     * because every path past the null check touches one of them. When the list is already
     * showing, the caller has to refresh the adapter, as the engine listener does.
     */
    public void init() {
        PMPServerManager shared = PMPServerManager.getShared(getActivity());
        // With no response, it returns before resetting anything, so the previous state stays and
        // the loading view stays visible.
        if (shared.getServerResponse() == null) return;
        // Flags and ids go back to their defaults first, so a repeated run does not inherit a
        // match from the last one.
        hasBrand = false;
        hasEshop = false;
        hasWebsite = false;
        externalBrandId = "0";
        brandIdString = "0";
        pois.clear();

        // Brand mode lists every POI that belongs to the first brand whose external id equals
        // brandId.
        if (brandId != null && !brandId.equals("")) {
            ResponseData responseData = PMPServerManager.getShared().getServerResponse();
            for (Brands brand : responseData.getBrands()) {
                if (brand.getExternalId() != null && brand.getExternalId().equals(brandId)) {
                    hasBrand = true;
                    this.brand = brand;
                    ArrayList<Brands> brands = new ArrayList<>();
                    for (Pois poi : responseData.getPois()) {
                        // Ids are compared with ==, so a POI joins only when its brand id equals
                        // the brand's id exactly.
                        if (poi.getBrandId() == brand.getId()) {
                            // "%f" prints six decimals, so brand id 12 becomes "12.000000".
                            brandIdString = String.format("%f", poi.getBrandId());
                            externalBrandId = brand.getExternalId(); // record external_id(brandId)
                            pois.add(poi);

                            // The eshop flag needs non-empty localized text and a non-empty url
                            // collection on the brand. It is rechecked for each matching POI, but
                            // it depends only on the brand.
                            String eshopUrl = PMPUtil.getLocalizedText(this.brand.getEshopUrl());
                            if (eshopUrl != null && brand.getEshopUrl() != null && brand.getEshopUrl().size() != 0 && !eshopUrl.equals("")) {
                                hasEshop = true;
                            }

                            if (poi.getUrl() != null && !poi.getUrl().equals("")) {
                                hasWebsite = true;
                            }
                        }
                    }
                    // Stops at the first matching brand, so a later brand with the same external
                    // id is ignored.
                    break;
                }
            }

            // Returning here leaves the title unset; getCount returns 0 in this state.
            if(pois.size() == 0 || !hasBrand) {
                Toast.makeText(this.getActivity(),"No brand was found by the brandId",Toast.LENGTH_LONG).show();
                loadingView.setVisibility(View.GONE);
                return;
            }
        } else {
            // A POI matches when its id, printed with no decimals, equals poiId (for example, id
            // 42.0 prints as "42"), or when its external id equals poiId. Only the first matching
            // POI is kept.
            for (Pois poi : shared.getServerResponse().getPois()) {
                if (String.format("%.0f", poi.getId()).equals(poiId) || (poi.getExternalId() != null && poi.getExternalId().equals(poiId))) {
                    // The brand scan does not break, so if several brands share the id, the last
                    // one sets brand and externalBrandId.
                    for (Brands brand : PMPServerManager.getShared().getServerResponse().getBrands()) {
                        if (brand.getId() == poi.getBrandId()) {
                            externalBrandId = brand.getExternalId(); // record external_id(brandId)
                            brandIdString = String.format("%f", poi.getBrandId());
                            this.brand = brand;

                        }
                    }
                    // A brand id of zero means no brand, so no bookmark cell is shown and sharing
                    // does nothing.
                    if (poi.getBrandId() != 0) {
                        hasBrand = true;
                    }
                    String eshopUrl = null;
                    if (this.brand != null) {
                        eshopUrl = PMPUtil.getLocalizedText(this.brand.getEshopUrl());
                    }

                    // Here the flag needs only a non-empty localized eshop url on a matched brand.
                    if (eshopUrl != null && this.brand != null && eshopUrl.length() > 0) {
                        hasEshop = true;
                    }

                    if (poi.getUrl() != null && !poi.getUrl().equals("")) {
                        hasWebsite = true;
                    }
                    pois.add(poi);
                    break;
                }
            }
        }

        // With a known last location, the list is rebuilt from PMPPOIByDuration.getAll(). Only
        // POIs that appear there are kept, in ascending duration, and a POI missing from that list
        // is dropped.
        if (CoreEngine.getInstance().getLastLocation() != null) {
            List<PMPPOIByDuration> poisByDuration = PMPPOIByDuration.getAll();

            List<PMPPOIByDuration> matchedPoisByDuration = new ArrayList<>();
            for (PMPPOIByDuration poiByDuration : poisByDuration) {
                for (Pois poi : pois) {
                    if (poiByDuration.poi.getId() == poi.getId()) {
                        // Each entry is rebuilt around the POI object found above, borrowing only
                        // the duration and distance.
                        matchedPoisByDuration.add(new PMPPOIByDuration(
                                poi, poiByDuration.duration, poiByDuration.distance));
                        // Stops at the first POI with an equal id, so one duration entry adds at
                        // most one row.
                        break;
                    }
                }
            }

            // Collections.sort is stable, so ties keep getAll's order. For example, durations 300,
            // 120, 120 end up as 120, 120, 300.
            Collections.sort(matchedPoisByDuration, new Comparator<PMPPOIByDuration>() {
                @Override
                public int compare(PMPPOIByDuration poi, PMPPOIByDuration t1) {
                    if (poi.duration < t1.duration) {
                        return -1;
                    } else if (poi.duration == t1.duration) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            pois.clear();

            for (PMPPOIByDuration poiByDuration : matchedPoisByDuration) {
                pois.add(poiByDuration.poi);
            }
        } else {
            // Two stable sorts run in turn: first by area id, then by the restricted flag.
            // Unrestricted POIs end up first, and each group stays in ascending area id. For
            // example, (area 5, restricted), (area 2), (area 7) ends as 2, 7, 5.
            Collections.sort(pois, new Comparator<Pois>() {
                @Override
                public int compare(Pois poi, Pois t1) {
                    if(poi.getAreaId() > t1.getAreaId()){
                        return 1;
                    }else if(poi.getAreaId() < t1.getAreaId()){
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            Collections.sort(pois, new Comparator<Pois>() {
                @Override
                public int compare(Pois poi0, Pois poi1) {
                    if(poi0.getRestricted()&&!poi1.getRestricted()){
                        return 1;
                    }else if(!poi0.getRestricted()&&poi1.getRestricted()){
                        return -1;
                    }else{
                        return 0;
                    }
                }
            });
        }

        // An unknown POI id (or no POI with a duration) leaves no rows: nothing to title.
        if (pois.size() == 0) {
            loadingView.setVisibility(View.GONE);
            return;
        }
        // The title is the name of whichever POI sorted first.
        titleView.setText(PMPUtil.getLocalizedText(pois.get(0).getName()));

        // OBTAIN BOOKMARK STATUS FROM THE CALL BACK BY PASSING BRAND ID.
        bookmarked = false;
        // Brand mode always asks the host. POI mode asks only when the POI has a brand id. Both
        // pass externalBrandId, which stays "0" if no brand record matched.
        if (brandId != null && !brandId.equals("")) {
            if (PMPMapSDK.getPoiDetailCallback() == null) {
                Log.d("POI Detail", "retrievePOIBookmarkStatus is null");
            } else {
                bookmarked = PMPMapSDK.getPoiDetailCallback().retrievePOIBookmarkStatus(externalBrandId);
                Log.d("POI Detail", "retrievePOIBookmarkStatus :" + bookmarked);
            }
        } else if (hasBrand) {
            if (PMPMapSDK.getPoiDetailCallback() == null) {
                Log.d("POI Detail", "retrievePOIBookmarkStatus is null");
            } else {
                bookmarked = PMPMapSDK.getPoiDetailCallback().retrievePOIBookmarkStatus(externalBrandId);
                Log.d("POI Detail", "retrievePOIBookmarkStatus :" + bookmarked);
            }
        }
        // Hidden only once the rows and title are ready. The early returns above that follow the
        // null check hide it as well.
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Binds every view init touches before init can run. It then reads the arguments and either
     * builds the rows at once or defers init to the engine.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pmp_detail_poi_fragment, container, false);

        View topBar = view.findViewById(R.id.topbar);
        // The top bar takes the host's theme color from the map UI settings.
        topBar.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());

        listView = (ListView) view.findViewById(R.id.myListView);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(Color.rgb(227, 227, 229));
        titleView = (TextView) view.findViewById(R.id.lblHeadTitle);
        shareButton = view.findViewById(R.id.btnShare);
        backButton = (ImageButton) view.findViewById(R.id.btnBack);
        loadingView = view.findViewById(R.id.loading_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back just pops this fragment's manager. Any state kept on the map side is left
                // as it is.
                getFragmentManager().popBackStack();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareBrand();
            }
        });

        float fontScale = PMPMapSDK.getFontScale();
        // getTextSize returns pixels, so scaling it gives the new pixel size. For example, 48 px
        // at scale 1.25 becomes 60 px. The view is inflated fresh on each call, so the scale is
        // applied once.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * fontScale);

        // With no arguments, poiId and brandId stay null. init then runs in POI mode, matches
        // nothing and shows an empty list.
        if (getArguments() != null) {
            poiId = getArguments().getString(PMPPOIDetailFragment.POI_ID);
            brandId = getArguments().getString(PMPPOIDetailFragment.BRAND_ID);
        }

        if (PMPServerManager.getShared(getActivity()).getServerResponse() == null) {
            // We cannot proceed unless we have something to read.
            CoreEngine.getInstance().addListener(engineListener);
        } else {
            init();
        }
        return view;
    }

    /**
     * For n POIs, the rows are laid out as follows: row 0 is the image, row 1 is the bookmark or
     * shop-now cell, rows 2 to n+1 hold one shop each, row n+2 is the website and row n+3 is the
     * description. Three POIs give seven rows, with shops at 2 to 4. Each of these rows is
     * inflated anew, and convertView is not reused.
     */
    private class PoiDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A brand id that matched no brand yields no rows.
            if (brandId != null && !brandId.equals("") && hasBrand == false) {
                return 0;
            } else if (pois.size() == 0) {
                return 0;
            } else {
                // The extra four are the image, action, website and description rows. They are
                // always counted; a missing website or description appears as the dummy layout.
                return pois.size() + 4;
            }
        }

        @Override
        public Object getItem(int i) {
            // Items are not looked up; the position itself serves as both item and id.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = null;
            Object convertTag = null;
            // Row 0 shows the first POI's image and name, whichever way the screen was opened.
            if (i == 0) {
                // Logo
                view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_poi_detail_image, null);
                ImageHolder imageHolder = new ImageHolder(
                        (ImageView) view.findViewById(R.id.imgVwPOI),
                        (TextView) view.findViewById(R.id.lblImgTtl)
                );
                convertTag = imageHolder;

                if (hasNoBrandId()) {
                    PMPUtil.loadImage(imageHolder.imageView, pois.get(0).getImage());
                } else {
                    PMPUtil.loadImage(imageHolder.imageView, pois.get(0).getImage());
                }

                imageHolder.imageTitleView.setText(PMPUtil.getLocalizedText(pois.get(0).getName()));
            } else if (i == 1) { // Switch Cell
                // check if it is related to a brand, and it has onlinesale.
                if (hasBrand && hasEshop) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_poi_detail_topic, null);
                    TopicHolder topicHolder = new TopicHolder(
                            (SwitchCompat) view.findViewById(R.id.bookmark_switch),
                            (TextView) view.findViewById(R.id.bookmark_title),
                            (Button) view.findViewById(R.id.btn_shop_now)
                    );

                    topicHolder.shopNowButton.setText(PMPMapFragment.getLocalizedStringWithSpecifiedLanguage("PMPMAP_POIDETAIL_SHOP_ONLINE_NOW", PMPMapSDK.getLangID()));
                    topicHolder.shopNowButton.setTextColor(Color.WHITE);

                    topicHolder.shopNowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openEshop();
                        }
                    });

                    // The checked state is set before the listener is attached, so restoring the
                    // saved state does not report a click to the host.
                    topicHolder.bookmarkSwitch.setChecked(bookmarked);

                    // Every change, on or off, sends the same onBookmarkClicked with
                    // externalBrandId. The new checked state is not passed, so the host tracks the
                    // toggle itself.
                    topicHolder.bookmarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            Log.d("POI Detail", "bookmark");
                            if (PMPMapSDK.getPoiDetailCallback() != null) {
                                PMPMapSDK.getPoiDetailCallback().onBookmarkClicked(externalBrandId);
                                Log.d("POI Detail", "bookmark clicked :" + externalBrandId);
                            }
                        }
                    });
                    view.setTag(topicHolder);
                    convertTag = topicHolder;

                    topicHolder.bookmarkTitle.setText(PMPMapFragment.getLocalizedStringWithSpecifiedLanguage("PMPMAP_POIDETAIL_SAVE_SHOP", PMPMapSDK.getLangID()));
                } else if (hasBrand && !hasEshop) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_poi_detail_save_shop, null);
                    SaveShopHolder saveShopHolder = new SaveShopHolder(
                            (SwitchCompat) view.findViewById(R.id.bookmark_switch),
                            (TextView) view.findViewById(R.id.bookmark_title)
                    );

                    // As above, the starting state is applied before the listener, so it does not
                    // count as a click.
                    saveShopHolder.bookmarkSwitch.setChecked(bookmarked);

                    saveShopHolder.bookmarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            Log.d("POI Detail", "bookmark");
                            if (PMPMapSDK.getPoiDetailCallback() != null) {
                                PMPMapSDK.getPoiDetailCallback().onBookmarkClicked(externalBrandId);
                                Log.d("POI Detail", "bookmark clicked :" + externalBrandId);
                            }
                        }
                    });
                    view.setTag(saveShopHolder);
                    convertTag = saveShopHolder;

                    saveShopHolder.bookmarkTitle.setText(PMPMapFragment.getLocalizedStringWithSpecifiedLanguage("PMPMAP_POIDETAIL_SAVE_SHOP", PMPMapSDK.getLangID()));

                } else if (!hasBrand && hasEshop) {
                    // The shop-now-only layout appears when a POI's brand id is zero but a brand
                    // record with that id offers an eshop.
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_poi_detail_shop_now, null);
                    ShopNowHolder shopNowHolder = new ShopNowHolder(
                            (Button) view.findViewById(R.id.btn_shop_now)
                    );
                    shopNowHolder.shopNowButton.setText(PMPMapFragment.getLocalizedStringWithSpecifiedLanguage("PMPMAP_POIDETAIL_SHOP_ONLINE_NOW", PMPMapSDK.getLangID()));
                    shopNowHolder.shopNowButton.setTextColor(Color.WHITE);

                    view.setTag(shopNowHolder);
                    convertTag = shopNowHolder;

                    shopNowHolder.shopNowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openEshop();
                        }
                    });
                } else {
                    // add a dummy
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_poi_detail_dummy, null);
                }

            } else if (i <= pois.size() + 1) { // Shop Cell(can be multiple)
                // Shop rows cover positions 2 to n+1, and poiIndex below maps them back. For
                // example, position 4 shows pois[2].
                view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_poi_detail_shops, null);
                RelativeLayout container = (RelativeLayout) view.findViewById(R.id.viewGroupAddress);
                // Backgrounds give the shop block rounded ends. Position 2 takes the plain
                // top-corner drawable, or the white all-corner drawable when it is the only shop
                // and no website row follows.
                if (i == 2) {    // the first shop cell
                    if (i % 2 == 1) {
                        container.setBackgroundResource(R.drawable.cell_poi_detail_round_top_corner_white);
                    } else {
                        container.setBackgroundResource(R.drawable.cell_poi_detail_round_top_corner);
                    }
                    // has 1 shop ONLY and no website button.
                    if (i == pois.size() + 1 && !hasWebsite) {
                        if (i % 2 == 0) {
                            container.setBackgroundResource(R.drawable.cell_poi_detail_round_all_corner_white);
                        } else {
                            container.setBackgroundResource(R.drawable.cell_poi_detail_round_all_corner);
                        }
                    }
                } else {
                    // The last shop rounds its bottom only when no website row follows. With a
                    // website row, it stays square so the website row's rounded bottom closes the
                    // block.
                    if (i == pois.size() + 1) {
                        // the last shop cell
                        if (!hasWebsite) {
                            // rounded bottom corners
                            if (i % 2 == 1) {
                                container.setBackgroundResource(R.drawable.cell_poi_detail_round_bottom_corner_white);
                            } else {
                                container.setBackgroundResource(R.drawable.cell_poi_detail_round_bottom_corner);
                            }
                        } else {
                            // no corner
                            container.setBackgroundResource(R.drawable.cell_poi_detail_normal);
                            // The plain drawable is set first and replaced on odd positions, so
                            // middle rows alternate shades.
                            if (i % 2 == 1) {
                                container.setBackgroundResource(R.drawable.cell_poi_detail_normal_white);
                            }
                        }
                    } else {
                        container.setBackgroundResource(R.drawable.cell_poi_detail_normal);
                        if (i % 2 == 1) {
                            container.setBackgroundResource(R.drawable.cell_poi_detail_normal_white);
                        }
                    }
                }
                ShopInfoHolder shopInfoHolder = new ShopInfoHolder(
                        (TextView) view.findViewById(R.id.lblStatus),
                        (TextView) view.findViewById(R.id.lblOpenHrsValue),
                        (TextView) view.findViewById(R.id.lblAddress),
                        (Button) view.findViewById(R.id.btnMap),
                        (Button) view.findViewById(R.id.btnCall)
                );
                // Position minus the image and action rows gives the index into pois.
                int poiIndex = i - 2;

                // disable call button if telephone number is null or empty ("")
                if (pois.get(poiIndex).getTelephone() == null || pois.get(poiIndex).getTelephone().isEmpty()) {
                    shopInfoHolder.callButton.setEnabled(false);
                }

                // The buttons carry position minus one, and their handlers subtract one more,
                // landing on poiIndex. For example, position 3 tags 2 and calls callPoi(1).
                shopInfoHolder.callButton.setTag(i - 1);
                shopInfoHolder.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int i = (Integer) view.getTag();
                        callPoi(i - 1);
                    }
                });

                shopInfoHolder.mapButton.setTag(i - 1);
                shopInfoHolder.mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int i = (Integer) view.getTag();
                        showPoiOnMap(i - 1);
                    }
                });

                // The address text is built by PMPUtil from the POI itself.
                shopInfoHolder.addressView.setText(PMPUtil.getPoiLocation(getActivity(), pois.get(poiIndex)));
                shopInfoHolder.addressView.setTextColor(Color.rgb(135, 135, 135));

                // A one-element array, so parseScheduleByPoi can hand back a value. It starts at
                // 0, so if the call leaves it unwritten the shop shows as closed.
                int[] openNow = {0};
                boolean isClosed = false;

                if (hasNoBrandId()) {
                    // parseScheduleByPoi writes its result into openNow[0]. A 0 is shown as closed
                    // and any other value as open.
                    CoreEngine.getInstance().parseScheduleByPoi((int)pois.get(poiIndex).getId(), openNow);
                    isClosed = openNow[0] == 0;
                } else {
                    CoreEngine.getInstance().parseScheduleByPoi((int)pois.get(poiIndex).getId(), openNow);
                    isClosed = openNow[0] == 0;
                }

                // The enabled state of the status view follows the open flag, together with the
                // localized open or closed text.
                if (isClosed) {
                    shopInfoHolder.statusView.setEnabled(false);
                    shopInfoHolder.statusView.setText(PMPMapFragment.getLocalizedStringWithSpecifiedLanguage("PMPMAP_POIDETAIL_CLOSED", PMPMapSDK.getLangID()));
                } else {
                    shopInfoHolder.statusView.setEnabled(true);
                    shopInfoHolder.statusView.setText(PMPMapFragment.getLocalizedStringWithSpecifiedLanguage("PMPMAP_POIDETAIL_OPEN_NOW", PMPMapSDK.getLangID()));
                }

                PMPServerManager shared = PMPServerManager.getShared(getActivity());
                // Each "), " gets a line break after it. For example, "Mon-Fri (10:00-22:00), Sat
                // (11:00-20:00)" is shown on two lines.
                String output = PMPUtil.getLocalizedText(pois.get(poiIndex).getBusinessHours());
                output = output.replace("), ", "), \n");
                shopInfoHolder.openHoursView.setText(output);
                convertTag = shopInfoHolder;


            } else if (i == (pois.size() + 2)) { // Website Cell
                // Without a website, this position still takes a row, but one with the dummy
                // layout.
                if (!hasWebsite) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_poi_detail_dummy, null);
                } else {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_poi_detail_website, null);
                    LinearLayout container = (LinearLayout) view.findViewById(R.id.websiteLinearLayout);
                    // Always rounded at the bottom, because it closes the shop block, and the last
                    // shop row stays square when this row exists.
                    container.setBackgroundResource(R.drawable.cell_poi_detail_round_bottom_corner_white);
                    WebsiteHolder websiteHolder = new WebsiteHolder(
                            (Button) view.findViewById(R.id.btn_website)
                    );
                    convertTag = websiteHolder;

                    float fontScale = PMPMapSDK.getFontScale();
                    // Scaled in pixels like the title. A fresh view each time keeps the scale from
                    // compounding.
                    websiteHolder.websiteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, websiteHolder.websiteButton.getTextSize() * fontScale);
                    // Shows the first POI's url, which openWebsite also opens.
                    websiteHolder.websiteButton.setText(pois.get(0).getUrl());

                    websiteHolder.websiteButton.setTextColor(Color.rgb(135, 135, 135));

                    websiteHolder.websiteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openWebsite();
                        }
                    });
                }

            } else if (i == pois.size() + 3) { // Description Cell
                view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_poi_detail_content, null);
                DescriptionHolder descriptionHolder = new DescriptionHolder(
                        (TextView) view.findViewById(R.id.lblDesc)
                );

                // Uses the first POI's own description and falls back to its brand's. Brand ids
                // are compared as whole-number strings, so 7.0 and 7 both format as "7".
                String description = null;
                PMPServerManager shared = PMPServerManager.getShared(getActivity());

                try {
                    if ((hasNoBrandId())) {
                        if (PMPUtil.getLocalizedText(pois.get(0).getDescription()).length() > 0) {
                            description = PMPUtil.getLocalizedText(pois.get(0).getDescription());
                        } else {
                            for (Brands brand : shared.getServerResponse().getBrands()) {
                                if (String.format("%.0f", brand.getId()).equals(String.format("%.0f", pois.get(0).getBrandId()))) {
                                    description = PMPUtil.getLocalizedText(brand.getDescription());
                                    break;
                                }
                            }
                        }
                    } else {
                        if (PMPUtil.getLocalizedText(pois.get(0).getDescription()).length() > 0) {
                            description = PMPUtil.getLocalizedText(pois.get(0).getDescription());
                        } else {
                            for (Brands brand : shared.getServerResponse().getBrands()) {
                                if (String.format("%.0f", brand.getId()).equals(String.format("%.0f", pois.get(0).getBrandId()))) {
                                    description = PMPUtil.getLocalizedText(brand.getDescription());
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
                // An empty result swaps in the dummy layout. The description holder, pointing at
                // the discarded view, is still used as the tag.
                if (TextUtils.isEmpty(description)) {
                    descriptionHolder.descriptionView.setText(null);
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.pmp_cell_poi_detail_dummy, null);
                } else {
                    // Html.fromHtml renders the description's markup as styled text.
                    descriptionHolder.descriptionView.setText(Html.fromHtml(description));
                    descriptionHolder.descriptionView.setTextColor(Color.rgb(135, 135, 135));
                }

                convertTag = descriptionHolder;
            } else {
                // Positions past the description row hand back convertView unchanged.
                return convertView;
            }

            // The tag is the holder of whichever row type was built. It stays null for dummy rows
            // that have no holder.
            view.setTag(convertTag);


            return view;
        }

        /**
         * Holders only bundle a row's child views. They are stored as tags but never read back,
         * since every row is inflated anew.
         */
        private class ImageHolder {
            ImageView imageView;
            TextView imageTitleView;

            public ImageHolder(ImageView imageView, TextView imageTitleView) {
                this.imageView = imageView;
                this.imageTitleView = imageTitleView;
            }
        }

        private class TopicHolder {
            SwitchCompat bookmarkSwitch;
            TextView bookmarkTitle;
            Button shopNowButton;

            public TopicHolder(SwitchCompat bookmarkSwitch, TextView bookmarkTitle, Button shopNowButton) {
                this.bookmarkSwitch = bookmarkSwitch;
                this.bookmarkTitle = bookmarkTitle;
                this.shopNowButton = shopNowButton;
            }
        }

        private class SaveShopHolder {
            SwitchCompat bookmarkSwitch;
            TextView bookmarkTitle;

            public SaveShopHolder(SwitchCompat bookmarkSwitch, TextView bookmarkTitle) {
                this.bookmarkSwitch = bookmarkSwitch;
                this.bookmarkTitle = bookmarkTitle;
            }
        }

        private class ShopNowHolder {
            Button shopNowButton;

            public ShopNowHolder(Button shopNowButton) {
                this.shopNowButton = shopNowButton;
            }
        }

        private class ShopInfoHolder {
            TextView statusView;
            TextView openHoursView;
            TextView addressView;
            Button mapButton;
            Button callButton;

            public ShopInfoHolder(TextView statusView, TextView openHoursView, TextView addressView, Button mapButton, Button callButton) {
                this.statusView = statusView;
                this.openHoursView = openHoursView;
                this.addressView = addressView;
                this.mapButton = mapButton;
                this.callButton = callButton;
            }
        }

        private class WebsiteHolder {
            Button websiteButton;

            public WebsiteHolder(Button websiteButton) {
                this.websiteButton = websiteButton;
            }
        }

        private class DescriptionHolder {
            TextView descriptionView;

            public DescriptionHolder(TextView descriptionView) {
                this.descriptionView = descriptionView;
            }
        }
    }

    /**
     * Removes the engine listener and the map-ready observer, so neither is left registered on its
     * singleton after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        CoreEngine.getInstance().removeListener(engineListener);
        PMPMapController.getInstance().removeCallback(mapReadyCallback);
    }

    /**
     * The same null-or-empty test init uses to choose POI mode over brand mode.
     */
    private boolean hasNoBrandId() {
        // this method differentiate from open by POI id or by Brand id.
        return (brandId == null || brandId.equals(""));
    }

    /**
     * Does nothing without a brand or a registered host callback. Otherwise it passes
     * externalBrandId along with the first row's localized name.
     */
    private void shareBrand() {
        Log.d("POI Detail", "onShareClicked: myHaveBrandId = " + hasBrand + ", callback != null?" + (PMPMapSDK.getPoiDetailCallback() != null));
        if (hasBrand) {
            String shopName = PMPUtil.getLocalizedText(pois.get(0).getName());
            if (PMPMapSDK.getPoiDetailCallback() != null) {
                PMPMapSDK.getPoiDetailCallback().onBrandShareButtonClicked(externalBrandId, shopName);
            }
        }
    }

    /**
     * Index is a position in pois. Inside a map parent, it clears this back stack and moves that
     * map to the POI. Otherwise it opens a new map fragment and defers to mapReadyCallback.
     */
    private void showPoiOnMap(int index) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Fragment parent = getParentFragment();
        if (parent instanceof PMPMapFragment) {
            FragmentManager fm = getFragmentManager();
            // The entry count is read once before popping, and one pop is issued per entry to
            // empty the stack.
            for (int i = getFragmentManager().getBackStackEntryCount(); i != 0; i--) {
                fm.popBackStack();
            }
            ((PMPMapFragment) getParentFragment()).setSelectedPOI(pois.get(index));

            // The last two arguments are half the screen size in density-independent units. For
            // example, a 1080 px width at density 3 gives 180.
            PMPMapController.getInstance().jumpToPosition((float) pois.get(index).getX(), (float) pois.get(index).getY(), metrics.widthPixels / metrics.density / 2f, metrics.heightPixels / metrics.density / 2f);
            // Every map whose id equals the POI's map id is selected; there is no break.
            for (Maps map : PMPServerManager.getShared().getServerResponse().getMaps()) {
                if (map.getId() == pois.get(index).getMapId()) {
                    ((PMPMapFragment) parent).setSelectedMap(map, true);
                }
            }
        } else {
            PMPMapFragment mapFragment = new PMPMapFragment();

            // Stored because the map is not ready yet. mapReadyCallback reads it later.
            selectedIndex = index;

            mapFragment.setCallback(new PMPMapFragment.FragmentCallback() {
                @Override
                public void onPrimaryAction() {

                }

                @Override
                public void onSecondaryAction() {
                    // Hands the new fragment to the same observer the map controller uses, so both
                    // routes share one setup.
                    PMPPOIDetailFragment.this.mapReadyCallback.onMapReady(mapFragment);
                }
            });
            // Replaces whatever is in the detail content holder of the hosting activity.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.map_detail_content_holder, mapFragment).commit();

        }
    }

    /**
     * Sets up a map fragment for the POI at selectedIndex: it fixes the modes, hides the close
     * button, selects the POI, jumps to it, removes itself from the controller and selects its
     * map.
     */
    private PMPMapControllerObserver mapReadyCallback = new PMPMapControllerObserver() {

        @Override
        public void onMapReady(PMPMapFragment self) {
            CoreEngine.getInstance().setMapMode(0);
            self.isShowCloseButtonOnTop.set(false);
            self.setViewMode(0);

            // The selection is set on both the fragment and the controller, the latter using the
            // numeric id cast to int.
            self.setSelectedPOI(pois.get(selectedIndex));

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            PMPMapController.getInstance().setSelectedPOIId((int) pois.get(selectedIndex).getId());
            PMPMapController.getInstance().jumpToPosition((float) pois.get(selectedIndex).getX(), (float) pois.get(selectedIndex).getY(), metrics.widthPixels / metrics.density / 2f,
                    metrics.heightPixels / metrics.density / 2f);

            // remove callback
            PMPMapController.getInstance().removeCallback(mapReadyCallback);

            // select map
            for (Maps map : PMPServerManager.getShared().getServerResponse().getMaps()) {
                if (map.getId() == pois.get(selectedIndex).getMapId()) {
                    self.setSelectedMap(map, true);
                }
            }
        }
    };

    /**
     * Index is a position in pois. An empty number from prepareCalling shows an error dialog.
     * Otherwise it dials right away when CALL_PHONE is granted, and asks for the permission first
     * when it is not.
     */
    private void callPoi(int index) {
        String telNumber = pois.get(index).prepareCalling();

        if(telNumber.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Error")
                    .setMessage("Failed to call");
            builder.show();
            return;
        }

        // ACTION_CALL places the call without a dialer step, which is why CALL_PHONE must be
        // granted before starting it.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Request the permission unless an explanation should be shown first
            if (!shouldShowRequestPermissionRationale(
                    Manifest.permission.CALL_PHONE)) {
                // Kept so the permission result can retry the same POI.
                selectedIndex = index;
                // Request code 1 is the one onRequestPermissionsResult handles.
                requestPermissions(
                        new String[]{Manifest.permission.CALL_PHONE},
                        1);
            } else {
                // After a denial: the explanation first, then the same request.
                selectedIndex = index;
                new AlertDialog.Builder(getActivity())
                        .setMessage("Calling the shop needs the phone permission")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                            }
                        })
                        .show();
            }
        } else {
            // The number from prepareCalling is put after the "tel:" scheme as given.
            Intent dial = new Intent(Intent.ACTION_CALL);
            dial.setData(Uri.parse("tel:" + telNumber));
            startActivity(dial);
        }
    }

    /**
     * The first POI's url goes to the host's browser callback. With no callback registered,
     * nothing happens.
     */
    private void openWebsite() {
        if (PMPMapSDK.getOpenBrowserCallback() != null) {
            PMPMapSDK.getOpenBrowserCallback().openBrowser(pois.get(0).getUrl());
        }
    }

    /**
     * brand is set whenever hasEshop is, and this is wired only to buttons shown when hasEshop is
     * true. A missing or invalid localized url is ignored without a message.
     */
    private void openEshop() {
        String eshopUrl = PMPUtil.getLocalizedText(brand.getEshopUrl());
        if (eshopUrl != null && URLUtil.isValidUrl(eshopUrl)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(eshopUrl));
            startActivity(browserIntent);
        }
    }

    /**
     * Retries the call for selectedIndex when request 1 is granted. A denial or a cancelled
     * request does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPoi(selectedIndex);
                }
                return;
            }
        }
    }
}
