/*
 * Turns a list of POIs into rows carrying walking time and distance, taken from
 * PMPPOIByDuration.getAll when the engine has a last location. setPois rebuilds every row and then
 * posts onReady. A tap stores selectedIndex, rebinds all rows and reports the tapped POI.
 * selectedIndex is public and read on each bind, so a caller can change the highlight and then
 * notify.
 */
package com.fensara.mapsdk.app.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.view.POIGroupItemView;
import com.fensara.mapsdk.cms.PMPPOIByDuration;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.utils.PMPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the map screen's POI group sheet (POIGroupFooterView): each POI with its walking time
 * and distance from the current location, nearest first. Without a location fix the rows carry no
 * time and are ordered by name.
 */
public class POIGroupAdapter extends RecyclerView.Adapter<POIGroupAdapter.ViewHolder> {

    /**
     * Fired after every setPois, including one with a null or empty list.
     */
    public interface PoiListSheetCallback {
        void onReady();
    }

    public interface OnPoiSelectedListener {
        void onPoiSelected(Pois poi);
    }

    /**
     * Starts at 0, so the first row is drawn selected until this changes.
     */
    public int selectedIndex;
    /**
     * Rows in display order; setPois is the only method here that changes them.
     */
    private final List<PMPPOIByDuration> poiByDurations = new ArrayList<>();
    private PoiListSheetCallback callback;
    private OnPoiSelectedListener onPoiSelectedListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Builds the rows, then reports onReady on the main thread once the current layout pass is
     * done, so the sheet can be sized against measured views.
     */
    public void setPois(List<Pois> pois) {
        poiByDurations.clear();
        if (pois != null && !pois.isEmpty()) {
            // getAll is only consulted with a location fix; without one, all stays empty and every
            // row keeps -1.
            List<PMPPOIByDuration> all = CoreEngine.getInstance().getLastLocation() != null
                    ? PMPPOIByDuration.getAll() : new ArrayList<PMPPOIByDuration>();
            for (Pois poi : pois) {
                // -1 marks an unknown time and distance; a POI that getAll does not list keeps it.
                PMPPOIByDuration row = new PMPPOIByDuration(poi, -1, -1);
                for (PMPPOIByDuration d : all) {
                    if (d.poi.getId() == poi.getId()) {
                        row = new PMPPOIByDuration(poi, d.duration, d.distance);
                        // The first entry with the same id wins.
                        break;
                    }
                }
                // Added through addDurationPOI instead of appended, so each row, unknown ones
                // included, lands where that helper puts it.
                PMPPOIByDuration.addDurationPOI(row, poiByDurations);
            }
        }
        notifyDataSetChanged();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A callback set after this post runs misses this report.
                if (callback != null) {
                    callback.onReady();
                }
            }
        });
    }

    public void setCallback(PoiListSheetCallback callback) {
        this.callback = callback;
    }

    public void setOnPoiSelectedListener(OnPoiSelectedListener listener) {
        this.onPoiSelectedListener = listener;
    }

    /**
     * The live list is returned, not a copy.
     */
    public List<PMPPOIByDuration> getPoiByDurations() {
        return poiByDurations;
    }

    public int getPOICount() {
        return poiByDurations.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pmp_cell_poi_group, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        PMPPOIByDuration row = poiByDurations.get(position);
        POIGroupItemView item = (POIGroupItemView) holder.itemView;
        item.setPOIName(PMPUtil.getLocalizedText(row.poi.getName()));
        item.setAddress(PMPUtil.getPoiLocation(item.getContext(), row.poi));
        // A time counts as known only from 0 up to just below Float.MAX_VALUE; -1 and MAX_VALUE
        // rows show blank time and distance and hide the distance icon.
        boolean known = row.duration >= 0 && row.duration < Float.MAX_VALUE;
        // The cast drops the fraction, e.g. 4.9 is passed on as 4.
        item.setDuration(item.getContext(), known ? PMPUtil.formatMinutes(item.getContext(), (int) row.duration) : "");
        // Distance is rounded to whole metres, e.g. 12.5 shows "13".
        item.setDistance(known ? item.getContext().getString(R.string.PMPMAP_N_METER, String.valueOf(Math.round(row.distance))) : "");
        item.setDistanceImgVisibility(known ? View.VISIBLE : View.GONE);
        item.setSelected(position == selectedIndex);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time instead of captured at bind, since rows may
                // have moved; NO_POSITION (e.g. just after notifyDataSetChanged) drops the tap.
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) return;
                selectedIndex = index;
                // A full rebind redraws both the old and the new selected row.
                notifyDataSetChanged();
                if (onPoiSelectedListener != null) {
                    onPoiSelectedListener.onPoiSelected(poiByDurations.get(index).poi);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return poiByDurations.size();
    }
}
