/*
 * Carries a code and details next to the message; a null code is only logged, not rejected, and is
 * stored as null.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.util.Log;

public class MapFlutterException extends RuntimeException {
    private static final String TAG = "MapSdkFlutterException#";
    public final String code;
    public final Object details;
    public MapFlutterException(String code, String message, Object details) {
        super(message);
        if (code == null) {
            Log.e(TAG, "Parameter code must not be null.");
        }
        this.code = code;
        this.details = details;
    }
}
