/*
 * Creates one binder object with the service and returns that same object on every bind,
 * forwarding onDestroy to it after the framework teardown.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MapService extends Service {
    private final Stub mBinder;
    public MapService() {
        super();
        mBinder = new Stub(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mBinder.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

}
