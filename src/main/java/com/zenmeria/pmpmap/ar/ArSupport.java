package com.zenmeria.pmpmap.ar;

import android.app.Activity;

/**
 * Reports which AR runtime the device offers. Neither ARCore nor ARKit is available to this build
 * (no AR runtime is served), so both answers are null and the map keeps its 2D fallbacks.
 */
public class ArSupport {
    private static ArSupport instance;

    public static synchronized ArSupport getInstance(Activity activity) {
        if (instance == null) {
            instance = new ArSupport();
        }
        return instance;
    }

    /** The ARCore session support, or null when ARCore is not available. */
    public Object getArCoreSupport() {
        return null;
    }

    /** The ARKit support, or null; ARKit never exists on Android. */
    public Object getArKitSupport() {
        return null;
    }
}
