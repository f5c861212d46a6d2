/*
 * Builds a plain search screen in code: a bar with close button and title, a one-line text field
 * and a list of POI names. onCreateView fills pois from loadPois, lists them all, then refilters
 * on every keystroke. shown runs parallel to the adapter's strings, so a tapped position maps back
 * to its POI. Subclasses change the title, the source list, what a pick does and what closing
 * does.
 */
package com.fensara.mapsdk.app;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmap.PMPMapController;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.utils.PMPUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search over the venue's POIs, opened from the map screen's toolbar in its fragment_container.
 * Typing filters the names; a pick selects the POI on the map and closes the search. The start
 * point picker and search-around reuse it with their own rows and pick.
 */
public class SearchFragment extends Fragment {
    /**
     * Source list from loadPois, added to in onCreateView.
     */
    private final List<Pois> pois = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * POIs now listed, in the same order and count as the adapter's strings, so list position i is
     * shown.get(i).
     */
    private final List<Pois> shown = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // A clickable root takes the touches itself, so taps on empty space don't pass through to
        // views beneath this overlay.
        root.setClickable(true);

        LinearLayout bar = new LinearLayout(inflater.getContext());
        ImageButton closeButton = new ImageButton(inflater.getContext());
        closeButton.setImageResource(R.drawable.icon_back);
        closeButton.setBackgroundColor(Color.DKGRAY);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        bar.addView(closeButton);
        TextView titleView = new TextView(inflater.getContext());
        titleView.setText(getTitle());
        titleView.setTextColor(Color.BLACK);
        // Zero width with weight 1 lets the title take all the width the close button leaves.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bar);

        EditText searchText = new EditText(inflater.getContext());
        searchText.setSingleLine(true);
        root.addView(searchText);

        ListView listView = new ListView(inflater.getContext());
        // Zero height with weight 1 gives the list all the height left below the bar and the text
        // field.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPoiPicked(shown.get(position));
            }
        });

        // Loaded before the watcher is attached; filter("") then lists every POI whose name is not
        // null, because every string contains the empty string.
        pois.addAll(loadPois());
        filter("");
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return root;
    }

    private void filter(String text) {
        // Query and names are both lowercased with Locale.ROOT, so matching ignores case the same
        // way on any device language; e.g. " Gate " becomes "gate" and matches "Gate 12".
        String query = text.trim().toLowerCase(Locale.ROOT);
        // Both lists are cleared and filled together to keep them aligned.
        shown.clear();
        adapter.clear();
        for (Pois poi : pois) {
            String name = PMPUtil.getLocalizedText(poi.getName());
            // A POI whose localized name is null never appears, whatever the query.
            if (name != null && name.toLowerCase(Locale.ROOT).contains(query)) {
                shown.add(poi);
                adapter.add(name);
            }
        }
    }

    protected String getTitle() {
        return getString(R.string.PMPMAP_TITLE);
    }

    /** Every POI of the venue. */
    protected List<Pois> loadPois() {
        // A missing response or POI list gives an empty list instead of null, because onCreateView
        // passes the result straight to addAll.
        ResponseData data = PMPDataManager.getInstance(getActivity()).getResponseData();
        return data != null && data.getPois() != null ? data.getPois() : new ArrayList<Pois>();
    }

    /** Selects the POI on the map, as a pick in the POI group list does, and closes the search. */
    protected void onPoiPicked(Pois poi) {
        // The map fragment is looked up before close() pops this fragment off the back stack.
        PMPMapFragment mapFragment = getMapFragment();
        close();
        if (mapFragment != null) {
            CoreEngine.getInstance().setMapMode(0);
            mapFragment.setSelectedPOI(poi);
            PMPMapController.getInstance().setSelectedPOIId((int) poi.getId());
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The target point is half the screen in dp: e.g. 1080x1920 px at density 3 gives 180
            // and 320.
            PMPMapController.getInstance().jumpToPosition((float) poi.getX(), (float) poi.getY(), (dm.widthPixels / dm.density) / 2, (dm.heightPixels / dm.density) / 2);
        }
    }

    protected PMPMapFragment getMapFragment() {
        // Null when this fragment is not a child of PMPMapFragment; callers then skip every map
        // update.
        return getParentFragment() instanceof PMPMapFragment ? (PMPMapFragment) getParentFragment() : null;
    }

    protected void close() {
        // Pops the top entry of the fragment manager this fragment was added to.
        getFragmentManager().popBackStack();
    }
}
