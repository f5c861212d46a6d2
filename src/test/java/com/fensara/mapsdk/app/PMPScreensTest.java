/*
 * Drives the SDK's screens as Robolectric activities and fragments against a local CMS server
 * started from the stubs/cms-data folder, and checks their views, results, started intents and
 * callbacks. setUp starts that server once and keeps it in a static field. It then points
 * PMPMapSDK at the server, initialises the SDK and blocks until PMPDataManager reports its data
 * ready, so each test starts with the venue loaded. The two tests that change shared state (the
 * category list and the static server manager) restore it in a finally block. Many steps idle the
 * main looper after a click, because fragment transactions and deliveries are posted rather than
 * run at once.
 */
package com.fensara.mapsdk.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensara.mapsdk.app.adapter.POIGroupAdapter;
import com.fensara.mapsdk.app.layoutManager.MaxHeightLinearLayoutManager;
import com.fensara.mapsdk.app.view.POIGroupItemView;
import com.fensara.mapsdk.app.view.TTSControlPanelView;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.PoiCategories;
import com.fensara.mapsdk.external.POIDetailCallback;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.google.gson.Gson;
import com.zenmeria.cmsserver.CmsServer;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.TestVenue;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmapsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenmeria.pmpmap.TestVenue.runUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's other screens (search, a category's POIs, POI detail, browser, route confirmation,
 * location permission) on the stand-in CMS server's venue.
 */
