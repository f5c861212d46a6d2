package com.fensara.mapsdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Small shared helpers of the map screen.
 */
public class Comm {

    /** The items joined with commas, e.g. for an analytics parameter. */
    public static String listToString(ArrayList<String> list) {
        return list == null ? "" : TextUtils.join(",", list);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
