package com.fensara.mapsdk.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenmeria.pmpmap.PMPMapController;
import com.fensara.mapsdk.app.view.FloorItemView;
import com.fensara.mapsdk.cms.model.Maps;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map screen's floor list: one FloorItemView per map with the count of focused POIs on it.
 * The selected map is the floor the renderer shows; a tap selects it and tells the listener.
 */
public class FloorSelection extends BaseAdapter {

    public interface OnFloorSelectedListener {
        void onFloorSelected(Maps map);
    }

    private final ArrayList<Maps> maps;
    private Maps selectedMap;
    private HashMap mapData = new HashMap();
    private OnFloorSelectedListener onFloorSelectedListener;

    public FloorSelection(ArrayList<Maps> maps) {
        this.maps = maps;
    }

    public Maps getSelectedMap() {
        return selectedMap;
    }

    public Maps getSelectedItem() {
        return selectedMap;
    }

    /** Selecting another floor switches the renderer to it. */
    public void setSelectedMap(Maps map) {
        boolean changed = selectedMap == null || map == null || selectedMap.getId() != map.getId();
        selectedMap = map;
        if (changed && map != null) {
            PMPMapController.getInstance().setCurrnetFloorById((int) map.getId());
        }
    }

    public int getPosition(Maps map) {
        return maps.indexOf(map);
    }

    /** Map id to the indicator text of that floor, e.g. {5: "2"}; floors not in it show none. */
    public void setMapData(HashMap mapData) {
        this.mapData = mapData != null ? mapData : new HashMap();
    }

    public void setOnFloorSelectedListener(OnFloorSelectedListener listener) {
        this.onFloorSelectedListener = listener;
    }

    @Override
    public int getCount() {
        return maps.size();
    }

    @Override
    public Maps getItem(int position) {
        return maps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) maps.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FloorItemView item = convertView instanceof FloorItemView ? (FloorItemView) convertView
                : (FloorItemView) LayoutInflater.from(parent.getContext()).inflate(FloorItemView.layoutId, parent, false);
        final Maps map = maps.get(position);
        item.setTitle(map.getName());
        Object count = mapData.get((int) map.getId());
        item.setIndictorText(count != null ? count.toString() : null);
        item.setSelectedStatus(selectedMap != null && selectedMap.getId() == map.getId());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedMap(map);
                notifyDataSetChanged();
                if (onFloorSelectedListener != null) {
                    onFloorSelectedListener.onFloorSelected(map);
                }
            }
        });
        return item;
    }
}
