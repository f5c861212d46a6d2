package com.fensara.mapsdk.init;

import android.app.Application;

import com.fensara.mapsdk.external.PMPMapSDK;

/**
 * Starts the SDK for a screen that may open before the host did: the first call runs
 * PMPMapSDK.onApplicationCreate, later calls do nothing.
 */
public class SdkInitializer {

    public static void initialize(Application application) {
        if (PMPMapSDK.getApplication() == null) {
            PMPMapSDK.onApplicationCreate(application);
        }
    }
}
