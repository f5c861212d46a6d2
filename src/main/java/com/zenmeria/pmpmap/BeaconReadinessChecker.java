package com.zenmeria.pmpmap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensara.mapsdk.app.ReadyCallback;

/**
 * Tells whether beacon detection can run now (Bluetooth on, location permission granted). When it
 * can't, the callback given to checkReady is told once it can: on Bluetooth turning on or on the
 * permission screen's PMP_PERMISSION_DID_CHANGED broadcast.
 */
public class BeaconReadinessChecker {
    private static Context appContext;
    private static ReadyCallback pendingCallback;

    private static final BroadcastReceiver readinessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReadyCallback callback = pendingCallback;
            if (callback != null && isReady(appContext)) {
                pendingCallback = null;
                callback.onReady(true);
            }
        }
    };

    /** Registers, once, for the changes that can make detection ready. */
    public static synchronized void prepare(Context context) {
        if (appContext != null)
            return;
        appContext = context.getApplicationContext();
        appContext.registerReceiver(readinessReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        LocalBroadcastManager.getInstance(appContext).registerReceiver(readinessReceiver, new IntentFilter("PMP_PERMISSION_DID_CHANGED"));
    }

    /**
     * @return true when ready now; otherwise false, and callback is told when it becomes ready
     */
    public static boolean checkReady(Context context, ReadyCallback callback) {
        if (isReady(context)) {
            pendingCallback = null;
            return true;
        }
        pendingCallback = callback;
        return false;
    }

    private static boolean isReady(Context context) {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        return adapter != null && adapter.isEnabled() && LocationServiceHelper.hasLocationPermission(context);
    }
}
