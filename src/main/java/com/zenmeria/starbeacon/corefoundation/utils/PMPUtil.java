/*
 * Static helpers for UI code: a cached SharedPreferences handle, Picasso image loading from URLs,
 * a connectivity check, a fade-out and fade-in bitmap swap, keyboard hiding and timestamp
 * formatting in Hong Kong time. The cached preferences are the only state these helpers keep.
 */
package com.zenmeria.starbeacon.corefoundation.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class PMPUtil {

    /**
     * Filled on first use and shared by every later caller of getSharedPreferences.
     */
    private static SharedPreferences preferences;

    public static SharedPreferences getSharedPreferences(Context context) {
        // Only the first call's context is used to open the "PMP" file; later calls return the
        // cached instance whatever context they pass.
        if (preferences == null) {
            preferences = context.getSharedPreferences("PMP", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static void setImageWithURL(ImageView view, String imageUrl) {
        setImageWithURL(view, imageUrl, false);
    }

    public static void setImageWithURL(ImageView view, String imageUrl, boolean isOnline) {
        // Skips null views, empty strings and URLs without a host; for example, the relative
        // string "images/a.png" parses with a null host and loads nothing.
        if (view == null || TextUtils.isEmpty(imageUrl) || Uri.parse(imageUrl).getHost() == null) {
            return;
        }
        Picasso.get().load(imageUrl).into(view);
    }

    public static void setImageWithURLForListView(ImageView view, String imageUrl) {
        if (view == null || TextUtils.isEmpty(imageUrl) || Uri.parse(imageUrl).getHost() == null) {
            return;
        }
        Picasso.get().load(imageUrl).into(view);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Connecting counts as online as well, so true does not mean a connection is fully up;
        // with no active network the result is false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static void addFadeAnimation(final ImageView view, final Bitmap newImage) {
        if (view == null || newImage == null) {
            return;
        }

        final Context context = view.getContext();
        if (context == null) {
            return;
        }

        // The new bitmap is set only when the fade-out ends, and the fade-in then starts, so the
        // old image disappears before the new one appears.
        final Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation animIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setImageBitmap(newImage);
                animIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                view.startAnimation(animIn);
            }
        });
        view.startAnimation(anim);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager in = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, a new View gives a window token so the call does not
            // dereference a null view.
            view = new View(activity);
        }
        in.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getDate(long timeStamp, String format) {

        // A new formatter per call, so no formatter state is shared between calls; an invalid
        // pattern throws IllegalArgumentException.
        SimpleDateFormat simpledateformat = new SimpleDateFormat(format);
        // The output follows Hong Kong time whatever the device zone is; for example, timeStamp 0
        // with "HH:mm" gives "08:00".
        simpledateformat.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Hong_Kong"));
        calendar.setTimeInMillis(timeStamp);
        return simpledateformat.format(calendar.getTime());
    }
}
