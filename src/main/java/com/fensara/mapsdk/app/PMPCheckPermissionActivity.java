/*
 * Requests fine location permission as soon as it is created and reports the outcome as a local
 * broadcast named PMP_PERMISSION_DID_CHANGED, whose boolean extra of the same name carries the
 * result, then finishes itself. When permission is already held, it broadcasts true without
 * prompting.
 */
package com.fensara.mapsdk.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenmeria.pmpmap.LocationServiceHelper;

public class PMPCheckPermissionActivity extends Activity {
    public static boolean isPermissionRequestPending = false;
    public static boolean isPermissionGranted = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestLocationPermission();
    }
    private void requestLocationPermission(){
        if(!LocationServiceHelper.hasLocationPermission(this)) {
            // Both branches make the same request with code 31, which onRequestPermissionsResult
            // matches.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        31);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        31);
            }
            // Records on PMPMapFragment that this activity was opened to ask for permission.
            PMPMapFragment.isOpenedPMPCheckPermissionActivity = true;
        }else{
            Intent localIntent = new Intent("PMP_PERMISSION_DID_CHANGED");
            localIntent.putExtra("PMP_PERMISSION_DID_CHANGED", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
            isPermissionRequestPending = false;
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for any other request code are ignored, and the activity stays open.
        if (requestCode == 31){
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            isPermissionRequestPending = false;

            Intent localIntent = new Intent("PMP_PERMISSION_DID_CHANGED");
            localIntent.putExtra("PMP_PERMISSION_DID_CHANGED", isGranted);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
            finish();
        }
    }
}
