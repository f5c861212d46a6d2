package com.fensara.mapsdk.logging;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The SDK's log: debug lines only while verbose logging is on, errors always. A message whose
 * arguments don't fit its format is logged with the arguments appended instead of failing.
 */
public class LogManager {
    private static volatile boolean verboseLoggingEnabled = false;

    public static void setVerboseLoggingEnabled(boolean enabled) {
        verboseLoggingEnabled = enabled;
    }

    public static void d(String tag, String message, Object... args) {
        if (verboseLoggingEnabled)
            Log.d(tag, format(message, args));
    }

    public static void e(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    private static String format(String message, Object... args) {
        if (args == null || args.length == 0)
            return message;
        try {
            return String.format(Locale.US, message, args);
        } catch (IllegalFormatException e) {
            return message + " " + Arrays.toString(args);
        }
    }
}
