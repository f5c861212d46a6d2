package com.fensara.mapsdk.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fensara.mapsdk.location.PMPLocationManager;

/**
 * Keeps beacon positioning running while kill-app detection is on: started and stopped by
 * PMPApplication.setEnableKillAppDetection, and restarted by the system after the app is killed.
 */
public class PMPBackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PMPLocationManager.getShared(this).start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