@RunWith(RobolectricTestRunner.class)
public class PMPScreensTest {
    /**
     * Static, so the server started by the first setUp is kept and reused by every later test in
     * the same JVM.
     */
    private static CmsServer cms;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started only on the first run; later setUp calls reuse the running server.
        if (cms == null) {
            cms = CmsServer.start(0, new File("stubs/cms-data"));
        }
        app = RuntimeEnvironment.getApplication();
        // Set before onApplicationCreate, so the initialisation below already uses the local
        // server's prefix.
        PMPMapSDK.SERVER_URL_PREFIX = cms.getUrlPrefix();
        PMPMapSDK.onApplicationCreate(app);
        // Polls until the data manager holds the venue, with 30 as runUntil's limit, so no test
        // sees a half-loaded venue.
        runUntil(() -> PMPDataManager.getInstance(app).isDataReady(), 30);
    }

    @Test
    public void typedSearchHighlightsTheHitReturnsTheChoiceAndIsRemembered() {
        // setup() runs create, start and resume, so the views exist and the list is already
        // filled.
        PMPSearchActivity search = Robolectric.buildActivity(PMPSearchActivity.class).setup().get();
        ListView list = search.findViewById(R.id.listview);
        // With an empty field the list shows the venue's 5 POI categories, not POIs.
        assertEquals(5, list.getAdapter().getCount()); // the categories
        EditText field = search.findViewById(R.id.edit_search);

        // setText fires the field's text watcher at once, so the list is filtered before the next
        // assertion.
        field.setText("zzz"); // a search with no hit lists nothing
        assertEquals(0, list.getAdapter().getCount());
        // The upper-case query still matches "Noodle House", so name matching ignores case.
        field.setText("NOODLE");
        assertEquals(1, list.getAdapter().getCount());
        Spanned name = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name)).getText();
        assertEquals("Noodle House", name.toString());
        // The first ForegroundColorSpan marks the hit: it runs from 0 to 6, the six characters
        // "Noodle" that match "NOODLE".
        ForegroundColorSpan hit = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, name.getSpanStart(hit));
        assertEquals(6, name.getSpanEnd(hit));

        // A null view and id 0 are enough: the click listener only needs position 0, the single
        // hit.
        list.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The chosen POI's id, 107, comes back as an int extra; the default of 0 would mean the
        // extra is missing.
        assertEquals(107, shadowOf(search).getResultIntent().getIntExtra(PMPSearchActivity.EXTRA_POI_IDS, 0));

        // the next search screen offers it back; an empty field shows the categories again
        PMPSearchActivity again = Robolectric.buildActivity(PMPSearchActivity.class).setup().get();
        // The new screen reads the query saved by the previous pick, so there is exactly one
        // recent row.
        LinearLayout recent = again.findViewById(R.id.recent_search_holder);
        assertEquals(1, recent.getChildCount());
        assertEquals("NOODLE", ((TextView) recent.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // Picking the recent query hides the recent-search holder; clearing the field below shows
        // it again.
        recent.getChildAt(0).performClick();
        assertEquals(View.GONE, recent.getVisibility());
        ((EditText) again.findViewById(R.id.edit_search)).setText("");
        assertEquals(View.VISIBLE, recent.getVisibility());
        // Clearing the field brings back the same 5 categories as at start.
        assertEquals(5, ((ListView) again.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void aCategorysPoiOpensItsDetailAndReachesTheSearchCaller() {
        PMPSearchActivity search = Robolectric.buildActivity(PMPSearchActivity.class).setup().get();
        ListView categories = search.findViewById(R.id.listview);
        // Position 1 is the Shopping category; clicking a category starts the filtered list
        // instead of finishing the search screen.
        categories.performItemClick(null, 1, 1); // Shopping
        // getNextStartedActivity returns the intent the search screen started, and that intent's
        // header extra names the category.
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals("Shopping", started.getStringExtra(PMPSearchResultByFilterActivity.EXTRA_HEADER));

        // Building the filter screen from the captured intent replays it as that screen's launch
        // intent.
        PMPSearchResultByFilterActivity byFilter = Robolectric.buildActivity(PMPSearchResultByFilterActivity.class, started).setup().get();
        ListView pois = byFilter.findViewById(R.id.listview);
        // Shopping holds three POIs; row 1 is the one opened below.
        assertEquals(3, pois.getAdapter().getCount());
        assertEquals("Page Books", ((TextView) pois.getAdapter().getView(1, null, pois).findViewById(R.id.tv_name)).getText().toString());
        pois.performItemClick(null, 1, 1);
        // The detail fragment is added by a posted transaction, so it only exists once the main
        // looper has idled.
        shadowOf(Looper.getMainLooper()).idle();
        PMPPOIDetailFragment detail = (PMPPOIDetailFragment) byFilter.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Page Books", ((TextView) detail.getView().findViewById(R.id.lblHeadTitle)).getText().toString());

        // The back button sets the filter screen's result; receiveResult then delivers it to the
        // search screen as its activity result.
        byFilter.findViewById(R.id.btn_back).performClick();
        shadowOf(search).receiveResult(started, shadowOf(byFilter).getResultCode(), shadowOf(byFilter).getResultIntent());
        assertTrue(search.isFinishing());
        // 108 is the id of the shown POI, carried from the filter screen out through the search
        // screen's own result.
        assertEquals(108, shadowOf(search).getResultIntent().getIntExtra(PMPSearchActivity.EXTRA_POI_IDS, 0));
    }

    @Test
    public void aCategoryWithNoPoisOpensAnEmptyList() {
        // The list is the one held by the server response, so an entry added here shows up in the
        // next search screen.
        List<PoiCategories> all = PMPServerManager.getShared().getServerResponse().getPoiCategories();
        // A category with id 99 and one name but no POIs behind it.
        all.add(new Gson().fromJson("{\"id\":99,\"name\":[{\"content\":\"Empty\",\"language_id\":6}]}", PoiCategories.class));
        try {
            PMPSearchActivity search = Robolectric.buildActivity(PMPSearchActivity.class).setup().get();
            ((ListView) search.findViewById(R.id.listview)).performItemClick(null, all.size() - 1, 0);
            // Clicking the last position, which is the appended category, starts the filter screen
            // with an empty id array rather than none.
            Intent started = shadowOf(search).getNextStartedActivity();
            assertEquals(0, started.getIntArrayExtra(PMPSearchResultByFilterActivity.EXTRA_POI_IDS_FILTER).length);
            PMPSearchResultByFilterActivity byFilter = Robolectric.buildActivity(PMPSearchResultByFilterActivity.class, started).setup().get();
            assertEquals(0, ((ListView) byFilter.findViewById(R.id.listview)).getAdapter().getCount());
            // A launch with no EXTRA_POI_IDS_FILTER at all also gives an empty list.
            PMPSearchResultByFilterActivity noIds = Robolectric.buildActivity(PMPSearchResultByFilterActivity.class).setup().get();
            assertEquals(0, ((ListView) noIds.findViewById(R.id.listview)).getAdapter().getCount());
        } finally {
            // Removes the appended category so later tests still see the 5 original ones.
            all.remove(all.size() - 1);
        }
    }

    @Test
    public void screensOpenedBeforeTheDataArriveWork() throws Exception {
        // Kept so the finally block can put the loaded manager back.
        PMPServerManager loaded = PMPServerManager.getShared();
        // Clearing the singleton field by reflection makes every screen below behave as if no
        // server response had arrived.
        TestVenue.setStatic(PMPServerManager.class, "shared", null); // no server response yet
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PMPPOIDetailFragment detail = new PMPPOIDetailFragment();
        Bundle args = new Bundle();
        // The POI id is passed as a String, here "102".
        args.putString(PMPPOIDetailFragment.POI_ID, "102");
        detail.setArguments(args);
        try {
            PMPSearchActivity search = Robolectric.buildActivity(PMPSearchActivity.class).setup().get();
            EditText field = search.findViewById(R.id.edit_search);
            // Typing and then clearing runs both the search path and the category path with no
            // data; the list stays empty either way.
            field.setText("a");
            field.setText("");
            assertEquals(0, ((ListView) search.findViewById(R.id.listview)).getAdapter().getCount());
            // commitNow creates the detail's view at once, while the data is still missing.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, detail).commitNow();
        } finally {
            // Restored before the engine callback below, so the waiting detail finds the data when
            // it is told.
            TestVenue.setStatic(PMPServerManager.class, "shared", loaded);
        }
        // the detail fills in when the engine reports its data
        CoreEngine.getInstance().onEngineInitialDone();
        shadowOf(Looper.getMainLooper()).idle();
        // Once filled, the detail shows the same 5 rows as in
        // poiDetailShowsTheShopAndHandsItsActionsOn.
        assertEquals(5, ((ListView) detail.getView().findViewById(R.id.myListView)).getCount());
    }

    @Test
    public void poiDetailShowsTheShopAndHandsItsActionsOn() {
        // Records each callback in order; the first four entries are checked near the end.
        final List<String> calls = new ArrayList<>();
        PMPMapSDK.setPoiDetailCallback(new POIDetailCallback() {
            // Answering true is why the bookmark switch starts checked.
            public boolean retrievePOIBookmarkStatus(String id) { calls.add("status " + id); return true; }
            public void onBookmarkClicked(String id) { calls.add("bookmark " + id); }
            public void onShareButtonClicked(String id, String title, String desc, String url) { }
            public void onBrandShareButtonClicked(String id, String text) { calls.add("share " + id + " " + text); }
        });
        PMPMapSDK.setOpenBrowserCallback(url -> calls.add("browse " + url));
        // With CALL_PHONE granted, the call button starts the call directly instead of showing an
        // explanation first.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);

        // Limits the filter screen to POI 102, so position 0 below opens that POI.
        Intent intent = new Intent(app, PMPSearchResultByFilterActivity.class).putExtra(PMPSearchResultByFilterActivity.EXTRA_POI_IDS_FILTER, new int[]{102});
        PMPSearchResultByFilterActivity host = Robolectric.buildActivity(PMPSearchResultByFilterActivity.class, intent).setup().get();
        ((ListView) host.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View view = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // The loading view is hidden once the detail has its rows.
        assertEquals(View.GONE, view.findViewById(R.id.loading_view).getVisibility());
        ListView rows = view.findViewById(R.id.myListView);
        ListAdapter adapter = rows.getAdapter();
        assertEquals(5, adapter.getCount()); // logo, bookmark and e-shop, one shop, website, description

        // Row 1 holds both the bookmark switch and the e-shop button.
        View topic = adapter.getView(1, null, rows);
        assertEquals("Shop online now", ((TextView) topic.findViewById(R.id.btn_shop_now)).getText().toString());
        CompoundButton bookmark = topic.findViewById(R.id.bookmark_switch);
        assertTrue(bookmark.isChecked());
        // The callbacks receive "B1", not the POI id 102, as the recorded calls below show.
        bookmark.performClick();
        view.findViewById(R.id.btnShare).performClick();
        topic.findViewById(R.id.btn_shop_now).performClick();
        // The shop-now button starts an intent whose data ends in "/shop/1".
        assertTrue(shadowOf(host).getNextStartedActivity().getDataString().endsWith("/shop/1"));

        View shop = adapter.getView(2, null, rows);
        int[] open = {0};
        // parseScheduleByPoi writes whether the POI is open into open[0]; the expected label is
        // worked out from that value, so the check holds at any time of day.
        CoreEngine.getInstance().parseScheduleByPoi(102, open);
        assertEquals(open[0] == 0 ? "Closed" : "Open now", ((TextView) shop.findViewById(R.id.lblStatus)).getText().toString());
        assertFalse(((TextView) shop.findViewById(R.id.lblOpenHrsValue)).getText().toString().isEmpty());
        // Because CALL_PHONE was granted above, the click starts ACTION_CALL with a tel: URI.
        shop.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getDataString().startsWith("tel:"));
        // The website button goes through the browser callback, recorded as "browse ...", rather
        // than starting an intent.
        adapter.getView(3, null, rows).findViewById(R.id.btn_website).performClick();
        assertEquals("About Bean Coffee", ((TextView) adapter.getView(4, null, rows).findViewById(R.id.lblDesc)).getText().toString());
        // The first three calls are the status lookup made when row 1 was bound, the bookmark
        // toggle and the brand share with the shop's name.
        assertEquals(List.of("status B1", "bookmark B1", "share B1 Bean Coffee"), calls.subList(0, 3));
        assertTrue(calls.get(3).startsWith("browse http") && calls.get(3).endsWith("/poi/102"));

        // "show on map" opens the map screen on the shop
        shop.findViewById(R.id.btnMap).performClick();
        // Idling runs the transaction that puts the map fragment into map_detail_content_holder.
        shadowOf(Looper.getMainLooper()).idle();
        PMPMapFragment map = (PMPMapFragment) host.getSupportFragmentManager().findFragmentById(R.id.map_detail_content_holder);
        // The selection is set asynchronously, so the test polls until it appears.
        runUntil(() -> map.getSelectedPOI() != null, 30);
        assertEquals(102, (int) map.getSelectedPOI().getId());
    }

    @Test
    public void aCallAfterADenialExplainsThenAsks() {
        // Set up as if CALL_PHONE had been denied before and is not granted now, so a rationale is
        // due.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        Intent intent = new Intent(app, PMPSearchResultByFilterActivity.class).putExtra(PMPSearchResultByFilterActivity.EXTRA_POI_IDS_FILTER, new int[]{102});
        PMPSearchResultByFilterActivity host = Robolectric.buildActivity(PMPSearchResultByFilterActivity.class, intent).setup().get();
        ((ListView) host.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.myListView);
        // Row 2 is the shop row; with no permission and a rationale due, its call button shows a
        // dialog first.
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.btnCall).performClick();
        // Accepting the explanation dialog is what triggers the permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request made after the dialog asks for CALL_PHONE first.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void anUnknownPoiOrBrandIdShowsNoRows() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Runs the same check for an unknown POI id and for an unknown brand id.
        for (String key : new String[]{PMPPOIDetailFragment.POI_ID, PMPPOIDetailFragment.BRAND_ID}) {
            PMPPOIDetailFragment detail = new PMPPOIDetailFragment();
            Bundle args = new Bundle();
            args.putString(key, "P999");
            detail.setArguments(args);
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, detail).commitNow();
            assertEquals(0, ((ListView) detail.getView().findViewById(R.id.myListView)).getAdapter().getCount());
            // Even when nothing is found the loading view is hidden, so the screen never stays on
            // its spinner.
            assertEquals(View.GONE, detail.getView().findViewById(R.id.loading_view).getVisibility());
        }
    }

    @Test
    public void browserLoadsAUrlOrAnHtmlStringAndKeepsItWhenRecreated() {
        // The controller is kept so the activity can be recreated below.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = controller.get();
        PMPBrowserFragment page = new PMPBrowserFragment();
        // true makes the fragment load the string as a URL; html below passes false, so its string
        // is loaded as HTML data.
        page.setContent(cms.getUrlPrefix() + "poi/102", true);
        PMPBrowserFragment html = new PMPBrowserFragment();
        html.setContent("<b>Hello</b>", false);
        // Both fragments go into one container in one transaction, and this order is what the
        // rebuilt list's indexes 0 and 1 rely on.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).add(android.R.id.content, html).commitNow();
        WebView pageView = page.getView().findViewById(R.id.wv_browser);
        WebView htmlView = html.getView().findViewById(R.id.wv_browser);
        assertEquals(cms.getUrlPrefix() + "poi/102", shadowOf(pageView).getLastLoadedUrl());
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(htmlView).getLastLoadDataWithBaseURL();
        assertEquals("<b>Hello</b>", loaded.data);
        assertEquals("text/html", loaded.mimeType);

        // rotated: the rebuilt fragments load the same content
        List<Fragment> rebuilt = controller.recreate().get().getSupportFragmentManager().getFragments();
        // recreate() destroys and rebuilds the activity; the restored fragments can only load the
        // same content if each one saved it in its state.
        assertEquals(cms.getUrlPrefix() + "poi/102", shadowOf((WebView) rebuilt.get(0).getView().findViewById(R.id.wv_browser)).getLastLoadedUrl());
        assertEquals("<b>Hello</b>", shadowOf((WebView) rebuilt.get(1).getView().findViewById(R.id.wv_browser)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void poiGroupListShowsItsRowsWithImagesAndVoiceButtonsSwitch() {
        POIGroupAdapter adapter = new POIGroupAdapter();
        // Takes the first three POIs of the loaded venue.
        adapter.setPois(PMPServerManager.getShared().getServerResponse().getPois().subList(0, 3));
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new MaxHeightLinearLayoutManager(app));
        list.setAdapter(adapter);
        // An exact 400-pixel width with an unspecified height lets the layout manager report the
        // full height of its rows.
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        list.measure(width, height);
        assertEquals(3 * 104, list.getMeasuredHeight()); // three rows of 104dp at density 1

        // Layout creates the row views, so child 0 exists.
        list.layout(0, 0, 400, 3 * 104);
        POIGroupItemView row = (POIGroupItemView) list.getChildAt(0);
        row.setImageURL(cms.getUrlPrefix() + "pin.png");
        // The image is fetched from the server asynchronously, so the test polls until a drawable
        // is set.
        runUntil(() -> ((ImageView) row.findViewById(R.id.iv_icon)).getDrawable() != null, 10);

        ImageButton enable = new ImageButton(app);
        ImageButton disable = new ImageButton(app);
        enable.setId(R.id.btn_tts_enable);
        disable.setId(R.id.btn_tts_disable);
        // An anonymous subclass adds two buttons with the ids the panel looks for and calls
        // onFinishInflate, as inflation from XML would.
        new TTSControlPanelView(app) {{ addView(enable); addView(disable); onFinishInflate(); }};
        disable.performClick();
        // Clicking disable swaps the enable button to its off icon; clicking enable afterwards
        // puts the on icon back.
        assertEquals(R.drawable.icon_voice_enable_off, shadowOf(enable.getDrawable()).getCreatedFromResId());
        enable.performClick();
        assertEquals(R.drawable.icon_voice_enable_on, shadowOf(enable.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void routeConfirmationShowsTheRouteAndAnswersStartCloseAndBack() {
        // The extras are keyed by plain string names that the activity reads when it starts.
        Intent route = new Intent(app, PMPNavToPoiActivity.class).putExtra("DES_NAME", "Gate 1").putExtra("FROM_FLOOR", "L1")
                .putExtra("TO_FLOOR", "L2").putExtra("TOTAL_DST", "120 m").putExtra("TOTAL_TIME", "2 mins");
        PMPNavToPoiActivity start = Robolectric.buildActivity(PMPNavToPoiActivity.class, route).setup().get();
        // Each one-element array holds one view id; all five views must show text.
        for (int[] shown : new int[][]{{R.id.tv_name}, {R.id.tv_from_floor}, {R.id.tv_to_floor}, {R.id.tv_total_distance}, {R.id.tv_total_time}}) {
            assertFalse(((TextView) start.findViewById(shown[0])).getText().toString().isEmpty());
        }
        assertEquals("L2", ((TextView) start.findViewById(R.id.tv_to_floor)).getText().toString());
        // Start sets RESULT_OK and finishes the activity.
        start.findViewById(R.id.btn_start).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        assertTrue(start.isFinishing());

        PMPNavToPoiActivity close = Robolectric.buildActivity(PMPNavToPoiActivity.class, route).setup().get();
        // Close gives RESULT_CANCELED.
        close.findViewById(R.id.btn_close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(close).getResultCode());
        PMPNavToPoiActivity back = Robolectric.buildActivity(PMPNavToPoiActivity.class, route).setup().get();
        // Back gives the same cancelled result as close, and also finishes.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    @Test
    public void locationPermissionIsAskedAndItsAnswerBroadcast() {
        final List<Boolean> answers = new ArrayList<>();
        // Records the boolean extra of each local broadcast; the action and the extra use the same
        // name.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getBooleanExtra("PMP_PERMISSION_DID_CHANGED", false));
            }
        }, new IntentFilter("PMP_PERMISSION_DID_CHANGED"));

        // Location is not granted yet, so the activity requests it as soon as it is created.
        PMPCheckPermissionActivity ask = Robolectric.buildActivity(PMPCheckPermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Nothing is broadcast until an answer comes in.
        assertTrue(answers.isEmpty());
        // Feeds in a denial for the recorded request; the activity then finishes.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ask.isFinishing());

        // Granted before the second launch, so no request is made and the activity finishes
        // straight away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<PMPCheckPermissionActivity> granted = Robolectric.buildActivity(PMPCheckPermissionActivity.class).setup();
        assertNull(shadowOf(granted.get()).getLastRequestedPermission());
        assertTrue(granted.get().isFinishing());
        // Local broadcasts are delivered through the main looper, so idling delivers both queued
        // answers in order: false, then true.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, true), answers);
    }
}
