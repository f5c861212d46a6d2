package com.fensara.mapsdk.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Holds the AR navigation view (ARManager's) in the map screen's ar_nav_holder, under the tag
 * "AR". While it is resumed ARManager's way finding runs (the sensors that tell the map screen to
 * show AR or the map by the phone's pitch). The map fragment resets it when navigation stops and
 * tells it when the map is shown again, which pauses the AR camera.
 */
public class ARFragment extends Fragment {
    private PMPMapFragment mapFragment;

    public void setMapFragment(PMPMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout arView = new FrameLayout(inflater.getContext());
        ARManager.initARView(arView);
        return arView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ARManager.onResume();
        ARManager.playCamera();
        ARManager.startARWayFinding();
    }

    @Override
    public void onPause() {
        ARManager.stopARWayFinding();
        ARManager.stopSensorUpdates();
        ARManager.pauseCamera();
        ARManager.onPause();
        super.onPause();
    }

    public void reset() {
        ARManager.reset();
    }

    public void onMapShown() {
        ARManager.pauseCamera();
    }
}
